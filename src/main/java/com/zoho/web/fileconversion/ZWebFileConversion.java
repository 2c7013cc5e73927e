package com.zoho.web.fileconversion;

import com.zoho.web.error.ZWebConnectorError;
import com.zoho.web.error.ZWebConnectorException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.json.XML;

/**
 * Writes a JSON document as CSV. Its records are the largest array of objects in it, or the
 * document itself when it has none; each record flattens to one row whose columns are the paths of
 * its nodes, nested keys joined with ".".
 */
public class ZWebFileConversion {

	private static final Logger LOGGER = Logger.getLogger(ZWebFileConversion.class.getName());
	/**
	 * Nodes are added on every generateCSV call and are never cleared here.
	 */
	public ArrayList<JSONNode> jsonNodesListForPagination = new ArrayList<>();

	/**
	 * Reads the whole file into memory.
	 */
	public static JSONObject getJSONObjFromXMLFile(File file) throws IOException {
		return XML.toJSONObject(FileUtils.readFileToString(file, StandardCharsets.UTF_8));
	}

	public static void calculateElapsedTimeForParsing(long startTime, String fileType) {
		LOGGER.log(Level.INFO, "{0} parsing took {1} ms", new Object[] { fileType, System.currentTimeMillis() - startTime });
	}

	/**
	 * Returns the paths of the columns written, and fills jsonNodesListForPagination with the scalar
	 * nodes outside the records.
	 */
	public List<String> generateCSV(File inputFile, File outputFile, Boolean retainColNames, List<String> allowedNodes, Map nodeDispNameMap, JSONObject jsonObj, long allowedSize, Boolean isXML, int maxColumnCount, Long maxAllowedLines) throws Exception {
		// When jsonObj is given, inputFile is not read.
		Object document = jsonObj != null ? jsonObj : new JSONTokener(FileUtils.readFileToString(inputFile, StandardCharsets.UTF_8)).nextValue();
		JSONArray records = document instanceof JSONArray ? (JSONArray) document : findRecords((JSONObject) document, null);
		List<Map<String, String>> rows = new ArrayList<>();
		// A document with no array of objects becomes a single row.
		if (records == null) {
			rows.add(flatten(document));
		} else {
			for (Object record : records) {
				rows.add(flatten(record));
			}
			// Arrays, the records among them, are not scalar nodes and are passed over.
			walk("", document, (path, value) -> {
				if (!(value instanceof JSONArray)) {
					this.jsonNodesListForPagination.add(new JSONNode(path, value));
				}
			});
		}
		// With no allowedNodes, the columns are every path in any row, sorted. For example, rows
		// {a, b.c} and {a, d} give a, b.c, d.
		List<String> columns = new ArrayList<>(allowedNodes);
		if (columns.isEmpty()) {
			TreeSet<String> paths = new TreeSet<>();
			for (Map<String, String> row : rows) {
				paths.addAll(row.keySet());
			}
			columns.addAll(paths);
		}
		// Both limits are checked before anything is written. The row count does not include the
		// header row.
		if (columns.size() > maxColumnCount) {
			throw new ZWebConnectorException(ZWebConnectorError.NUMBER_OF_FIELDS_EXCEEDS_SIZE);
		}
		if (rows.size() > maxAllowedLines) {
			throw new ZWebConnectorException(ZWebConnectorError.FILE_EXCEEDS_IMPORT_LINES);
		}
		try (CSVPrinter printer = new CSVPrinter(Files.newBufferedWriter(outputFile.toPath(), StandardCharsets.UTF_8), CSVFormat.DEFAULT)) {
			if (retainColNames) {
				List<Object> names = new ArrayList<>();
				for (String column : columns) {
					// Display names replace paths only in the header; cells are still looked up by
					// path.
					names.add(nodeDispNameMap != null && nodeDispNameMap.containsKey(column) ? nodeDispNameMap.get(column) : column);
				}
				printer.printRecord(names);
			}
			for (Map<String, String> row : rows) {
				List<String> cells = new ArrayList<>();
				for (String column : columns) {
					// A row without this path gets an empty cell.
					cells.add(row.getOrDefault(column, ""));
				}
				printer.printRecord(cells);
				// Flushing makes length() include this row. When the check fails, the file already
				// holds the row that crossed allowedSize.
				printer.flush();
				if (outputFile.length() > allowedSize) {
					// The size is in whole MB by integer division, as in
					// ZImportCountingInputStream.
					throw new ZWebConnectorException(ZWebConnectorError.JSON_FILE_SIZE_EXCEEDS, new Object[] { allowedSize / (1024 * 1024) }, null, new Object[] { null });
				}
			}
		}
		return columns;
	}

	/**
	 * The largest array of objects under object, searched in the sorted order of the keys, so a tie
	 * goes to the first. An empty array counts.
	 */
	private static JSONArray findRecords(JSONObject object, JSONArray largest) {
		// Sorted keys make the choice independent of JSONObject's key order. The strict > keeps
		// the first of equal arrays. Arrays nested inside arrays are not searched.
		for (String key : new TreeSet<>(object.keySet())) {
			Object value = object.get(key);
			if (value instanceof JSONObject) {
				largest = findRecords((JSONObject) value, largest);
			} else if (value instanceof JSONArray && isArrayOfObjects((JSONArray) value) && (largest == null || ((JSONArray) value).length() > largest.length())) {
				largest = (JSONArray) value;
			}
		}
		return largest;
	}

	/**
	 * An empty array passes, since it has no element that is not an object.
	 */
	private static boolean isArrayOfObjects(JSONArray array) {
		for (Object element : array) {
			if (!(element instanceof JSONObject)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Hands each node that is not an object to leaf with its path: a nested object's keys join
	 * their parent's path with ".".
	 */
	private static void walk(String path, Object value, BiConsumer<String, Object> leaf) {
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			// An empty object hands nothing to leaf. Arrays reach leaf whole.
			for (String key : object.keySet()) {
				walk(path.isEmpty() ? key : path + "." + key, object.get(key), leaf);
			}
		} else {
			leaf.accept(path, value);
		}
	}

	/**
	 * An array is one cell, its JSON text; null is an empty cell.
	 */
	private static Map<String, String> flatten(Object record) {
		Map<String, String> row = new LinkedHashMap<>();
		// If a key containing "." and a nested key give the same path, the later one overwrites
		// the earlier.
		walk("", record, (path, value) -> row.put(path, JSONObject.NULL.equals(value) ? "" : value.toString()));
		return row;
	}
}
