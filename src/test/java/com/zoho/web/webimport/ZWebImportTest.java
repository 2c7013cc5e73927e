/*
 * Exercises ZWebImport downloads against a local HTTP server whose endpoints echo the request,
 * redirect, send compressed or UTF-16 bodies, fail, or stall. The gzip body, the UTF-16 bytes and
 * the 100-line text are built once before the server starts and are shared by the handlers. Each
 * test downloads into a JUnit temp directory through LocalServer.download or the importer helper.
 * It then either reads the result as UTF-8 or checks the ZWebConnectorError code of the thrown
 * exception. Coverage spans URL parameters and headers with dynamic dates, POST payloads,
 * redirects, body decoding, sample trimming, size and time limits, and error mapping.
 */
package com.zoho.web.webimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zoho.web.LocalServer;
import com.zoho.web.connection.ZWebPaginationURLConnection;
import com.zoho.web.constants.ZWebConstants;
import com.zoho.web.error.ZWebConnectorError;
import com.zoho.web.error.ZWebConnectorException;
import com.zoho.web.parameter.ZWebURLParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZWebImportTest {

	private static HttpServer server;

	@BeforeAll
	static void start() throws Exception {
		ByteArrayOutputStream gzip = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
			out.write("zipped body".getBytes(StandardCharsets.UTF_8));
		}
		// The bytes start with a big-endian byte order mark, so the download must detect UTF-16 to
		// produce héllo.
		byte[] utf16 = "\uFEFFh\u00e9llo".getBytes(StandardCharsets.UTF_16BE);
		StringBuilder lines = new StringBuilder();
		for (int i = 0; i < 100; i++) {
			lines.append("row").append(i).append('\n');
		}
		// /echo joins the method, raw query, X-Key header, Content-Type and body with |, so one
		// response shows everything the client sent; absent parts print as null.
		server = LocalServer.start(Map.of(
				"/echo", ex -> LocalServer.respond(ex, 200, ex.getRequestMethod() + "|" + ex.getRequestURI().getRawQuery() + "|" + ex.getRequestHeaders().getFirst("X-Key")
						+ "|" + ex.getRequestHeaders().getFirst("Content-Type") + "|" + LocalServer.requestBody(ex)),
				"/moved", ex -> LocalServer.respond(ex, 302, "", "Location", "/echo?from=moved"),
				"/gzip", ex -> LocalServer.respond(ex, 200, gzip.toByteArray(), "Content-Encoding", "gzip"),
				"/utf16", ex -> LocalServer.respond(ex, 200, utf16),
				"/lines", ex -> LocalServer.respond(ex, 200, lines.toString()),
				"/missing", ex -> LocalServer.respond(ex, 404, "gone"),
				"/tiny", ex -> LocalServer.respond(ex, 200, "abc"),
				"/long", ex -> {
					// Declares 1000 bytes but sends none, so only the Content-Length header can
					// trip the 100-byte size check.
					ex.sendResponseHeaders(200, 1000);
					ex.close();
				},
				"/slow", ex -> {
					// The second line comes after the connection's 300 ms import time has run out.
					byte[] first = "first line\n".getBytes(StandardCharsets.US_ASCII);
					byte[] rest = "second line\n".getBytes(StandardCharsets.US_ASCII);
					// The declared length covers both parts, so the client keeps waiting through
					// the sleep instead of seeing the end of the body.
					ex.sendResponseHeaders(200, first.length + rest.length);
					ex.getResponseBody().write(first);
					ex.getResponseBody().flush();
					try {
						Thread.sleep(800);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					ex.getResponseBody().write(rest);
					ex.close();
				}));
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	private static String read(File file) throws Exception {
		return Files.readString(file.toPath(), StandardCharsets.UTF_8);
	}

	private static ZWebImport importer(String url, String outputFileName, String payload, long maxSize, ZWebPaginationURLConnection connection, Path dir) {
		// Fixes the method to GET and the file type to CSV. A non-null payload still turns the
		// request into a POST, as payloadIsPostedAndRedirectIsFollowed shows.
		return new ZWebImport(url, "GET", outputFileName, "CSV", dir + "/", payload, maxSize, connection, 2);
	}

	private static ZWebConnectorException failure(String url, long maxSize, Path dir) {
		// Uses a connection with no parameters and no sync time, and expects downloadFile to
		// throw.
		return assertThrows(ZWebConnectorException.class, () -> importer(url, "out", null, maxSize, LocalServer.connection(null, null), dir).downloadFile());
	}

	@Test
	void downloadsGetWithParametersHeaderAndDynamicDate(@TempDir Path dir) throws Exception {
		ZWebURLParameter[] parameters = {
				new ZWebURLParameter("q", "a b", ZWebConstants.PARAMETER, 0),
				new ZWebURLParameter("X-Key", "k1", ZWebConstants.HEADER, 0),
				new ZWebURLParameter("today", "", ZWebConstants.PARAMETER, ZWebConstants.CURRENT_DATE),
				new ZWebURLParameter("since", "", ZWebConstants.PARAMETER, ZWebConstants.LAST_SYNCED_DATE) };
		// The connection has no last-synced time, so since is dropped from the query while today
		// is filled with the current date.
		File file = LocalServer.download(LocalServer.url(server, "/echo"), "CSV", LocalServer.connection(parameters, null), dir);
		assertEquals(dir.resolve("out.CSV").toFile(), file);
		// The space in a b is encoded as +, no Content-Type is sent on a GET, and the saved file
		// gains a trailing newline.
		assertEquals("GET|q=a+b&today=" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "|k1|null|\n", read(file));
	}

	@Test
	void lastSyncedParametersUseTheSyncTimeAndTheValueAsPattern(@TempDir Path dir) throws Exception {
		ZWebURLParameter[] parameters = {
				new ZWebURLParameter("X-Key", "", ZWebConstants.HEADER, ZWebConstants.LAST_SYNCED_DATE_TIME),
				new ZWebURLParameter("day", "yyyyMMdd", ZWebConstants.PARAMETER, ZWebConstants.LAST_SYNCED_DATE) };
		// A fixed epoch-millisecond sync time, which both sides format in the default time zone.
		long synced = 1700000000000L;
		ZWebPaginationURLConnection connection = new ZWebPaginationURLConnection(false, parameters, 5000, null, 0, synced, ZWebConstants.CSV, null);
		File file = LocalServer.download(LocalServer.url(server, "/echo"), "CSV", connection, dir);
		// An empty value falls back to yyyy-MM-dd HH:mm:ss for the date-time header, while a
		// non-empty value is used as the date pattern.
		assertEquals("GET|day=" + new SimpleDateFormat("yyyyMMdd").format(new Date(synced)) + "|" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(synced)) + "|null|\n", read(file));
	}

	@Test
	void payloadIsPostedAndRedirectIsFollowed(@TempDir Path dir) throws Exception {
		// The payload's VALUE string is sent as the request body with Content-Type
		// application/json.
		File posted = importer(LocalServer.url(server, "/echo"), "post", "{\"TYPE\":0,\"VALUE\":\"{\\\"a\\\":1}\"}", 1 << 20, LocalServer.connection(null, null), dir).downloadFile();
		assertEquals("POST|null|null|application/json|{\"a\":1}\n", read(posted));
		File moved = LocalServer.download(LocalServer.url(server, "/moved"), "CSV", LocalServer.connection(null, null), dir);
		// The 302 is followed as a GET to the Location target, whose query is echoed back.
		assertEquals("GET|from=moved|null|null|\n", read(moved));
	}

	@Test
	void bodyIsDecodedAndSampleFileIsCut(@TempDir Path dir) throws Exception {
		assertEquals("zipped body\n", read(LocalServer.download(LocalServer.url(server, "/gzip"), "CSV", LocalServer.connection(null, null), dir)));
		assertEquals("h\u00e9llo\n", read(LocalServer.download(LocalServer.url(server, "/utf16"), "CSV", LocalServer.connection(null, null), dir)));
		// The output name SampleFile makes the download a cut sample of the 100-line body.
		List<String> sample = Files.readAllLines(importer(LocalServer.url(server, "/lines"), "SampleFile", null, 1 << 20, LocalServer.connection(null, null), dir).downloadFile().toPath());
		// 54 lines remain and the first is row2, so row0 and row1 are not kept.
		assertEquals(54, sample.size());
		assertEquals("row2", sample.get(0));
	}

	@Test
	void failuresMapToTheirErrors(@TempDir Path dir) {
		ZWebConnectorException notFound = failure(LocalServer.url(server, "/missing"), 1 << 20, dir);
		assertEquals(ZWebConnectorError.NON_200_STATUS_CODE_ERROR, notFound.errCode);
		assertTrue(notFound.getMessage().contains("404"));
		// A three-byte body counts as empty.
		assertEquals(ZWebConnectorError.FILE_EMPTY, failure(LocalServer.url(server, "/tiny"), 1 << 20, dir).errCode);
		// The 100-line body is 590 bytes (ten 5-byte lines plus ninety 6-byte ones), well over the
		// 100-byte limit.
		assertEquals(ZWebConnectorError.FILE_EXCEEDS_SIZE_WEB, failure(LocalServer.url(server, "/lines"), 100, dir).errCode);
		// The .invalid top-level domain is reserved and never resolves.
		assertEquals(ZWebConnectorError.UNKNOWN_HOST, failure("http://no-such-host.invalid/", 1 << 20, dir).errCode);
		// htp is not a known protocol, so the URL is rejected before any connection.
		assertEquals(ZWebConnectorError.INVALID_URL, failure("htp:/nowhere", 1 << 20, dir).errCode);
	}

	@Test
	void lengthHeaderIsCheckedAndSlowBodyIsStopped(@TempDir Path dir) {
		assertEquals(ZWebConnectorError.FILE_EXCEEDS_SIZE_WEB, failure(LocalServer.url(server, "/long"), 100, dir).errCode);
		ZWebPaginationURLConnection timed = new ZWebPaginationURLConnection(false, null, 5000, null, 300, null, ZWebConstants.CSV, null);
		assertEquals(ZWebConnectorError.URL_CONNECTION_TIMEOUT, assertThrows(ZWebConnectorException.class, () -> LocalServer.download(LocalServer.url(server, "/slow"), "CSV", timed, dir)).errCode);
	}
}
