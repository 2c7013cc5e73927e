/*
 * Checks conversion of JSON and XML into CSV through ZWebFileConversionMain, ZWebImport and
 * ZWebFileConversion. It uses a local HTTP server for the download path and files in a JUnit temp
 * directory for direct conversions. convertDownload downloads with ZWebImport, converts with the
 * given conversion object, and checks that the downloaded file is gone afterwards. convertJSON
 * writes in.json and converts it, asking for a header row only when display names are given. The
 * tests pin which array becomes the records, how columns are named and picked, which leaf paths
 * are offered for pagination, and how limit breaches and malformed input are reported.
 */
package com.zoho.web.fileconversion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;
import com.zoho.web.LocalServer;
import com.zoho.web.error.ZWebConnectorError;
import com.zoho.web.error.ZWebConnectorException;
import com.zoho.web.webimport.ZWebImport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZWebFileConversionTest {

	private static final long MB = 1024 * 1024;
	private static HttpServer server;

	@BeforeAll
	static void start() throws Exception {
		// In /data.json the users array is the record set, while paging and codes sit outside it;
		// only paging's leaves become pagination candidates.
		server = LocalServer.start(Map.of(
				"/data.json", ex -> LocalServer.respond(ex, 200, "{\"paging\":{\"next\":\"/p2\",\"total\":3},\"codes\":[{\"c\":1}],"
						+ "\"users\":[{\"id\":1,\"user\":{\"name\":\"A\"},\"tags\":[\"x\",\"y\"]},{\"id\":2,\"user\":{\"name\":\"B\"},\"note\":null}]}"),
				"/data.xml", ex -> LocalServer.respond(ex, 200, "<root><next>/p2</next><item><id>1</id><name>A</name></item><item><id>2</id><name>B</name></item></root>")));
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	private static String csv(File file) throws Exception {
		return String.join("\n", Files.readAllLines(file.toPath()));
	}

	private static Set<String> paths(List<JSONNode> nodes) {
		Set<String> paths = new TreeSet<>();
		nodes.forEach(node -> paths.add(node.getPath()));
		return paths;
	}

	private static File convertDownload(String path, String fileType, ZWebFileConversionMain conversion, Path dir) {
		ZWebImport webImport = new ZWebImport(LocalServer.url(server, path), "GET", "out", fileType, dir + "/", null, MB, LocalServer.connection(null, null), 0);
		File downloaded = webImport.downloadFile();
		File converted = webImport.convertFile(conversion, downloaded, true);
		assertFalse(downloaded.exists());
		return converted;
	}

	private static String convertJSON(String json, Map<String, String> names, ZWebFileConversionMain conversion, Path dir) throws Exception {
		Files.writeString(dir.resolve("in.json"), json);
		// Passes names != null as the header flag, so calls without display names produce data
		// rows only.
		return csv(conversion.convertJSONToCSV(dir + "/", "in.json", names != null, names, "out"));
	}

	private static ZWebFileConversionMain conversion() {
		// The third and fourth arguments act as field and line limits, and the first two as size
		// limits, as the cases in limitsAndBadInputEndInParserFailedWithNoCsvLeft show.
		return new ZWebFileConversionMain(MB, MB, 50, 1000L);
	}

	@Test
	void jsonResponseConvertsToCsv(@TempDir Path dir) throws Exception {
		ZWebFileConversionMain conversion = conversion();
		File converted = convertDownload("/data.json", "JSON", conversion, dir);
		// The nested user.name is flattened to a dotted column. The tags array stays as JSON text,
		// quoted with doubled quotes. A null or missing note becomes an empty cell, and the
		// columns come out in name order here.
		assertEquals("id,note,tags,user.name\n1,,\"[\"\"x\"\",\"\"y\"\"]\",A\n2,,,B", csv(converted));
		assertEquals(List.of("id", "note", "tags", "user.name"), conversion.getAllowedNodesList());
		// Only leaves outside the records are offered; codes is an array and is not listed.
		assertEquals(Set.of("paging.next", "paging.total"), paths(conversion.getJsonNodesForPagination()));
	}

	@Test
	void xmlResponseConvertsToCsv(@TempDir Path dir) throws Exception {
		ZWebFileConversionMain conversion = conversion();
		assertEquals("id,name\n1,A\n2,B", csv(convertDownload("/data.xml", "XML", conversion, dir)));
		// root.next is the only leaf outside the repeated item elements.
		assertEquals(Set.of("root.next"), paths(conversion.getJsonNodesForPagination()));
	}

	@Test
	void recordsAreTheLargestArrayOfObjects(@TempDir Path dir) throws Exception {
		assertEquals("1\n2", convertJSON("[{\"a\":1},{\"a\":2}]", null, conversion(), dir));
		// c's three numbers are not objects and do not count. Of the two arrays of two objects
		// each, the expected 1,2 shows that a is taken over b.
		assertEquals("1\n2", convertJSON("{\"b\":[{\"x\":3},{\"x\":4}],\"a\":[{\"y\":1},{\"y\":2}],\"c\":[5,6,7]}", null, conversion(), dir));
		// An empty records array gives an empty file, and meta is not used as a fallback record.
		assertEquals("", convertJSON("{\"meta\":{\"v\":1},\"rows\":[]}", null, conversion(), dir));
		// With no array at all, the whole object becomes a single row.
		assertEquals("1,2", convertJSON("{\"a\":1,\"b\":{\"c\":2}}", null, conversion(), dir));
	}

	@Test
	void headerUsesDisplayNamesAndAllowedNodesPickTheColumns(@TempDir Path dir) throws Exception {
		// Only a has a display name, so b.c keeps its dotted path in the header.
		assertEquals("Alpha,b.c\n1,2", convertJSON("{\"a\":1,\"b\":{\"c\":2}}", Map.of("a", "Alpha"), conversion(), dir));
		Files.writeString(dir.resolve("in.json"), "{\"a\":1,\"b\":{\"c\":2}}");
		File out = dir.resolve("picked.csv").toFile();
		// The allowed-nodes list limits the output to b.c, and the returned list names the columns
		// actually written.
		List<String> columns = new ZWebFileConversion().generateCSV(dir.resolve("in.json").toFile(), out, false, new ArrayList<>(List.of("b.c")), null, null, MB, false, 50, 1000L);
		assertEquals(List.of("b.c"), columns);
		assertEquals("2", csv(out));
	}

	@Test
	void limitsAndBadInputEndInParserFailedWithNoCsvLeft(@TempDir Path dir) throws Exception {
		String twoRows = "[{\"a\":1,\"b\":2},{\"a\":3,\"b\":4}]";
		// Each converter is too small in one way for two rows of two fields in a 29-byte input: a
		// field limit of 1, a line limit of 1, or a size limit of 6 or 10 bytes.
		ZWebFileConversionMain[] tooSmall = { new ZWebFileConversionMain(MB, MB, 1, 1000L), new ZWebFileConversionMain(MB, MB, 50, 1L),
				new ZWebFileConversionMain(6L, MB, 50, 1000L), new ZWebFileConversionMain(MB, 10L, 50, 1000L) };
		ZWebConnectorError[] causes = { ZWebConnectorError.NUMBER_OF_FIELDS_EXCEEDS_SIZE, ZWebConnectorError.FILE_EXCEEDS_IMPORT_LINES,
				ZWebConnectorError.JSON_FILE_SIZE_EXCEEDS, ZWebConnectorError.JSON_FILE_SIZE_EXCEEDS };
		for (int i = 0; i < tooSmall.length; i++) {
			ZWebFileConversionMain conversion = tooSmall[i];
			ZWebConnectorException failed = assertThrows(ZWebConnectorException.class, () -> convertJSON(twoRows, null, conversion, dir));
			assertEquals(ZWebConnectorError.JSON_PARSER_FAILED, failed.errCode);
			// The specific limit error is kept as the cause of the general parser failure.
			assertEquals(causes[i], ((ZWebConnectorException) failed.getCause()).errCode);
		}
		// The mismatched closing tag makes this XML malformed.
		Files.writeString(dir.resolve("in.xml"), "<a><b></a>");
		assertEquals(ZWebConnectorError.XML_PARSER_FAILED, assertThrows(ZWebConnectorException.class, () -> conversion().convertXMLToCSV(dir + "/", "in.xml", null, true, "out")).errCode);
		Files.writeString(dir.resolve("in.xml"), "<r><i><a>1</a><b>2</b></i><i><a>3</a><b>4</b></i></r>");
		ZWebConnectorException xmlFields = assertThrows(ZWebConnectorException.class, () -> tooSmall[0].convertXMLToCSV(dir + "/", "in.xml", null, true, "out"));
		assertEquals(ZWebConnectorError.XML_PARSER_FAILED, xmlFields.errCode);
		assertEquals(ZWebConnectorError.NUMBER_OF_FIELDS_EXCEEDS_SIZE, ((ZWebConnectorException) xmlFields.getCause()).errCode);
		// No partial CSV from any failed conversion remains; only the two inputs, rewritten in
		// place, are left.
		try (var files = Files.list(dir)) {
			assertEquals(Set.of("in.json", "in.xml"), files.map(file -> file.getFileName().toString()).collect(java.util.stream.Collectors.toSet()));
		}
	}
}
