/*
 * Authenticates against a CAS server's REST ticket API and then calls protected services with the
 * session cookie that login produces. loginCas gets a ticket-granting URL from the username and
 * password. loginServer trades that URL for a one-use service ticket and exchanges the ticket at
 * the service's base URL for a Set-Cookie value. requestWhitLogin sends the actual request with
 * that cookie and retries once after logout when the reply looks like a CAS redirect. The
 * ticket-granting URL and the per-server cookie map are instance state shared by these calls, so
 * one instance holds one login, and logout clears it.
 */
package com.draviro.sibamex.utilerias.security;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.util.UriComponentsBuilder;

public abstract class SibamexCasCliente{
	/**
	 * Appended to casAppUrl; a form POST of the credentials to it returns the ticket-granting URL
	 * in the Location header.
	 */
	private static final String URI_CAS_TICKET_REST = "/v1/tickets/";
	
	private static final String USERNAME_PARAM = "username";
	private static final String PASSWORD_PARAM = "password";
	
	private String username;
	private String password;
	private String casAppUrl;
	
	/**
	 * Ticket-granting URL from the last successful loginCas; null means not logged in, and every
	 * service-ticket request is posted to it.
	 */
	private String urlCasForTicket;
	/**
	 * Session cookie per server base URL, as built by getServerFromServiceUrl; loginServer fills
	 * it and logout drops entries.
	 */
	private Map<String, String> cookies;
	
	/**
	 * One RestTemplate per instance, created in the constructor and shared with subclasses.
	 */
	protected RestTemplate rest;
	
	public static final String SIBAMEX_SERVICES_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
	
	/**
	 * Shared by all instances and subclasses, both to turn models into maps and to parse response
	 * bodies.
	 */
	protected static final ObjectMapper mapper;

	static {
		mapper = new ObjectMapper();
		// Dates are written as text in SIBAMEX_SERVICES_DATE_FORMAT instead of epoch numbers, and
		// beans with no properties serialize as empty objects instead of failing.
		mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
		mapper.setDateFormat(new SimpleDateFormat(SIBAMEX_SERVICES_DATE_FORMAT));
		mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
	}
	
	public SibamexCasCliente(String username, String password, String casAppUrl) {
		super();
		this.cookies = new HashMap<String, String>();
		this.rest = new RestTemplate();
		this.username = username;
		this.password = password;
		this.casAppUrl = casAppUrl;
	}
	
	protected String loginCas() {
		RuntimeException error = null;
		String tgt = null;
		if(urlCasForTicket == null){
			Map<String, Object> params = new HashMap<String, Object>();
			params.put(USERNAME_PARAM, getUsername());
			params.put(PASSWORD_PARAM, getPassword());
			try{
				ResponseEntity<String> response = request(getCasAppUrl() + URI_CAS_TICKET_REST, HttpMethod.POST, params);
				urlCasForTicket = response.getHeaders().getLocation().toString();
				String[] split = urlCasForTicket.split("/");
				tgt = split[split.length - 1];
			}catch(RuntimeException ex){
				// Reset so that a half-finished login leaves the instance logged out and the next
				// call tries again.
				urlCasForTicket = null;
				error = ex;
			}
			if(urlCasForTicket == null){
				if(error != null){
					throw new RuntimeException("Error al autenticarse en el cas: " + getCasAppUrl() + " con el usuario: " + getUsername(), error);
				}else{
					throw new RuntimeException("Error al autenticarse en el cas: " + getCasAppUrl() + " con el usuario: " + getUsername());
				}
			}
		}
		return tgt;
	}
	
	/**
	 * Posts service=<server base URL> as a form to the ticket-granting URL, and the body of a 200
	 * reply is the service ticket. Any other status, or a failed call, becomes a RuntimeException
	 * carrying either the status and body or the original error.
	 */
	private String getTicketForServer(String server, String urlCasForTicket){
		String ticket = null;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("service", server);
		ResponseEntity<String> response = null;
		Exception error = null;
		try{
			response = request(urlCasForTicket, HttpMethod.POST, params);
		}catch(Exception e){
			error = e;
		}
		if(response != null){
			if(response.getStatusCode().compareTo(HttpStatus.OK) == 0){
				ticket = response.getBody();
			}else{
				throw new RuntimeException("Error al solicitar ticket al cas: " + getCasAppUrl() + " para el servidor: " + server, new Exception("EstatusCode: " + response.getStatusCode() + "\nResponseBody: " + response.getBody()));
			}
		}else if(error != null){
			throw new RuntimeException("Error al solicitar ticket al cas: " + getCasAppUrl() + " para el servidor: " + server, error);
		}else{
			throw new RuntimeException("Error al solicitar ticket al cas: " + getCasAppUrl() + " para el servidor: " + server);
		}
		return ticket;
	}
	
	/**
	 * Returns the cached cookie for server, or logs in to it first. The service ticket is
	 * requested from the stored urlCasForTicket, so loginCas must have succeeded before this call;
	 * then it sends GET server?ticket=... and keeps the first Set-Cookie header of the 200 reply.
	 */
	private String loginServer(String server, String tgt){
		String cookie = null;
		if(!cookies.containsKey(server)){
			String ticket = getTicketForServer(server, urlCasForTicket);
			String urlForServices = server + "?ticket=" + ticket;
			ResponseEntity<String> response = null;
			Exception error = null;
			try{
				response = request(urlForServices, HttpMethod.GET, null);
			}catch(Exception e){
				error = e;
			}
			if(response != null){
				if(response.getStatusCode().compareTo(HttpStatus.OK) == 0){
					cookie = response.getHeaders().get("Set-Cookie").get(0);
					cookies.put(server, cookie);
				}else{
					throw new RuntimeException("Error al authenticarse en el servidor: " + server + " con el ticket: " + ticket, new Exception("EstatusCode: " + response.getStatusCode() + "\nResponseBody: " + response.getBody()));
				}
			}else if(error != null){
				throw new RuntimeException("Error al authenticarse en el servidor: " + server + " con el ticket: " + ticket, error);
			}else{
				throw new RuntimeException("Error al authenticarse en el servidor: " + server + " con el ticket: " + ticket);
			}
		}
		cookie = cookies.get(server);
		if(cookie == null){
			throw new RuntimeException("No se ha podido obtener acceso al servidor: " + server);
		}
		return cookie;
	}
	
	// Base server URL: protocol, host, port when the URL gives one and the first path segment of the service URL
	protected String getServerFromServiceUrl(String service){
		String server = null;
		try {
			URL url = new URL(service);
			String path = url.getPath();
			
			server = url.getProtocol() + "://" + url.getHost() + (url.getPort() == -1 ? "" : ":" + url.getPort()) + path.substring(0, path.indexOf("/", 1) + 1);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return server;
	}
	
	/**
	 * The first attempt swallows any exception and leaves response null. The model is sent as the
	 * JSON body, or as flattened query parameters for non-POST methods, and params always go to
	 * the query string.
	 */
	protected <T> ResponseEntity<String> requestWhitLogin(String servicio, HttpMethod method, T model, Map<String, Object> params){		
		String server = getServerFromServiceUrl(servicio);
		ResponseEntity<String> response = null;
		String login = null;
		try {
			login = loginServer(server, loginCas());
			response = request(servicio, method, model, params, login);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A null response, a 302, or a body containing a CAS login link means the session or the
		// ticket-granting ticket is no longer valid. logout clears both so the second attempt logs
		// in from scratch, and exceptions from this retry reach the caller.
		if(response == null || response.getStatusCode() == HttpStatus.FOUND || (StringUtils.isNotBlank(response.getBody()) && response.getBody().indexOf("login?service=") > -1)){
			logout(server);
			System.out.println("****************** REINTENTANDO CONECTAR AL CAS ******************");
			login = loginServer(server, loginCas());
			response = request(servicio, method, model, params, login);
		}
		return response;
	}
	
	/**
	 * Clears the ticket-granting URL for every server but removes only the named servers' cookies;
	 * other cached cookies stay and keep being reused.
	 */
	protected void logout(String ...servers){
		setUrlCasForTicket(null);
		for(String server : servers){
			cookies.remove(server);
		}
		System.out.println("Se finalizo la seci\u00f3n");
	}
	
	/**
	 * Form-encoded call with no cookie, used for the CAS ticket requests; for POST, params become
	 * the form body.
	 */
	private <T> ResponseEntity<String> request(String servicio, HttpMethod method, Map<String, Object> params){
		return request(servicio, method, MediaType.APPLICATION_FORM_URLENCODED, params, null, null);
	}
	
	/**
	 * JSON call for services: the mapper converts the model to a map that travels as the body, and
	 * params go to the query string.
	 */
	private <T> ResponseEntity<String> request(String servicio, HttpMethod method, T model, Map<String, Object> params, String cookie){
		return request(servicio, method, MediaType.APPLICATION_JSON, toMap(model), params, cookie);
	}
	
	/**
	 * urlParams always become query parameters; how params travel depends on the method and the
	 * content type, as handled below.
	 */
	private ResponseEntity<String> request(String servicio, HttpMethod method, MediaType contentType, Map<String, Object> params, Map<String, Object> urlParams, String cookie){
		
		LinkedMultiValueMap<String, Object> map = new LinkedMultiValueMap<String, Object>();
		
		UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(servicio);
		if(urlParams != null){
			for (Entry<String, Object> param : urlParams.entrySet()) {
				builder.queryParam(param.getKey(), param.getValue());
			}
		}
		if(contentType == null){
			contentType = MediaType.APPLICATION_JSON;
		}		
		HttpHeaders headers = new HttpHeaders();
		if(cookie != null){
			headers.add("Cookie", cookie);
		}
		headers.setContentType(contentType);
		headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
		
		ResponseEntity<String> response = null;
		
		// A POST with JSON sends params as the JSON body; a POST with any other content type
		// copies them into a multi-value form map.
		if(method.compareTo(HttpMethod.POST) == 0){
			if(headers.getContentType().compareTo(MediaType.APPLICATION_JSON) == 0){				
				HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<Map<String, Object>>(params, headers);
				response = rest.exchange(builder.build().toString(), method, requestEntity, String.class);
			}else{
				for (Entry<String, Object> param : params.entrySet()) {
					map.add(param.getKey(), param.getValue());
				}
				HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<MultiValueMap<String,Object>>(map, headers);
				response = rest.exchange(builder.build().toString(), method, requestEntity, String.class);
			}
		}else{	
			// Non-POST methods also put params into the query string, flattened by toFlatMap so
			// that nested maps become dotted keys.
			if(params != null){
				Map<String, Object> allParams = toFlatMap(toMap(params));
				for(Entry<String, Object> param : allParams.entrySet()){
					builder.queryParam(param.getKey(), param.getValue());
				}
			}
			// A JSON request also carries params as its body; otherwise the body is the empty form
			// map.
			if(headers.getContentType().compareTo(MediaType.APPLICATION_JSON) == 0){
				HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<Map<String, Object>>(params, headers);
				response = rest.exchange(builder.build().toString(), method, requestEntity, String.class);
			}else{
				HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<MultiValueMap<String,Object>>(map, headers);
				response = rest.exchange(builder.build().toString(), method, requestEntity, String.class);
			}
		}
		System.out.println("Consumiendo servicio: " + method + " - " + builder.build().toString());
		return response;
	}

	public void setUrlCasForTicket(String urlTGT) {
		this.urlCasForTicket = urlTGT;
	}
	
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getCasAppUrl() {
		return casAppUrl;
	}

	public void setCasAppUrl(String casAppUrl) {
		this.casAppUrl = casAppUrl;
	}
	
	// Flattens nested maps into dotted keys (parent.child)
	private static Map<String, Object> toFlatMap(final Map<String, Object> input) {
		// Recursive, so {a={b={c=1}}, d=2} becomes {a.b.c=1, d=2}; values that are not maps, lists
		// included, stay as they are under their key.
		Map<String, Object> map = new HashMap<String, Object>();
		for (String key : input.keySet()) {
			Object value = input.get(key);
			if (value instanceof Map<?, ?>) {
				@SuppressWarnings("unchecked")
				Map<String, Object> internalMap = toFlatMap((Map<String, Object>)value);
				for (String internalKey : internalMap.keySet()) {
					String completeKey = key + '.' + internalKey;
					map.put(completeKey, internalMap.get(internalKey));
				}
			} else {
				map.put(key, value);
			}
		}
		return map;
	}
	
	@SuppressWarnings("unchecked")
	private static Map<String, Object> toMap(Object object) {
		// Uses Jackson's bean-to-map conversion, so property names and date formatting follow the
		// shared mapper's settings.
		return (Map<String, Object>)mapper.convertValue(object, Map.class);
	}
	
	@SuppressWarnings("unused")
	private <T> Map<String, Object> getParamsFiles(T model){
		Map<String, Object> files = new HashMap<String, Object>();
		Class<T> clazz = (Class<T>) model.getClass();
		Field[] fields = clazz.getDeclaredFields();
		String firstLetter = null;
		String moreLetters = null;
		for(Field field : fields){
			firstLetter = field.getName().substring(0, 1).toUpperCase();
			moreLetters = field.getName().substring(1);
			try {
				if(field.getType().isAssignableFrom(MultipartFile.class)){
					Method get = clazz.getMethod("get" + firstLetter + moreLetters);
					Method set = clazz.getMethod("set" + firstLetter + moreLetters, MultipartFile.class);
					files.put(field.getName(), get.invoke(model));
					set.invoke(model, (MultipartFile) null);
				}else if(field.getType().isAssignableFrom(File.class)){
					Method get = clazz.getMethod("get" + firstLetter + moreLetters);
					Method set = clazz.getMethod("set" + firstLetter + moreLetters, File.class);
					files.put(field.getName(), get.invoke(model));
					set.invoke(model, (File) null);
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		return files;
	}

	@SuppressWarnings("unused")
	private void setParamsFiles(Object model, Map<String, Object> files){
		Class<?> clazz = model.getClass();
		String firstLetter = null;
		String moreLetters = null;
		for(Entry<String, Object> file : files.entrySet()){
			firstLetter = file.getKey().substring(0, 1).toUpperCase();
			moreLetters = file.getKey().substring(1);
			try {
				Field field = clazz.getDeclaredField(file.getKey());
				Method set = clazz.getMethod("set" + firstLetter + moreLetters, field.getType());
				set.invoke(model, file.getValue());
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
		}
	}
}
