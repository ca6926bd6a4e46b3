/*
 * Command-line walk through the client: each name from args[4] on is posted as a new Persona, then
 * the whole list is read, its first element is renamed with a PUT and read back with a GET keyed
 * by its id. Service errors carried inside a result are printed by imprimir and the run goes on,
 * while a SibamexWraperModelException ends it; the connection is closed in every case.
 */
package com.draviro.sibamex.utilerias.ejemplo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.draviro.sibamex.utilerias.security.SibamexServiceCliente;
import com.draviro.sibamex.utilerias.security.SibamexWraperModel;
import com.draviro.sibamex.utilerias.security.SibamexWraperModelException;

/**
 * Ejemplo de uso: crea una persona por nombre, las lista, renombra la primera, la vuelve a leer por
 * su id y cierra la conexion.
 * Uso: Ejemplo urlDelCas urlDelServicio usuario clave nombre [nombre...]
 */
public class Ejemplo {

	public static void main(String[] args){
		String servicio = args[1];
		// The constructor takes user and password first and the CAS URL last, so the command-line
		// order is rearranged here.
		SibamexServiceCliente cliente = new SibamexServiceCliente(args[2], args[3], args[0]);
		try{
			for(int i = 4; i < args.length; i++){
				Persona persona = new Persona();
				persona.setNombre(args[i]);
				imprimir("Creada", cliente.postModel(servicio, Persona.class, persona, null));
			}
			SibamexWraperModel<List<Persona>> lista = cliente.getModelList(servicio, Persona.class, null, null);
			imprimir("Lista", lista);
			Persona primera = lista.getModel().get(0);
			primera.setNombre(primera.getNombre() + " renombrada");
			imprimir("Renombrada", cliente.putModel(servicio, Persona.class, primera, null));
			Map<String, Object> params = new HashMap<String, Object>();
			// The id the service gave this record is sent as the id query parameter of the
			// following GET.
			params.put("id", primera.getId());
			imprimir("Leida", cliente.getModel(servicio, Persona.class, null, params));
		}catch(SibamexWraperModelException ex){
			// The status is appended only when the exception carries an HTTP response.
			System.out.println("Error: " + ex.getMessage() + (ex.getResponse() != null ? " (estatus " + ex.getResponse().getStatusCode() + ")" : ""));
		}finally{
			cliente.closeConnection(servicio);
		}
	}
	
	/**
	 * A service-side error comes back inside the wrapper rather than as an exception, so it is
	 * checked for before the model is printed.
	 */
	private static void imprimir(String accion, SibamexWraperModel<?> resultado){
		if(resultado.getSibamexException() != null){
			System.out.println(accion + ": error del servicio: " + resultado.getSibamexException().getMessage());
		}else{
			System.out.println(accion + ": " + resultado.getModel());
		}
	}
	
	public static class Persona {
		private Long id;
		private String nombre;
		
		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public String getNombre() {
			return nombre;
		}

		public void setNombre(String nombre) {
			this.nombre = nombre;
		}

		@Override
		public String toString() {
			return "Persona [id=" + id + ", nombre=" + nombre + "]";
		}
	}
}
