/*
 * Drives SibamexServiceCliente the way a caller would, against a fresh ServidorSimulado per test
 * that holds the single account usuario/clave on a free port. The tests post, list, update and
 * read Registro records and check the returned models and the wrappers for answers that are not
 * the model. They also check the exceptions raised for HTTP and sign-in failures, the recovery
 * after the server restarts and loses its sessions, and the CAS traffic counted from the server's
 * request log.
 */
package com.draviro.sibamex.utilerias.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.http.HttpStatus;

import com.draviro.sibamex.utilerias.stubs.ServidorSimulado;
import com.draviro.sibamex.utilerias.util.ConstantesUtilerias;

/**
 * Llama a la libreria como lo hace un cliente, contra el CAS y el servicio simulados de stubs/.
 */
public class SibamexServiceClienteTest {
	private static final Map<String, String> CUENTAS = Collections.singletonMap("usuario", "clave");
	private ServidorSimulado simulado;
	private String cas;
	private String servicio;
	private SibamexServiceCliente cliente;

	@Before
	public void iniciar() throws IOException{
		// Port 0 makes the server pick a free port; reiniciarSimulado reuses it later so the URLs
		// held by the client stay valid.
		simulado = new ServidorSimulado(0, CUENTAS);
		String base = "http://localhost:" + simulado.getPuerto();
		cas = base + "/cas";
		servicio = base + ConstantesUtilerias.CONTEXTO_UTILERIAS + "/registros";
		cliente = new SibamexServiceCliente("usuario", "clave", cas);
	}

	@After
	public void detener(){
		simulado.detener();
	}

	@Test
	public void creaLeeYActualizaModelos(){
		Date fecha = new Date(1765540245123L);
		// Ana is the first record in an empty store and the server's id is the list size plus one,
		// so it gets 1; the date must come back equal to the millisecond.
		Registro ana = cliente.postModel(servicio, Registro.class, registro("Ana", fecha), null).getModel();
		assertEquals(Long.valueOf(1), ana.id);
		assertEquals(fecha, ana.fecha);
		cliente.postModel(servicio, Registro.class, registro("Luis", fecha), null);
		cliente.postModel(servicio, Registro.class, registro("Ana", new Date(0)), null);

		// Los params y los campos del modelo van en la consulta
		List<Registro> leidos = cliente.getModelList(servicio, Registro.class, registro(null, fecha), parametros("nombre", "Ana")).getModel();
		// Three records exist: nombre=Ana matches two, and the fecha taken from the model rules
		// out the Ana dated 0, leaving only the first one; the null nombre of the model adds no
		// filter.
		assertEquals(1, leidos.size());
		assertEquals(ana.id, leidos.get(0).id);

		ana.nombre = "Ana Mar\u00eda";
		assertEquals("Ana Mar\u00eda", cliente.putModel(servicio, Registro.class, ana, null).getModel().nombre);
		assertEquals("Ana Mar\u00eda", cliente.getModel(servicio, Registro.class, null, parametros("id", ana.id)).getModel().nombre);
		// No record is named Nadie, so the service answers an empty array and getModel gives null
		// rather than failing.
		assertNull(cliente.getModel(servicio, Registro.class, null, parametros("nombre", "Nadie")).getModel());
	}

	@Test
	public void leeLasRespuestasQueNoSonElModelo(){
		Registro inexistente = registro("Nadie", null);
		inexistente.id = 9L;
		// Id 9 does not exist, so the server answers 200 with a message object; the wrapper
		// exposes it through getSibamexException and leaves the model null.
		SibamexWraperModel<Registro> error = cliente.putModel(servicio, Registro.class, inexistente, null);
		assertEquals("No existe el registro 9", error.getSibamexException().getMessage());
		assertNull(error.getModel());

		Map<String, Object> otro = parametros("nombre", "Ana");
		otro.put("extra", "x");
		// Posting a Map stores a field Registro lacks, so the next list no longer fits Registro:
		// its model is null while getModelMap still gives the raw objects.
		cliente.postModel(servicio, Map.class, otro, null);
		SibamexWraperModel<List<Registro>> lista = cliente.getModelList(servicio, Registro.class, null, null);
		assertNull(lista.getModel());
		assertEquals("x", lista.getModelMap().get(0).get("extra"));
	}

	@Test
	public void fallaConLaCausa(){
		try{
			// With a null model the body is not a JSON object, so the server answers 400; the
			// exception keeps that response with its status and body.
			cliente.postModel(servicio, Registro.class, null, null);
			fail();
		}catch(SibamexWraperModelException ex){
			assertEquals(HttpStatus.BAD_REQUEST, ex.getResponse().getStatusCode());
			assertEquals("Se esperaba un objeto JSON", ex.getResponse().getBody());
		}
		try{
			// A wrong password fails the sign-in, and the message must begin with the CAS URL that
			// was used.
			new SibamexServiceCliente("usuario", "otra", cas).getModelList(servicio, Registro.class, null, null);
			fail();
		}catch(SibamexWraperModelException ex){
			assertTrue(ex.getMessage(), ex.getMessage().startsWith("Error al autenticarse en el cas: " + cas));
		}
	}

	@Test
	public void sobreviveALaSesionVencida() throws IOException{
		cliente.postModel(servicio, Registro.class, registro("Ana", null), null);
		// Restarting on the same port drops every session and ticket while the client still holds
		// its old cookie.
		reiniciarSimulado();
		// GET sigue la redireccion hasta la pagina de login del CAS
		assertEquals(Collections.emptyList(), cliente.getModelList(servicio, Registro.class, null, null).getModel());
		reiniciarSimulado();
		// After a second restart the POST must still return the created record, unlike the GET
		// above, which ends on the login page and yields an empty list.
		assertEquals("Luis", cliente.postModel(servicio, Registro.class, registro("Luis", null), null).getModel().nombre);
	}

	@Test
	public void cerrarLaConexionAbreOtraSesion(){
		cliente.getModelList(servicio, Registro.class, null, null);
		cliente.closeConnection(servicio);
		cliente.getModelList(servicio, Registro.class, null, null);
		// Each session costs one POST to a TGT path for a service ticket and one GET carrying that
		// ticket, so closing between the two lists gives two of each.
		assertEquals(2, contarPeticiones("POST /cas/v1/tickets/TGT-"));
		assertEquals(2, contarPeticiones("GET /utilerias/?ticket=ST-"));
		// Sin puerto en la URL el servidor queda con el puerto por omision
		assertEquals("https://localhost/utilerias/", cliente.getServerFromServiceUrl("https://localhost/utilerias/personas"));
	}

	/**
	 * Keeps the port so the URLs built in iniciar still reach the new server.
	 */
	private void reiniciarSimulado() throws IOException{
		int puerto = simulado.getPuerto();
		simulado.detener();
		simulado = new ServidorSimulado(puerto, CUENTAS);
	}

	private long contarPeticiones(String inicio){
		// Entries have the form "METHOD path?query", so a prefix selects one kind of request.
		return simulado.getPeticiones().stream().filter(peticion -> peticion.startsWith(inicio)).count();
	}

	private static Map<String, Object> parametros(String nombre, Object valor){
		Map<String, Object> parametros = new HashMap<String, Object>();
		parametros.put(nombre, valor);
		return parametros;
	}

	private static Registro registro(String nombre, Date fecha){
		Registro registro = new Registro();
		registro.nombre = nombre;
		registro.fecha = fecha;
		return registro;
	}

	public static class Registro {
		public Long id;
		public String nombre;
		public Date fecha;
	}
}
