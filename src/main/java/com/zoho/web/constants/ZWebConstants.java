/*
 * Shared constants used across the connector: lookup tables for file extensions, file types,
 * payload types and content types; integer codes for file formats, auth types, pagination modes,
 * HTTP methods, parameter fields and dynamic date kinds; and string keys for payload and
 * pagination settings. The paired arrays are meant to be read by the same index.
 */
package com.zoho.web.constants;

public interface ZWebConstants {

	/**
	 * FILE_EXT and FILE_TYPE line up by index with CSV=0, JSON=1 and XML=2.
	 */
	public static final String[] FILE_EXT = { ".csv", ".json", ".xml" };
	public static final String[] FILE_TYPE = { "CSV", "JSON", "XML" };
	public static final String FILE_EXT_CSV = ".csv";
	public static final String FILE_EXT_JSON = ".json";
	public static final String FILE_EXT_XML= ".xml";
	public static final String FILE_TYPE_CSV = "CSV";
	public static final String FILE_TYPE_JSON = "JSON";
	public static final String FILE_TYPE_XML= "XML";
	public static final String FILE_PATH = "./files/";
	public static final int CSV = 0;
	public static final int JSON = 1;
	public static final int XML = 2;
	/**
	 * getInputStream compares authType against BASIC, OAUTH2 and DIGEST to choose its refresh and
	 * challenge handling.
	 */
	public static final int BASIC = 1;
	public static final int OAUTH1 = 2;
	public static final int OAUTH2 = 3;
	public static final int DIGEST = 4;
	public static final int HAWK = 5;
	public static final int AWSSIGNATURE = 6;
	public static final String CON_CHAR_SET = "UTF-8";
	public static final String PAYLOAD_TYPE = "TYPE";
	public static final String PAYLOAD_VALUE = "VALUE";
	/**
	 * The two maps align by index; for example, index 1 pairs "XML" with "application/xml".
	 */
	public static final String[] PAYLOAD_TYPE_MAP = { "JSON", "XML", "TEXT" };
	public static final String[] CONTENT_TYPE_MAP = { "application/json", "application/xml", "text/plain" };
	public static final String CONTENTTYPE_STRING = "Content-Type";
	public static final String PAGINATION_TYPE = "TYPE";
	public static final int PAGE_NUMBER = 0;
	public static final int OFFSET_LIMIT = 1;
	public static final int NEXT_PAGE_LINK = 2;
	public static final String PAGINATION_NO_OF_REQUEST = "NUMBEROFREQUEST";
	public static final String PAGINATION_PAGE_PARAM = "PAGEPARAM";
	public static final String PAGINATION_OFFSET_PARAM = "OFFSETPARAM";
	public static final String PAGINATION_LIMIT_PARAM = "LIMITPARAM";
	public static final String PAGINATION_LIMIT = "LIMIT";
	public static final String PAGINATION_NEXT_PAGE_PATH = "NEXTPAGEPATH";
	public static final int CONN_TIMEOUT = 60000;
	public static final String URL_METHOD_POST = "POST";
	public static final String URL_METHOD_GET = "GET";
	/**
	 * GET_METHOD and POST_METHOD are integer codes, separate from the method name strings above
	 * them.
	 */
	public static final int GET_METHOD = 0;
	public static final int POST_METHOD = 1;
	public static final int PARAMNAME = 0;
	public static final int PARAMVAL = 1;
	public static final int PARAMTYPE = 2;
	public static final int URLMETHOD = 3;
	public static final int DYNAMICTYPE = 4;
	public static final int PARAMETER = 0;
	public static final int HEADER = 1;
	/**
	 * The current-date kinds run from 1 to 3 and the last-synced kinds from 4 to 6, while
	 * DYNAMIC_DATE_FORMAT holds three patterns indexed from 0 in date, time, then date-time order.
	 */
	public static final int CURRENT_DATE = 1;
	public static final int CURRENT_TIME = 2;
	public static final int CURRENT_DATET_TIME = 3;
	public static final int LAST_SYNCED_DATE = 4;
	public static final int LAST_SYNCED_TIME = 5;
	public static final int LAST_SYNCED_DATE_TIME = 6;
	public static final String[] DYNAMIC_DATE_FORMAT = { "yyyy-MM-dd", "HH:mm:ss", "yyyy-MM-dd HH:mm:ss" };
	
}
