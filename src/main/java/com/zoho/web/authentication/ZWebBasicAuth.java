package com.zoho.web.authentication;

import com.zoho.web.constants.ZWebConstants;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.apache.commons.codec.binary.Base64;

/**
 * Basic authentication. The credentials are sent only once the server has asked for them with a
 * challenge, which the connection records through setWWWAuthenticate.
 */
public class ZWebBasicAuth extends ZWebAuthentication {

	private final String userName;
	private final String password;
	private String wwwAuthenticate;

	public ZWebBasicAuth(String url, String urlMethod, String userName, String password) {
		super(ZWebConstants.BASIC, url, urlMethod);
		this.userName = userName;
		this.password = password;
	}

	/**
	 * Only whether a challenge was recorded matters; its text is not read.
	 */
	public void setWWWAuthenticate(String challenge) {
		this.wwwAuthenticate = challenge;
	}

	@Override
	public void setAuthInfo(HashMap<String, String> headers, StringBuilder queryParams) throws Exception {
		// Until the challenge arrives the request goes without credentials. For user and pass the
		// header is "Basic dXNlcjpwYXNz".
		if (this.wwwAuthenticate != null) {
			headers.put("Authorization", "Basic " + Base64.encodeBase64String((this.userName + ":" + this.password).getBytes(StandardCharsets.UTF_8)));
		}
	}
}
