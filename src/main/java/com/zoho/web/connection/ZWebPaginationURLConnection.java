/*
 * Builds each request from the configured parameters and authentication. For a paginated download,
 * downloadPage loops: each page is fetched through the counting stream into a temporary file,
 * converted to CSV when it is JSON or XML, and its rows are copied into one result CSV, optionally
 * reordered to the selected columns. The loop ends after the configured number of requests, when a
 * page yields no rows, or, for link pagination, when no next link is found. Without
 * paginationDetails it makes a single request to the given URL.
 */
package com.zoho.web.connection;

import com.zoho.web.authentication.ZWebAuthentication;
import com.zoho.web.constants.ZWebConstants;
import com.zoho.web.fileconversion.JSONNode;
import com.zoho.web.fileconversion.ZWebFileConversionMain;
import com.zoho.web.parameter.ZWebPayload;
import com.zoho.web.parameter.ZWebURLParameter;
import com.zoho.web.webimport.ZWebFileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.json.XML;

/**
 * Opens the requests of a download. With paginationDetails it follows a paginated API by page
 * number, offset and limit, or next-page link, and downloadPage gathers every page into one CSV.
 */
public class ZWebPaginationURLConnection extends ZWebURLConnection {

	private static final Logger LOGGER = Logger.getLogger(ZWebPaginationURLConnection.class.getName());
	private int fileType;
	private String nextPagePath;
	private JSONObject paginationDetails;

	public ZWebPaginationURLConnection(Boolean useWrapper, ZWebURLParameter[] parameters, int timeOut, ZWebAuthentication authDetails, long importTotalTime, Long lastSyncedTime, int fileType, JSONObject paginationDetails) {
		super(useWrapper, parameters, timeOut, authDetails, importTotalTime, lastSyncedTime);
		this.fileType = fileType;
		this.paginationDetails = paginationDetails;
		// nextPagePath is taken from paginationDetails only here. The second constructor sets it
		// directly for callers that only need getNextPageLink.
		this.nextPagePath = paginationDetails != null ? paginationDetails.optString(ZWebConstants.PAGINATION_NEXT_PAGE_PATH, null) : null;
	}

	public ZWebPaginationURLConnection(int fileType, String nextPagePath) {
		super();
		this.fileType = fileType;
		this.nextPagePath = nextPagePath;
	}

	private static String appendQuery(String url, String query) {
		if (query.endsWith("&")) {
			query = query.substring(0, query.length() - 1);
		}
		return query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
	}

	private static String queryParam(String name, Object value) throws Exception {
		// Both the name and the value are URL-encoded, and the trailing '&' lets several pieces be
		// concatenated before appendQuery.
		return URLEncoder.encode(name, ZWebConstants.CON_CHAR_SET) + "=" + URLEncoder.encode(String.valueOf(value), ZWebConstants.CON_CHAR_SET) + "&";
	}

	@Override
	public URLConnection getURLConnection(String url, int method, Long maxFileSize, ZWebPayload payload) throws Exception {
		// New maps are built for each call, so headers and query values added by authentication
		// for one request do not carry into the next.
		HashMap<String, String> headers = new HashMap<>();
		StringBuilder queryParams = new StringBuilder();
		if (this.parameters != null) {
			for (ZWebURLParameter parameter : this.parameters) {
				String value = parameter.getValue(this.lastSyncedTime);
				// A null value, such as a last-synced parameter before any sync, leaves the
				// parameter out of the request entirely.
				if (value == null) {
					continue;
				}
				if (parameter.getType() == ZWebConstants.HEADER) {
					headers.put(parameter.getName(), value);
				} else {
					queryParams.append(queryParam(parameter.getName(), value));
				}
			}
		}
		if (this.authDetails != null) {
			// Runs after the parameters so authentication can add its own header or query value to
			// the same request.
			this.authDetails.setAuthInfo(headers, queryParams);
		}
		URLConnection conn = new URL(appendQuery(url, queryParams.toString())).openConnection();
		setURLConnectionTimeout(conn);
		for (Map.Entry<String, String> header : headers.entrySet()) {
			conn.setRequestProperty(header.getKey(), header.getValue());
		}
		if (conn instanceof HttpURLConnection) {
			((HttpURLConnection) conn).setRequestMethod(method == ZWebConstants.POST_METHOD ? ZWebConstants.URL_METHOD_POST : ZWebConstants.URL_METHOD_GET);
		}
		if (payload != null) {
			// The content type is set before getOutputStream because HttpURLConnection rejects
			// request properties once it has connected.
			conn.setRequestProperty(ZWebConstants.CONTENTTYPE_STRING, ZWebConstants.CONTENT_TYPE_MAP[payload.getType()]);
			conn.setDoOutput(true);
			try (OutputStream os = conn.getOutputStream()) {
				os.write(payload.getValue().getBytes(StandardCharsets.UTF_8));
			}
		}
		return conn;
	}

	/**
	 * The text at nextPagePath in the page, its keys split at ".", or null when the path leads
	 * nowhere, to no text, or the page is a CSV.
	 */
	public String getNextPageLink(StringBuilder page) {
		if (this.fileType == ZWebConstants.CSV) {
			return null;
		}
		// XML is first turned into a JSONObject so one key walk serves both formats.
		Object node = this.fileType == ZWebConstants.XML ? XML.toJSONObject(page.toString()) : new JSONTokener(page.toString()).nextValue();
		for (String key : this.nextPagePath.split("\\.")) {
			node = node instanceof JSONObject ? ((JSONObject) node).opt(key) : null;
		}
		// A missing key gives null from opt, which JSONObject.NULL.equals also treats as null.
		// Example: path "links.next" on {"links":{"next":"p2"}} returns "p2", and a number comes
		// back as its text.
		return (JSONObject.NULL.equals(node) || node instanceof JSONObject || node instanceof JSONArray) ? null : node.toString();
	}

	@Override
	public File downloadPage(String accurl, int method, Long maxFileSize, ZWebPayload payload, ZWebFileConversionMain fileConversion, JSONArray headers, JSONArray selectedHeaders, boolean hasHeaders) throws Exception {
		// Type -1 with one request amounts to a plain single download of accurl.
		int type = this.paginationDetails != null ? this.paginationDetails.getInt(ZWebConstants.PAGINATION_TYPE) : -1;
		int numberOfRequests = this.paginationDetails != null ? this.paginationDetails.getInt(ZWebConstants.PAGINATION_NO_OF_REQUEST) : 1;
		List<Object> columns = null;
		int[] columnIndexes = null;
		if (headers != null && !headers.isEmpty()) {
			List<Object> headerList = headers.toList();
			columns = selectedHeaders != null && !selectedHeaders.isEmpty() ? selectedHeaders.toList() : headerList;
			columnIndexes = new int[columns.size()];
			for (int i = 0; i < columnIndexes.length; i++) {
				// Records the position of each wanted column in the full header list. A name
				// missing from that list gets -1 and later an empty cell.
				columnIndexes[i] = headerList.indexOf(columns.get(i));
			}
		}
		new File(ZWebConstants.FILE_PATH).mkdirs();
		// The merged file is the only one returned. Each page's files are deleted once their rows
		// have been copied.
		File resultFile = File.createTempFile("pages_", ZWebConstants.FILE_EXT_CSV, new File(ZWebConstants.FILE_PATH));
		try (CSVPrinter printer = new CSVPrinter(new OutputStreamWriter(new FileOutputStream(resultFile), StandardCharsets.UTF_8), CSVFormat.DEFAULT)) {
			if (columns != null) {
				printer.printRecord(columns);
			}
			String pageURL = accurl;
			// pageURL changes only under link pagination, so a null link ends the loop there.
			for (int request = 0; request < numberOfRequests && pageURL != null; request++) {
				String requestURL = pageURL;
				if (type == ZWebConstants.PAGE_NUMBER) {
					// Page and offset URLs are rebuilt from accurl on every request, not from the
					// previous URL. Page numbers start at 1, and with limit 100 the third request
					// sends offset=200&limit=100.
					requestURL = appendQuery(accurl, queryParam(this.paginationDetails.getString(ZWebConstants.PAGINATION_PAGE_PARAM), request + 1));
				} else if (type == ZWebConstants.OFFSET_LIMIT) {
					int limit = this.paginationDetails.getInt(ZWebConstants.PAGINATION_LIMIT);
					requestURL = appendQuery(accurl, queryParam(this.paginationDetails.getString(ZWebConstants.PAGINATION_OFFSET_PARAM), request * limit)
							+ queryParam(this.paginationDetails.getString(ZWebConstants.PAGINATION_LIMIT_PARAM), limit));
				}
				// The timestamp plus the request index keeps the page file prefixes of one call
				// distinct.
				String pagePrefix = "page_" + System.currentTimeMillis() + "_" + request;
				File pageFile = ZWebFileUtil.createTempFile(pagePrefix, ZWebConstants.FILE_EXT[this.fileType], ZWebConstants.FILE_PATH);
				ZWebFileUtil.writeInputStream(checkAndGetCountingStream(getInputStream(requestURL, method, maxFileSize, payload)), pageFile, ZWebConstants.FILE_TYPE[this.fileType], 0);
				if (type == ZWebConstants.NEXT_PAGE_LINK) {
					// The next link is read from the raw page before conversion, then resolved by
					// getRedirectURL against the URL just requested.
					pageURL = getRedirectURL(getNextPageLink(new StringBuilder(FileUtils.readFileToString(pageFile, StandardCharsets.UTF_8))), requestURL);
				}
				File csvFile = pageFile;
				if (this.fileType == ZWebConstants.JSON) {
					csvFile = fileConversion.convertJSONToCSV(ZWebConstants.FILE_PATH, pageFile.getName(), false, null, pagePrefix);
				} else if (this.fileType == ZWebConstants.XML) {
					csvFile = fileConversion.convertXMLToCSV(ZWebConstants.FILE_PATH, pageFile.getName(), null, false, pagePrefix);
				}
				// Only the first page's node paths are added to jsonNodeList.
				if (request == 0 && this.fileType != ZWebConstants.CSV) {
					for (JSONNode node : fileConversion.getJsonNodesForPagination()) {
						this.jsonNodeList.add(node.getPath());
					}
				}
				int rows = 0;
				try (CSVParser parser = CSVParser.parse(csvFile, StandardCharsets.UTF_8, CSVFormat.DEFAULT)) {
					for (CSVRecord record : parser) {
						// With hasHeaders, each CSV page's own header line is dropped, so the only
						// header row in the result is the one printed from columns.
						if (this.fileType == ZWebConstants.CSV && hasHeaders && record.getRecordNumber() == 1) {
							continue;
						}
						List<String> row = record.toList();
						if (columnIndexes != null) {
							row = new ArrayList<>();
							for (int index : columnIndexes) {
								// An index past the end of a short record gives an empty cell, so
								// every row stays as wide as columns.
								row.add(index >= 0 && index < record.size() ? record.get(index) : "");
							}
						}
						printer.printRecord(row);
						rows++;
					}
				}
				pageFile.delete();
				csvFile.delete();
				LOGGER.log(Level.INFO, "Page {0} gave {1} rows", new Object[] { request + 1, rows });
				// An empty page is taken as the end of the data, even if more requests were
				// allowed.
				if (rows == 0) {
					break;
				}
			}
		}
		return resultFile;
	}
}
