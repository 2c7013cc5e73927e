/*
 * Starts a JDK HttpServer with the given path handlers, writes canned responses, and runs a
 * download as ZWebImportExample does, so tests exercise the real request path from start to end.
 */
package com.zoho.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zoho.web.authentication.ZWebAuthentication;
import com.zoho.web.connection.ZWebPaginationURLConnection;
import com.zoho.web.constants.ZWebConstants;
import com.zoho.web.parameter.ZWebURLParameter;
import com.zoho.web.webimport.ZWebImport;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

/** Test helper: an HTTP server on 127.0.0.1 and the download as a caller runs it. */
public final class LocalServer {

	private LocalServer() {
	}

	public static HttpServer start(Map<String, HttpHandler> handlers) throws IOException {
		// Port 0 lets the system pick a free port, and url reads back the port it picked.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		handlers.forEach(server::createContext);
		server.start();
		return server;
	}

	public static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public static void respond(HttpExchange exchange, int status, String body, String... headers) throws IOException {
		respond(exchange, status, body.getBytes(StandardCharsets.UTF_8), headers);
	}

	public static void respond(HttpExchange exchange, int status, byte[] body, String... headers) throws IOException {
		// headers is read as alternating name and value entries.
		for (int i = 0; i < headers.length; i += 2) {
			exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
		}
		// HttpServer treats -1 as no body, whereas 0 would mean a chunked body of unknown length.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	public static String requestBody(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	public static ZWebPaginationURLConnection connection(ZWebURLParameter[] parameters, ZWebAuthentication auth) {
		// Uses no wrapper, a 5000 ms timeout, import time 0, no last-synced time, the CSV type and
		// no pagination.
		return new ZWebPaginationURLConnection(false, parameters, 5000, auth, 0, null, ZWebConstants.CSV, null);
	}

	public static File download(String url, String fileType, ZWebPaginationURLConnection connection, Path dir) {
		// Writes a file named from "out" into dir, with a size limit of 1 MiB.
		return new ZWebImport(url, "GET", "out", fileType, dir + "/", null, 1024L * 1024, connection, 0).downloadFile();
	}
}
