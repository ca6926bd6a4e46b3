/*
 * Unchecked exception that keeps the HTTP response, which may be null, next to the message and
 * cause, so callers can still read the status, headers and body after a failed service call.
 */
package com.draviro.sibamex.utilerias.security;

import org.springframework.http.ResponseEntity;

public class SibamexWraperModelException extends RuntimeException{
	private static final long serialVersionUID = 1L;
	private ResponseEntity<String> response;
	public SibamexWraperModelException(String message, ResponseEntity<String> response, Exception ex) {
		super(message, ex);
		setResponse(response);
	}
	
	public SibamexWraperModelException(String message, ResponseEntity<String> response) {
		this(message, response, null);
	}
	
	public SibamexWraperModelException(String message, Exception ex){
		this(message, null, ex);
	}
	
	public ResponseEntity<String> getResponse() {
		return response;
	}
	public void setResponse(ResponseEntity<String> response) {
		this.response = response;
	}
}
