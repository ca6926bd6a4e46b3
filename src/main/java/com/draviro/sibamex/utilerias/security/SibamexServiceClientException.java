package com.draviro.sibamex.utilerias.security;

/**
 * Error answered by a service as a JSON object, e.g. {"message":"No existe el registro 9"}; the
 * mapper builds it with the message constructor and fails on any field it lacks.
 */
public class SibamexServiceClientException extends RuntimeException{
	private static final long serialVersionUID = 1L;
	/**
	 * Unchecked, so methods throwing it need no throws clause.
	 */
	public SibamexServiceClientException(String message) {
		super(message);
	}
}
