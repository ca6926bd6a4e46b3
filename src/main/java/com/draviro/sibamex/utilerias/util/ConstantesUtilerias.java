package com.draviro.sibamex.utilerias.util;

/**
 * Clase que contiene constantes del modulo de utilerias
 */
public class ConstantesUtilerias {

	public static final String MODULO_UTILERIAS = "utilerias";
	/**
	 * Built from MODULO_UTILERIAS, so the context always equals "/utilerias".
	 */
	public static final String CONTEXTO_UTILERIAS = "/" + MODULO_UTILERIAS;
	
}
