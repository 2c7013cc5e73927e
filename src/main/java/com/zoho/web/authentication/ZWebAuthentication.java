package com.zoho.web.authentication;

import java.util.HashMap;

/**
 * The authentication of a connection. The connection calls setAuthInfo on every request it opens,
 * and sends what it puts in the headers and the query string.
 */
public abstract class ZWebAuthentication {

	public int authType;
	protected String url;
	protected String urlMethod;

	public ZWebAuthentication(int authType, String url, String urlMethod) {
		this.authType = authType;
		this.url = url;
		this.urlMethod = urlMethod;
	}

	/**
	 * Adds this scheme's credentials to headers or queryParams. It may add nothing, as Basic and
	 * Digest do before a challenge.
	 */
	public abstract void setAuthInfo(HashMap<String, String> headers, StringBuilder queryParams) throws Exception;
}
