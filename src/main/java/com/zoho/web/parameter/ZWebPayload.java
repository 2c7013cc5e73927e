package com.zoho.web.parameter;

/**
 * The body of a POST request. type indexes ZWebConstants.PAYLOAD_TYPE_MAP and CONTENT_TYPE_MAP
 * (0 JSON, 1 XML, 2 TEXT).
 */
public class ZWebPayload {

	private final int type;
	private final String value;

	/**
	 * type must be 0, 1 or 2, or the CONTENT_TYPE_MAP lookup in the connection fails.
	 */
	public ZWebPayload(int type, String value) {
		this.type = type;
		this.value = value;
	}

	public int getType() {
		return this.type;
	}

	public String getValue() {
		return this.value;
	}
}
