/*
 * Request and answer helpers of the replacement servers in stubs/ (query, form and multipart
 * parameters). Not part of the app.
 */
package com.alrozo.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

class Http {

	private final HttpExchange exchange;
	private final Map<String, String> params = new HashMap<>();
	final byte[] body;
	/** The parts of a multipart body, by name. */
	final Map<String, byte[]> parts = new HashMap<>();

	Http(HttpExchange exchange) throws IOException {
		this.exchange = exchange;
		addForm(exchange.getRequestURI().getRawQuery());
		body = exchange.getRequestBody().readAllBytes();
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("application/x-www-form-urlencoded"))
			addForm(new String(body, StandardCharsets.ISO_8859_1));
		else if (type.startsWith("multipart/"))
			addMultipart(body);
	}

	boolean isPost() {
		return exchange.getRequestMethod().equals("POST");
	}

	String param(String name) {
		return params.get(name);
	}

	int intParam(String name, int otherwise) {
		try {
			return Integer.parseInt(params.get(name));
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	void reply(int status, String type, String body) throws IOException {
		reply(status, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	void reply(int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private void addForm(String form) {
		if (form == null)
			return;
		for (String pair : form.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv[0].length() > 0)
				params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
	}

	/**
	 * Splits a multipart body at the boundary its first line gives; text parts become parameters
	 * too.
	 */
	private void addMultipart(byte[] body) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int eol = text.indexOf("\r\n");
		if (!text.startsWith("--") || eol < 0)
			return;
		String boundary = "\r\n" + text.substring(0, eol);
		int start = eol + 2;
		int end;
		while ((end = text.indexOf(boundary, start)) >= 0) {
			int headersEnd = text.indexOf("\r\n\r\n", start);
			if (headersEnd < 0 || headersEnd > end)
				break;
			String headers = text.substring(start, headersEnd);
			byte[] content = Arrays.copyOfRange(body, headersEnd + 4, end);
			String name = headers.replaceAll("(?s).*?[; ]name=\"([^\"]*)\".*", "$1");
			if (name.equals(headers))
				name = "part" + parts.size();
			parts.put(name, content);
			if (!headers.contains("filename="))
				params.put(name, new String(content, StandardCharsets.UTF_8));
			start = end + boundary.length() + 2;
		}
	}
}
