/*
 * Runs ZWebPaginationURLConnection against a local HTTP server with one canned endpoint per
 * pagination style: page number, offset/limit, and a next-page link in JSON and in XML. Each test
 * builds a pagination JSONObject and calls download, which fetches through downloadPage, reads the
 * resulting CSV back as newline-joined text and deletes it. The page endpoint counts its hits in a
 * static counter shared by all tests, so the test that checks the count must reset it first. The
 * last test checks ZWebImport's next-page-path validation against a file on disk.
 */
package com.zoho.web.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zoho.web.LocalServer;
import com.zoho.web.constants.ZWebConstants;
import com.zoho.web.error.ZWebConnectorError;
import com.zoho.web.error.ZWebConnectorException;
import com.zoho.web.fileconversion.ZWebFileConversionMain;
import com.zoho.web.webimport.ZWebImport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZWebPaginationURLConnectionTest {

	private static final long MB = 1024 * 1024;
	/**
	 * Counts hits on /pages across the whole class, not per test.
	 */
	private static final AtomicInteger PAGE_REQUESTS = new AtomicInteger();
	private static HttpServer server;

	@BeforeAll
	static void start() throws Exception {
		server = LocalServer.start(Map.of(
				"/pages", ex -> {
					PAGE_REQUESTS.incrementAndGet();
					// Pages 1 and 2 each carry two records: page p gives ids 2p-1 and 2p, so page
					// 2 gives 3 and 4. Any later page has an empty data array, while total stays
					// 4.
					int page = param(ex, "page");
					String data = page <= 2 ? "{\"id\":" + (2 * page - 1) + ",\"name\":\"n" + (2 * page - 1) + "\"},{\"id\":" + 2 * page + ",\"name\":\"n" + 2 * page + "\"}" : "";
					LocalServer.respond(ex, 200, "{\"total\":4,\"data\":[" + data + "]}");
				},
				"/items", ex -> {
					JSONArray items = new JSONArray();
					// Yields v from offset up to, but not including, offset+limit, capped at 5.
					// For example, offset 2 with limit 2 gives v = 2 and 3.
					for (int v = param(ex, "offset"); v < Math.min(5, param(ex, "offset") + param(ex, "limit")); v++) {
						items.put(new JSONObject().put("v", v));
					}
					LocalServer.respond(ex, 200, items.toString());
				},
				"/next/", ex -> LocalServer.respond(ex, 200, ex.getRequestURI().getPath().endsWith("1")
						? "{\"items\":[{\"v\":\"a\"},{\"v\":\"b\"}],\"paging\":{\"next\":\"/next/2\"}}" : "{\"items\":[{\"v\":\"c\"}],\"paging\":{}}"),
				"/xnext/", ex -> LocalServer.respond(ex, 200, ex.getRequestURI().getPath().endsWith("1")
						? "<r><next>2</next><item><v>a</v></item><item><v>b</v></item></r>" : "<r><item><v>c</v></item><item><v>d</v></item></r>")));
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	/**
	 * Matches the parameter by name prefix and parses it as an int. Throws
	 * IllegalArgumentException when the parameter is absent, so the handler fails instead of
	 * guessing a value.
	 */
	private static int param(HttpExchange exchange, String name) {
		for (String pair : exchange.getRequestURI().getQuery().split("&")) {
			if (pair.startsWith(name + "=")) {
				return Integer.parseInt(pair.substring(name.length() + 1));
			}
		}
		throw new IllegalArgumentException(name);
	}

	private static String download(String path, int fileType, JSONObject pagination, JSONArray headers, JSONArray selectedHeaders) throws Exception {
		ZWebPaginationURLConnection connection = new ZWebPaginationURLConnection(false, null, 5000, null, 0, null, fileType, pagination);
		File result = connection.downloadPage(LocalServer.url(server, path), ZWebConstants.GET_METHOD, MB, null, new ZWebFileConversionMain(MB, MB, 50, 1000L), headers, selectedHeaders, false);
		try {
			return String.join("\n", Files.readAllLines(result.toPath()));
		} finally {
			// Runs even if reading fails, so the result file never outlives the call.
			result.delete();
		}
	}

	@Test
	void pageNumberStopsAtTheFirstEmptyPage() throws Exception {
		// Reset here because the counter is static and earlier tests may have hit /pages.
		PAGE_REQUESTS.set(0);
		JSONObject pagination = new JSONObject().put(ZWebConstants.PAGINATION_TYPE, ZWebConstants.PAGE_NUMBER).put(ZWebConstants.PAGINATION_NO_OF_REQUEST, 5)
				.put(ZWebConstants.PAGINATION_PAGE_PARAM, "page");
		// The selected headers list name before id, so the CSV columns follow that order rather
		// than the order of the headers array.
		assertEquals("name,id\nn1,1\nn2,2\nn3,3\nn4,4", download("/pages", ZWebConstants.JSON, pagination, new JSONArray(List.of("id", "name")), new JSONArray(List.of("name", "id"))));
		// Three requests are made: pages 1 and 2 with data, then page 3, which is empty and stops
		// the loop well before the limit of 5.
		assertEquals(3, PAGE_REQUESTS.get());
	}

	@Test
	void offsetLimitStopsAtTheNumberOfRequests() throws Exception {
		JSONObject pagination = new JSONObject().put(ZWebConstants.PAGINATION_TYPE, ZWebConstants.OFFSET_LIMIT).put(ZWebConstants.PAGINATION_NO_OF_REQUEST, 2)
				.put(ZWebConstants.PAGINATION_OFFSET_PARAM, "offset").put(ZWebConstants.PAGINATION_LIMIT_PARAM, "limit").put(ZWebConstants.PAGINATION_LIMIT, 2);
		// With limit 2 and only two requests, the offsets are 0 and 2, so v = 4 is never
		// requested. Null headers give no header row.
		assertEquals("0\n1\n2\n3", download("/items", ZWebConstants.JSON, pagination, null, null));
	}

	@Test
	void nextPageLinkIsFollowedInJsonAndXml() throws Exception {
		JSONObject pagination = new JSONObject().put(ZWebConstants.PAGINATION_TYPE, ZWebConstants.NEXT_PAGE_LINK).put(ZWebConstants.PAGINATION_NO_OF_REQUEST, 10);
		// The same pagination object is reused for both calls, and each put replaces the next-page
		// path. The JSON chain ends because /next/2 returns an empty paging object.
		assertEquals("v\na\nb\nc", download("/next/1", ZWebConstants.JSON, pagination.put(ZWebConstants.PAGINATION_NEXT_PAGE_PATH, "paging.next"), new JSONArray(List.of("v")), new JSONArray()));
		// In XML the path starts at the root element. The second page has no next element, so the
		// chain ends after c and d.
		assertEquals("a\nb\nc\nd", download("/xnext/1", ZWebConstants.XML, pagination.put(ZWebConstants.PAGINATION_NEXT_PAGE_PATH, "r.next"), null, null));
	}

	@Test
	void nextPagePathIsCheckedOnADownloadedPage(@TempDir Path dir) throws Exception {
		File page = Files.writeString(dir.resolve("page.json"), "{\"paging\":{\"next\":\"https://example.test/2\",\"count\":{\"n\":1}}}").toFile();
		// Passes because paging.next holds a plain string value.
		ZWebImport.checkNextPagePathForPagination(page, "paging.next", "JSON");
		// paging.prev is absent and paging.count is an object rather than a value, and both are
		// rejected with the same error.
		for (String path : new String[] { "paging.prev", "paging.count" }) {
			assertEquals(ZWebConnectorError.INVALID_NEXT_PAGE_URL_PATH,
					assertThrows(ZWebConnectorException.class, () -> ZWebImport.checkNextPagePathForPagination(page, path, "JSON")).errCode);
		}
	}
}
