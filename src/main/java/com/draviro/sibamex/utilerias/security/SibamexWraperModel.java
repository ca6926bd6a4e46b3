/*
 * Carries the outcome of one service call: the typed model, a list of plain maps when the body did
 * not fit the requested type, the raw HTTP response and any error payload the service returned.
 * SibamexServiceCliente sets at most one of model, modelMap and sibamexException per call.
 */
package com.draviro.sibamex.utilerias.security;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.springframework.http.ResponseEntity;

public class SibamexWraperModel<T> implements Serializable{
	private static final long serialVersionUID = 1L;
	private T model;
	/**
	 * Fallback filled when the body could not be read as the requested type.
	 */
	private List<Map<String, Object>> modelMap;
	private ResponseEntity<String> response;
	/**
	 * Set when the service answered with an error object instead of data.
	 */
	private SibamexServiceClientException sibamexException;
	
	public SibamexWraperModel() {
		super();
	}

	public SibamexWraperModel(T model, ResponseEntity<String> response, SibamexServiceClientException sibamexException, List<Map<String, Object>> modelMap) {
		super();
		this.model = model;
		this.response = response;
		this.sibamexException = sibamexException;
		this.modelMap = modelMap;
	}

	public T getModel() {
		return model;
	}

	public void setModel(T model) {
		this.model = model;
	}

	public List<Map<String, Object>> getModelMap() {
		return modelMap;
	}

	public void setModelMap(List<Map<String, Object>> modelMap) {
		this.modelMap = modelMap;
	}

	public ResponseEntity<String> getResponse() {
		return response;
	}

	public void setResponse(ResponseEntity<String> response) {
		this.response = response;
	}

	public SibamexServiceClientException getSibamexException() {
		return sibamexException;
	}

	public void setSibamexException(SibamexServiceClientException sibamexException) {
		this.sibamexException = sibamexException;
	}
	
	
}
