/*
 * Turns CAS-authenticated GET, PUT and POST calls into SibamexWraperModel results. Each public
 * call method funnels into getResponseWraper, which runs the inherited requestWhitLogin and then
 * parses the JSON body. An object body is tried as an error payload, then as the requested class,
 * then as a plain map; an array body is read as a list of that class or else as a list of maps.
 * The single-model variants call the list variant and keep only its first element, and any failure
 * is rethrown as SibamexWraperModelException with the best HTTP response available.
 */
package com.draviro.sibamex.utilerias.security;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;

public class SibamexServiceCliente extends SibamexCasCliente{

	public SibamexServiceCliente(String username, String password, String casAppUrl) {
		super(username, password, casAppUrl);
	}
	
	/**
	 * Copies the response, the error payload and the map fallback from the list result; the model
	 * stays null when the list is null or empty.
	 */
	public <T> SibamexWraperModel<T> getModel(String servicio, Class<T> clazz, T model, Map<String, Object> params){
		SibamexWraperModel<List<T>> wraperList = getModelList(servicio, clazz, model, params);
		SibamexWraperModel<T> wraperModel = new SibamexWraperModel<T>(null, wraperList.getResponse(), wraperList.getSibamexException(), wraperList.getModelMap());
		if(wraperList.getModel() != null && !wraperList.getModel().isEmpty()){
			wraperModel.setModel(wraperList.getModel().get(0));
		}
		return wraperModel;
	}
	
	public <T> SibamexWraperModel<List<T>> getModelList(String servicio, Class<T> clazz, T model, Map<String, Object> params){
		return getServiceList(servicio, clazz, HttpMethod.GET , model, params);
	}
	
	public <T> SibamexWraperModel<T> putModel(String servicio, Class<T> clazz, T model, Map<String, Object> params){
		SibamexWraperModel<List<T>> wraperList = putModelList(servicio, clazz, model, params);
		SibamexWraperModel<T> wraperModel = new SibamexWraperModel<T>(null, wraperList.getResponse(), wraperList.getSibamexException(), wraperList.getModelMap());
		if(wraperList.getModel() != null && !wraperList.getModel().isEmpty()){
			wraperModel.setModel(wraperList.getModel().get(0));
		}
		return wraperModel;
	}
	
	public <T> SibamexWraperModel<List<T>> putModelList(String servicio, Class<T> clazz, T model, Map<String, Object> params){
		return getServiceList(servicio, clazz, HttpMethod.PUT , model, params);
	}
	
	public <T> SibamexWraperModel<T> postModel(String servicio, Class<T> clazz, T model, Map<String, Object> params){
		SibamexWraperModel<List<T>> wraperList = postModelList(servicio, clazz, model, params);
		SibamexWraperModel<T> wraperModel = new SibamexWraperModel<T>(null, wraperList.getResponse(), wraperList.getSibamexException(), wraperList.getModelMap());
		if(wraperList.getModel() != null && !wraperList.getModel().isEmpty()){
			wraperModel.setModel(wraperList.getModel().get(0));
		}
		return wraperModel;
	}
	
	public <T> SibamexWraperModel<List<T>> postModelList(String servicio, Class<T> clazz, T model, Map<String, Object> params){
		return getServiceList(servicio, clazz, HttpMethod.POST, model, params);
	}

	private <T> SibamexWraperModel<List<T>> getServiceList(String servicio, Class<T> clazz, HttpMethod method, T model, Map<String, Object> params){
		return getResponseWraper(servicio, clazz, method, model, params);
	}
	
	/**
	 * Drops this service's server cookie and the shared ticket-granting URL, so the next call logs
	 * in again.
	 */
	public void closeConnection(String servicio){
		logout(getServerFromServiceUrl(servicio));
	}
	
	private <T> SibamexWraperModel<List<T>> getResponseWraper(String servicio, Class<T> clazz, HttpMethod method, T model, Map<String, Object> params){
		SibamexWraperModel<List<T>> modelWraper = new SibamexWraperModel<List<T>>();
		ResponseEntity<String> response = null;
		try {			
			response = requestWhitLogin(servicio, method, model, params);
			modelWraper.setResponse(response);
			processModelWraper(modelWraper, response.getBody(), clazz);
		} catch(Exception ex){
			// Starts as the response obtained before the failure, or null if the request itself
			// failed; RestTemplate's HTTP error exceptions replace it with their own status,
			// headers and body.
			ResponseEntity<String> responseError = response;
			if(ex instanceof HttpClientErrorException){
				responseError = new ResponseEntity<String>(((HttpClientErrorException) ex).getResponseBodyAsString(), ((HttpClientErrorException) ex).getResponseHeaders(), ((HttpClientErrorException) ex).getStatusCode());
			}else if(ex instanceof HttpServerErrorException){
				responseError = new ResponseEntity<String>(((HttpServerErrorException) ex).getResponseBodyAsString(), ((HttpServerErrorException) ex).getResponseHeaders(), ((HttpServerErrorException) ex).getStatusCode());
			}
			throw new SibamexWraperModelException(ex.getLocalizedMessage(), responseError, ex);
		}
		return modelWraper;
	}
	
	/**
	 * Bodies that are blank, or that start with anything other than { or [, leave the model, the
	 * map and the error payload unset.
	 */
	private <T> void processModelWraper(SibamexWraperModel<List<T>> modelWraper, String body, Class<T> clazz) throws JsonParseException, JsonMappingException, IOException{
		if(StringUtils.isNotBlank(body)){
			if(body.startsWith("{")){
				try{
					// A body that maps onto SibamexServiceClientException is treated as the
					// service's error reply, and no model is set.
					SibamexServiceClientException sibamexException = mapper.readValue(body, SibamexServiceClientException.class);
					modelWraper.setSibamexException(sibamexException);
				}catch(JsonMappingException e){
					try {
						List<T> list = new ArrayList<T>();
						list.add(mapper.readValue(body, clazz));
						modelWraper.setModel(list);
					} catch (Exception ex) {
						// Last fallback: the raw object is kept as a one-element list of maps.
						List<Map<String, Object>> list = new ArrayList<Map<String,Object>>();
						list.add((Map<String, Object>) mapper.readValue(body, Map.class));
						modelWraper.setModelMap(list);
					}
				}
			}else if(body.startsWith("[")){
				try{
					modelWraper.setModel(mapper.readValue(body, mapper.getTypeFactory().constructCollectionType(List.class, clazz)));
				}catch(Exception ex){
					// If the elements do not map to clazz, the array is kept as a list of maps,
					// and an error at this step propagates.
					modelWraper.setModelMap(mapper.readValue(body, mapper.getTypeFactory().constructCollectionType(List.class, Map.class)));
				}
			}
		}
	}
}
