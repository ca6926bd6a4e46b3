/*
 * Stand-in, not part of the library: one HTTP server on localhost, on the JDK's
 * com.sun.net.httpserver, that holds a plain CAS sign-in stand-in (its REST ticket API and login
 * page, under /cas) and a small working replacement of a REST service protected by it (under
 * ConstantesUtilerias.CONTEXTO_UTILERIAS). Tickets, sessions and data live in memory only.
 */
package com.draviro.sibamex.utilerias.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import com.draviro.sibamex.utilerias.util.ConstantesUtilerias;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ServidorSimulado {
	private static final String URI_TICKETS = "/cas/v1/tickets/";
	private static final String CONTEXTO = ConstantesUtilerias.CONTEXTO_UTILERIAS;
	private static final String COOKIE_SESION = "JSESSIONID=";
	private static final ObjectMapper mapper = new ObjectMapper();
	
	private final HttpServer servidor;
	private final Map<String, String> cuentas;
	private final Set<String> tgts = new HashSet<String>();
	// Ticket de servicio -> servicio para el que se emitio
	private final Map<String, String> tickets = new HashMap<String, String>();
	private final Set<String> sesiones = new HashSet<String>();
	private final Map<String, List<ObjectNode>> recursos = new HashMap<String, List<ObjectNode>>();
	private final List<String> peticiones = new CopyOnWriteArrayList<String>();
	
	/**
	 * Arranca en localhost; con el puerto 0 toma uno libre.
	 */
	public ServidorSimulado(int puerto, Map<String, String> cuentas) throws IOException{
		this.cuentas = cuentas;
		servidor = HttpServer.create(new InetSocketAddress("localhost", puerto), 0);
		servidor.createContext("/", this::atender);
		servidor.start();
	}
	
	public int getPuerto(){
		return servidor.getAddress().getPort();
	}
	
	/**
	 * Cada peticion recibida como "METODO ruta?consulta", en orden.
	 */
	public List<String> getPeticiones(){
		return peticiones;
	}
	
	public void detener(){
		servidor.stop(0);
	}
	
	private synchronized void atender(HttpExchange intercambio) throws IOException{
		try{
			String metodo = intercambio.getRequestMethod();
			URI uri = intercambio.getRequestURI();
			String cuerpo = leer(intercambio.getRequestBody());
			peticiones.add(metodo + " " + uri);
			System.out.println("Servidor simulado: " + metodo + " " + uri);
			String base = "http://" + intercambio.getRequestHeaders().getFirst("Host");
			if(uri.getPath().startsWith("/cas/")){
				atenderCas(intercambio, metodo, uri, parametros(cuerpo), base);
			}else if(uri.getPath().startsWith(CONTEXTO + "/")){
				atenderServicio(intercambio, metodo, uri, cuerpo, base);
			}else{
				responder(intercambio, 404, "text/plain", "No encontrado");
			}
		}finally{
			intercambio.close();
		}
	}
	
	private void atenderCas(HttpExchange intercambio, String metodo, URI uri, Map<String, String> formulario, String base) throws IOException{
		String ruta = uri.getPath();
		if("POST".equals(metodo) && ruta.equals(URI_TICKETS)){
			String clave = cuentas.get(formulario.get("username"));
			if(clave != null && clave.equals(formulario.get("password"))){
				String tgt = "TGT-" + UUID.randomUUID();
				// Ticket-granting tickets stay valid until the server stops, unlike CAS, which
				// expires them after a timeout.
				tgts.add(tgt);
				intercambio.getResponseHeaders().set("Location", base + URI_TICKETS + tgt);
				responder(intercambio, 201, "text/plain", tgt);
			}else{
				responder(intercambio, 401, "text/plain", "Usuario o clave incorrectos");
			}
		}else if("POST".equals(metodo) && ruta.startsWith(URI_TICKETS) && tgts.contains(ruta.substring(URI_TICKETS.length())) && formulario.get("service") != null){
			String ticket = "ST-" + UUID.randomUUID();
			tickets.put(ticket, formulario.get("service"));
			responder(intercambio, 200, "text/plain", ticket);
		}else if("GET".equals(metodo) && ruta.equals("/cas/login")){
			responder(intercambio, 200, "text/html", "<html><body><form method=\"post\" action=\"login?" + uri.getRawQuery() + "\">"
					+ "<input name=\"username\"/><input name=\"password\" type=\"password\"/><button>Entrar</button></form></body></html>");
		}else{
			// A DELETE of a ticket-granting ticket also lands here with 404, unlike the CAS REST
			// API, which destroys that ticket.
			responder(intercambio, 404, "text/plain", "No encontrado");
		}
	}
	
	private void atenderServicio(HttpExchange intercambio, String metodo, URI uri, String cuerpo, String base) throws IOException{
		String recurso = uri.getPath().substring(CONTEXTO.length() + 1);
		Map<String, String> consulta = parametros(uri.getRawQuery());
		// The service looks the ticket up in the stub's own table instead of validating it with
		// CAS, as a CAS-protected service would.
		if(recurso.isEmpty() && "GET".equals(metodo) && consulta.containsKey("ticket")){
			// Un ticket sirve una sola vez y solo para el servicio al que se emitio
			String servicio = tickets.remove(consulta.get("ticket"));
			if(servicio != null && servicio.equals(base + uri.getPath())){
				String sesion = UUID.randomUUID().toString();
				sesiones.add(sesion);
				intercambio.getResponseHeaders().add("Set-Cookie", COOKIE_SESION + sesion + "; Path=" + CONTEXTO);
				responder(intercambio, 200, "text/plain", "");
			}else{
				responder(intercambio, 403, "text/plain", "Ticket no valido");
			}
		}else if(!sesiones.contains(sesion(intercambio))){
			intercambio.getResponseHeaders().set("Location", base + "/cas/login?service=" + URLEncoder.encode(base + uri, "UTF-8"));
			responder(intercambio, 302, "text/plain", "");
		}else if(recurso.isEmpty() || recurso.contains("/")){
			responder(intercambio, 404, "text/plain", "No encontrado");
		}else{
			if(!recursos.containsKey(recurso)){
				recursos.put(recurso, new ArrayList<ObjectNode>());
			}
			List<ObjectNode> objetos = recursos.get(recurso);
			if("GET".equals(metodo)){
				ArrayNode encontrados = mapper.createArrayNode();
				for(ObjectNode objeto : objetos){
					if(coincide(objeto, consulta)){
						encontrados.add(objeto);
					}
				}
				responder(intercambio, 200, "application/json", mapper.writeValueAsString(encontrados));
			}else if("POST".equals(metodo) || "PUT".equals(metodo)){
				ObjectNode objeto = objeto(cuerpo);
				if(objeto == null){
					responder(intercambio, 400, "text/plain", "Se esperaba un objeto JSON");
				}else if("POST".equals(metodo)){
					objeto.put("id", objetos.size() + 1);
					objetos.add(objeto);
					responder(intercambio, 200, "application/json", mapper.writeValueAsString(objeto));
				}else{
					String id = objeto.path("id").asText();
					JsonNode respuesta = mapper.createObjectNode().put("message", "No existe el registro " + id);
					for(int i = 0; i < objetos.size(); i++){
						if(objetos.get(i).path("id").asText().equals(id)){
							objetos.set(i, objeto);
							respuesta = objeto;
						}
					}
					responder(intercambio, 200, "application/json", mapper.writeValueAsString(respuesta));
				}
			}else{
				responder(intercambio, 405, "text/plain", "Metodo no permitido");
			}
		}
	}
	
	// Cada parametro debe ser igual, como texto, al campo del mismo nombre
	private static boolean coincide(ObjectNode objeto, Map<String, String> consulta){
		for(Entry<String, String> parametro : consulta.entrySet()){
			if(!parametro.getValue().equals(objeto.path(parametro.getKey()).asText())){
				return false;
			}
		}
		return true;
	}
	
	private static ObjectNode objeto(String cuerpo){
		try{
			JsonNode nodo = mapper.readTree(cuerpo);
			return nodo instanceof ObjectNode ? (ObjectNode) nodo : null;
		}catch(IOException e){
			return null;
		}
	}
	
	private static String sesion(HttpExchange intercambio){
		String cookie = intercambio.getRequestHeaders().getFirst("Cookie");
		if(cookie != null){
			for(String parte : cookie.split(";")){
				if(parte.trim().startsWith(COOKIE_SESION)){
					return parte.trim().substring(COOKIE_SESION.length());
				}
			}
		}
		return null;
	}
	
	private static Map<String, String> parametros(String texto) throws UnsupportedEncodingException{
		Map<String, String> parametros = new HashMap<String, String>();
		if(texto != null && !texto.isEmpty()){
			// Un parametro sin valor (como "nombre" de un campo nulo) se omite
			for(String par : texto.split("&")){
				String[] partes = par.split("=", 2);
				if(partes.length > 1 && !partes[1].isEmpty()){
					parametros.put(URLDecoder.decode(partes[0], "UTF-8"), URLDecoder.decode(partes[1], "UTF-8"));
				}
			}
		}
		return parametros;
	}
	
	private static String leer(InputStream entrada) throws IOException{
		ByteArrayOutputStream salida = new ByteArrayOutputStream();
		byte[] bloque = new byte[4096];
		for(int leidos; (leidos = entrada.read(bloque)) != -1;){
			salida.write(bloque, 0, leidos);
		}
		return salida.toString("UTF-8");
	}
	
	private static void responder(HttpExchange intercambio, int estatus, String tipo, String cuerpo) throws IOException{
		byte[] bytes = cuerpo.getBytes("UTF-8");
		intercambio.getResponseHeaders().set("Content-Type", tipo + ";charset=UTF-8");
		intercambio.sendResponseHeaders(estatus, bytes.length == 0 ? -1 : bytes.length);
		if(bytes.length > 0){
			intercambio.getResponseBody().write(bytes);
		}
	}
	
	/**
	 * Uso: ServidorSimulado puerto usuario:clave [usuario:clave...]
	 */
	public static void main(String[] args) throws IOException{
		Map<String, String> cuentas = new HashMap<String, String>();
		for(int i = 1; i < args.length; i++){
			String[] cuenta = args[i].split(":", 2);
			cuentas.put(cuenta[0], cuenta[1]);
		}
		ServidorSimulado simulado = new ServidorSimulado(Integer.parseInt(args[0]), cuentas);
		System.out.println("CAS simulado en http://localhost:" + simulado.getPuerto() + "/cas y servicio en http://localhost:" + simulado.getPuerto() + CONTEXTO + "/");
	}
}
