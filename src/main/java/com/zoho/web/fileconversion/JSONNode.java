package com.zoho.web.fileconversion;

/**
 * A scalar node of a JSON or XML document: its path from the document's root, keys joined with
 * ".", and its value.
 */
public class JSONNode {

	private final String path;
	private final Object value;

	/**
	 * value is what the parser gave, JSONObject.NULL for a JSON null.
	 */
	public JSONNode(String path, Object value) {
		this.path = path;
		this.value = value;
	}

	public String getPath() {
		return this.path;
	}

	public Object getValue() {
		return this.value;
	}
}
