/*
 * Builds a Digest Authorization header from the server's last challenge. setWWWAuthenticate parses
 * the challenge into a map, and setAuthInfo hashes the stored user name and password with that
 * challenge's realm and nonce. Until a challenge is recorded, setAuthInfo adds nothing, so the
 * first request goes out without credentials.
 */
package com.zoho.web.authentication;

import com.zoho.web.constants.ZWebConstants;

import java.net.URI;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Digest authentication (RFC 2617, MD5). The Authorization header is sent only once the server's
 * challenge has been recorded through setWWWAuthenticate.
 */
public class ZWebDigestAuth extends ZWebAuthentication {

	/**
	 * Matches name=value pairs. A quoted value, possibly empty, lands in group 2, and a bare value
	 * running up to a comma or whitespace lands in group 3. The leading scheme word has no '=' and
	 * is passed over.
	 */
	private static final Pattern CHALLENGE_PARAM = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");
	private static final SecureRandom RANDOM = new SecureRandom();
	private final String userName;
	private final String password;
	private HashMap<String, String> challenge;

	public ZWebDigestAuth(String url, String urlMethod, String userName, String password) {
		super(ZWebConstants.DIGEST, url, urlMethod);
		this.userName = userName;
		this.password = password;
	}

	public void setWWWAuthenticate(String wwwAuthenticate) {
		// Each challenge replaces the whole map, so a fresh nonce overrides the old one. Example:
		// Digest realm="test", qop="auth" gives {realm=test, qop=auth}, and names are lowercased
		// so Realm and realm match.
		this.challenge = new HashMap<>();
		Matcher matcher = CHALLENGE_PARAM.matcher(wwwAuthenticate);
		while (matcher.find()) {
			this.challenge.put(matcher.group(1).toLowerCase(), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
		}
	}

	@Override
	public void setAuthInfo(HashMap<String, String> headers, StringBuilder queryParams) throws Exception {
		if (this.challenge == null) {
			return;
		}
		String realm = this.challenge.get("realm");
		String nonce = this.challenge.get("nonce");
		String qop = this.challenge.get("qop");
		String opaque = this.challenge.get("opaque");
		URI uri = new URI(this.url);
		// The uri field and HA2 both use the raw path and query of this.url, with "/" for an empty
		// path. The server hashes the URI it received, so the two must agree.
		String digestURI = (uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath()) + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
		String ha1 = DigestUtils.md5Hex(this.userName + ":" + realm + ":" + this.password);
		String ha2 = DigestUtils.md5Hex(this.urlMethod + ":" + digestURI);
		StringBuilder header = new StringBuilder("Digest username=\"").append(this.userName).append("\", realm=\"").append(realm)
				.append("\", nonce=\"").append(nonce).append("\", uri=\"").append(digestURI).append("\"");
		// Any qop the server offers, even a list, is answered as qop=auth with a new 16-hex-digit
		// cnonce and a fixed count. Without qop, the nonce-only response form is used.
		if (qop != null) {
			byte[] cnonceBytes = new byte[8];
			RANDOM.nextBytes(cnonceBytes);
			String cnonce = Hex.encodeHexString(cnonceBytes);
			String nc = "00000001";
			header.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append("\", response=\"")
					.append(DigestUtils.md5Hex(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)).append("\"");
		} else {
			header.append(", response=\"").append(DigestUtils.md5Hex(ha1 + ":" + nonce + ":" + ha2)).append("\"");
		}
		if (opaque != null) {
			header.append(", opaque=\"").append(opaque).append("\"");
		}
		headers.put("Authorization", header.toString());
	}
}
