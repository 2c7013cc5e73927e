/*
 * Checks Basic, Digest and OAuth2 authentication against one local server whose handlers accept
 * only the expected credentials. Each test runs a full download of a protected path and compares
 * either the saved file with the body or the errCode of the thrown exception with the expected
 * failure. All tests share the server, which is started before the first test and stopped after
 * the last.
 */
package com.zoho.web.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zoho.web.LocalServer;
import com.zoho.web.connection.ZWebPaginationURLConnection;
import com.zoho.web.error.ZWebConnectorError;
import com.zoho.web.error.ZWebConnectorException;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZWebAuthenticationTest {

	private static final String BASIC = "Basic " + Base64.getEncoder().encodeToString("user:pass".getBytes(StandardCharsets.UTF_8));
	private static HttpServer server;

	@BeforeAll
	static void start() throws Exception {
		server = LocalServer.start(Map.of(
				"/basic", ex -> {
					boolean ok = BASIC.equals(ex.getRequestHeaders().getFirst("Authorization"));
					// The challenge goes on every response, so the client sees it after its first,
					// unauthenticated request.
					LocalServer.respond(ex, ok ? 200 : 401, "basic ok", "WWW-Authenticate", "Basic realm=\"test\"");
				},
				"/digest", ex -> LocalServer.respond(ex, digestAccepted(ex) ? 200 : 401, "digest ok", "WWW-Authenticate", "Digest realm=\"test\", qop=\"auth\", nonce=\"n0nce\", opaque=\"op4que\""),
				"/token", ex -> {
					Map<String, String> form = form(ex);
					// The token endpoint answers 200 in every case and reports failure only in the
					// JSON body, so the client must read the body to raise an error.
					boolean password = "password".equals(form.get("grant_type")) && "pass".equals(form.get("password")) && "sec".equals(form.get("client_secret"));
					// Client credentials are accepted only through one fixed Basic Authorization
					// header, never through form fields.
					boolean client = "client_credentials".equals(form.get("grant_type")) && "Basic Y2lkOnNlYw==".equals(ex.getRequestHeaders().getFirst("Authorization"));
					LocalServer.respond(ex, 200, password ? "{\"access_token\":\"tok-pw\"}" : client ? "{\"access_token\":\"tok-cc\"}" : "{\"error\":\"invalid_grant\"}");
				},
				"/refresh", ex -> {
					Map<String, String> form = form(ex);
					boolean ok = "refresh_token".equals(form.get("grant_type")) && "r1".equals(form.get("refresh_token")) && "sec".equals(form.get("client_secret"));
					LocalServer.respond(ex, 200, ok ? "{\"access_token\":\"tok-new\",\"refresh_token\":\"r2\",\"expires_in\":3600000}" : "{\"error\":\"invalid client\"}");
				},
				"/oauth", ex -> {
					String query = String.valueOf(ex.getRequestURI().getQuery());
					// The token is taken from an access_token query string, or otherwise from a
					// Bearer header, so the check passes whichever place the client uses.
					String token = query.startsWith("access_token=") ? query.substring(13) : String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", "");
					LocalServer.respond(ex, token.matches("tok-(pw|cc|new)") ? 200 : 403, "oauth " + token);
				}));
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : LocalServer.requestBody(exchange).split("&")) {
			String[] keyValue = pair.split("=", 2);
			// Values are URL-decoded, and a pair with no '=' maps to an empty string.
			form.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
		}
		return form;
	}

	/** Checks the RFC 2617 response for user:pass against the challenge that the server gave. */
	private static boolean digestAccepted(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Digest ")) {
			return false;
		}
		Map<String, String> p = new HashMap<>();
		// Skips the "Digest " prefix and reads each name with its value, dropping the quotes.
		Matcher matcher = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(header.substring(7));
		while (matcher.find()) {
			p.put(matcher.group(1), matcher.group(2));
		}
		String ha1 = DigestUtils.md5Hex("user:test:pass");
		// The request URI includes the query, so for /digest?x=1 the client's uri field must carry
		// ?x=1 as well.
		String ha2 = DigestUtils.md5Hex(exchange.getRequestMethod() + ":" + exchange.getRequestURI());
		// Uses the nc, cnonce and qop the client sent, since the client chooses those values
		// itself.
		String expected = DigestUtils.md5Hex(ha1 + ":n0nce:" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2);
		return "user".equals(p.get("username")) && "op4que".equals(p.get("opaque")) && exchange.getRequestURI().toString().equals(p.get("uri")) && expected.equals(p.get("response"));
	}

	private static ZWebConnectorException failure(String path, ZWebAuthentication auth, Path dir) {
		return assertThrows(ZWebConnectorException.class, () -> LocalServer.download(LocalServer.url(server, path), "CSV", LocalServer.connection(null, auth), dir));
	}

	private static String download(String path, ZWebPaginationURLConnection connection, Path dir) throws IOException {
		return Files.readString(LocalServer.download(LocalServer.url(server, path), "CSV", connection, dir).toPath());
	}

	private static ZWebOAuth2Auth oauth(int grantType, String tokenURL, String refreshURL, int appendTokenIn, int clientCredentialsIn, String accessToken, String password, long expiryTime) {
		return new ZWebOAuth2Auth(LocalServer.url(server, "/oauth"), "GET", "cid", "sec", grantType, LocalServer.url(server, tokenURL), LocalServer.url(server, refreshURL),
				"", "", appendTokenIn, clientCredentialsIn, accessToken, "r1", "user", password, expiryTime, false, null);
	}

	@Test
	void basicCredentialsAreSentAfterTheChallenge(@TempDir Path dir) throws Exception {
		String url = LocalServer.url(server, "/basic");
		// The first request has no credentials and gets 401 with the challenge, after which the
		// right password succeeds. A wrong password and no authentication at all each produce a
		// different error.
		assertEquals("basic ok\n", download("/basic", LocalServer.connection(null, new ZWebBasicAuth(url, "GET", "user", "pass")), dir));
		assertEquals(ZWebConnectorError.INVALID_CREDENTIAL, failure("/basic", new ZWebBasicAuth(url, "GET", "user", "wrong"), dir).errCode);
		assertEquals(ZWebConnectorError.UNAUTHORIZED_ACCESS, failure("/basic", null, dir).errCode);
	}

	@Test
	void digestResponseIsAcceptedByTheServer(@TempDir Path dir) throws Exception {
		String url = LocalServer.url(server, "/digest?x=1");
		assertEquals("digest ok\n", download("/digest?x=1", LocalServer.connection(null, new ZWebDigestAuth(url, "GET", "user", "pass")), dir));
		assertEquals(ZWebConnectorError.INVALID_CREDENTIAL_DIGEST, failure("/digest?x=1", new ZWebDigestAuth(url, "GET", "user", "wrong"), dir).errCode);
		assertEquals(ZWebConnectorError.UNAUTHORIZED_ACCESS_DIGEST, failure("/digest?x=1", null, dir).errCode);
	}

	@Test
	void oauth2GrantsFetchTheTokenAndSendIt(@TempDir Path dir) throws Exception {
		// Grant type 2 with password pass gets tok-pw, and grant type 3 with clientCredentialsIn 1
		// gets tok-cc, so each grant reaches its own branch on /token.
		assertEquals("oauth tok-pw\n", download("/oauth", LocalServer.connection(null, oauth(2, "/token", "", 0, 0, "", "pass", 0L)), dir));
		assertEquals("oauth tok-cc\n", download("/oauth", LocalServer.connection(null, oauth(3, "/token", "", 1, 1, "", "", 0L)), dir));
	}

	@Test
	void expiredOauth2TokenIsRefreshedBeforeTheRequest(@TempDir Path dir) throws Exception {
		// Starts from tok-old with expiry 1000 and refresh token r1. /refresh accepts only r1
		// together with secret sec.
		ZWebPaginationURLConnection connection = LocalServer.connection(null, oauth(0, "/token", "/refresh", 0, 0, "tok-old", "", 1000L));
		assertEquals("oauth tok-new\n", download("/oauth", connection, dir));
		// After the download, the connection exposes the access token, refresh token and expiry
		// that /refresh returned, with expires_in of 3600000.
		assertEquals("tok-new", connection.getAccessToken());
		assertEquals("r2", connection.getRefreshToken());
		assertTrue(connection.getExpiryTime() > System.currentTimeMillis());
		assertTrue(connection.isRefreshTokenExpired());
	}

	@Test
	void tokenServerErrorsStopTheDownload(@TempDir Path dir) {
		// A wrong password makes /token answer invalid_grant, and a wrong secret makes /refresh
		// answer invalid client. Each maps to its own error code.
		assertEquals(ZWebConnectorError.WEB_OAUTH_INVALID_CREDENTIALS, failure("/oauth", oauth(2, "/token", "", 0, 0, "", "wrong", 0L), dir).errCode);
		ZWebOAuth2Auth badClient = new ZWebOAuth2Auth(LocalServer.url(server, "/oauth"), "GET", "cid", "bad", 0, "", LocalServer.url(server, "/refresh"),
				"", "", 0, 0, "tok-old", "r1", "", "", 1000L, false, null);
		assertEquals(ZWebConnectorError.WEB_OAUTH_CLIENT_INVALID, failure("/oauth", badClient, dir).errCode);
	}
}
