/*
 * Fetches a web resource through a connection that subclasses build, then handles OAuth2 token
 * refresh, a single redirect and Basic or Digest 401 challenges before returning the response
 * stream, gunzipped when the server says GZIP. getInputStream is the entry point: each time it
 * needs a connection it calls the abstract getURLConnection and applies the timeout. Once the
 * response is accepted it records the Content-Length and the allowed size, which
 * checkAndGetCountingStream later needs in order to wrap the stream. Tokens from a refresh are
 * copied into private fields for callers to read through the getters, so those getters only change
 * after getInputStream has run.
 */
package com.zoho.web.connection;

import com.zoho.web.authentication.ZWebAuthentication;
import com.zoho.web.authentication.ZWebBasicAuth;
import com.zoho.web.authentication.ZWebDigestAuth;
import com.zoho.web.authentication.ZWebOAuth2Auth;
import com.zoho.web.constants.ZWebConstants;
import com.zoho.web.error.ZWebConnectorError;
import com.zoho.web.error.ZWebConnectorException;
import com.zoho.web.fileconversion.ZWebFileConversionMain;
import com.zoho.web.parameter.ZWebPayload;
import com.zoho.web.parameter.ZWebURLParameter;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;

public abstract class ZWebURLConnection {

	private static final Logger LOGGER = Logger.getLogger(ZWebURLConnection.class.getName());
	protected Boolean useWrapper;
	protected ZWebURLParameter[] parameters;
	protected ZWebAuthentication authDetails;
	protected int timeOut;
	protected String contentType;
	protected long totalDataSize;
	protected long allowedDataSize;
	protected long importTotalTime;
	protected Long lastSyncedTime;
	protected ArrayList<String> jsonNodeList;

	private String accessToken;
	private String refreshToken;
	private Long expiryTime;
	private boolean isRefreshTokenExpired;

	public ZWebURLConnection(Boolean useWrapper, ZWebURLParameter[] parameters, int timeOut, ZWebAuthentication authDetails, long importTotalTime,Long lastSyncedTime) {
		this.useWrapper = useWrapper;
		this.parameters = parameters;
		this.authDetails = authDetails;
		this.timeOut = timeOut;
		// The value -1 marks a size as unknown, and checkAndGetCountingStream only wraps a stream
		// when both sizes are non-negative.
		this.totalDataSize = -1;
		this.allowedDataSize = -1;
		this.importTotalTime = importTotalTime;
		// The token fields stay empty or zero until getInputStream performs a successful OAuth2
		// refresh.
		this.accessToken = "";
		this.refreshToken = "";
		this.expiryTime = 0L;
		this.lastSyncedTime = lastSyncedTime;
		this.isRefreshTokenExpired = false;
		this.jsonNodeList = new ArrayList<String>();
	}

	/**
	 * This constructor leaves every field at its Java default, including useWrapper and
	 * jsonNodeList as null.
	 */
	public ZWebURLConnection() {
	}

	public static String getRedirectURL(String header, String url) throws Exception {
		if (header != null) {
			if (!header.startsWith("http://") && !header.startsWith("https://")) {
				URI baseUri = new URI(url);
				URI newUri = baseUri.resolve(header);
				header = newUri.toString();
			}
		}
		return header;
	}
	
	public ArrayList<String> getJsonNodeList(){
		return this.jsonNodeList;
	}
	
	public String getAccessToken() {
		return this.accessToken;
	}
	
	public String getRefreshToken() {
		return this.refreshToken;
	}
	
	public Long getExpiryTime() {
		return this.expiryTime;
	}
	
	public boolean isRefreshTokenExpired() {
		return this.isRefreshTokenExpired;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	
	/**
	 * Tries the request, reconnects to the original URL after a token refresh or an auth
	 * challenge, and follows at most one redirect, throwing a ZWebConnectorException for any
	 * status it cannot turn into 200.
	 */
	public InputStream getInputStream(String url, int method, Long maxFileSize, ZWebPayload payload) throws Exception {
		String actualURL = url;
		URLConnection conn = getURLConnection(url,method, maxFileSize, payload);
		setURLConnectionTimeout(conn);
		if (conn instanceof HttpURLConnection) {
			//Refresh Token
			if(this.authDetails != null && this.authDetails.authType == ZWebConstants.OAUTH2) {
				Date expTime = new Date(((ZWebOAuth2Auth)this.authDetails).getExpiryTime());
				Date curTime = new Date(System.currentTimeMillis());
				if(((ZWebOAuth2Auth)this.authDetails).getExpiryTime()!=0){
					if(curTime.after(expTime)){
						LOGGER.log(Level.INFO, "Access Token Expired :: {0}");
						if(!((ZWebOAuth2Auth) this.authDetails).getRefreshTokenURL().isEmpty() && !((ZWebOAuth2Auth) this.authDetails).getRefreshToken().isEmpty()) {
							((ZWebOAuth2Auth)this.authDetails).refreshToken();
							url = actualURL;
							conn = getURLConnection(url,method, maxFileSize, payload);
							setURLConnectionTimeout(conn);
							LOGGER.log(Level.INFO, "Access Token Refreshed :: {0}");
							// The flag is set after a refresh succeeds, so callers can tell the
							// stored tokens have changed.
							this.isRefreshTokenExpired = true;
							this.accessToken = ((ZWebOAuth2Auth)this.authDetails).getAccessToken();
							this.refreshToken = ((ZWebOAuth2Auth)this.authDetails).getRefreshToken();
							this.expiryTime = ((ZWebOAuth2Auth)this.authDetails).getExpiryTime();
						}
						else
						{
							LOGGER.log(Level.INFO, "No refresh token or/and refresh token url found :: {0}");
						}
					}
				}
			}
			// Without the wrapper, automatic redirects are turned off so that 301 and 302 reach
			// the branch below.
			if (!this.useWrapper) {
				((HttpURLConnection) conn).setInstanceFollowRedirects(false);
			}
			int responseCode = ((HttpURLConnection) conn).getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				// Only one hop is followed, and the second connection also refuses automatic
				// redirects, so a chained redirect ends in NON_200_STATUS_CODE_ERROR.
				if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
					url = getRedirectURL(conn.getHeaderField("Location"), url);
					conn = getURLConnection(url, method, maxFileSize, payload);
					((HttpURLConnection) conn).setInstanceFollowRedirects(false);
					setURLConnectionTimeout(conn);
					responseCode = ((HttpURLConnection) conn).getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_OK) {
					} else {
						throw new ZWebConnectorException(ZWebConnectorError.NON_200_STATUS_CODE_ERROR, new Object[] { responseCode }, null, url);
					}
				} else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
					String wwwAuth = conn.getHeaderField("WWW-Authenticate");
					// A 401 that carries no challenge header cannot be retried.
					if (wwwAuth == null) {
						throw new ZWebConnectorException(ZWebConnectorError.NON_200_STATUS_CODE_ERROR, new Object[] { responseCode }, null, url);
					}
					// The challenge is stored on the matching auth object before the retry
					// connection is built.
					if (this.authDetails != null && this.authDetails.authType == ZWebConstants.BASIC) {
						((ZWebBasicAuth) this.authDetails).setWWWAuthenticate(wwwAuth);
					}
					if (this.authDetails != null && this.authDetails.authType == ZWebConstants.DIGEST) {
						((ZWebDigestAuth) this.authDetails).setWWWAuthenticate(wwwAuth);
					}
					// The request is retried once against the original URL, and a second 401
					// becomes INVALID_CREDENTIAL when Basic auth is configured, or
					// UNAUTHORIZED_ACCESS otherwise.
					if (wwwAuth.startsWith("Basic") || wwwAuth.startsWith("BASIC")) {
						url = actualURL;
						conn = getURLConnection(url, method, maxFileSize, payload);
						setURLConnectionTimeout(conn);
						responseCode = ((HttpURLConnection) conn).getResponseCode();
						if (responseCode == HttpURLConnection.HTTP_OK) {
						} else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
							if (this.authDetails != null && this.authDetails.authType == ZWebConstants.BASIC) {
								throw new ZWebConnectorException(ZWebConnectorError.INVALID_CREDENTIAL, new Object[] { responseCode }, null, url);
							} else {
								throw new ZWebConnectorException(ZWebConnectorError.UNAUTHORIZED_ACCESS, new Object[] { responseCode }, null, url);
							}
						} else {
							throw new ZWebConnectorException(ZWebConnectorError.NON_200_STATUS_CODE_ERROR, new Object[] { responseCode }, null, url);
						}
					} else if (wwwAuth.startsWith("Digest") || wwwAuth.startsWith("DIGEST")) {
						url = actualURL;
						conn = getURLConnection(url, method, maxFileSize, payload);
						setURLConnectionTimeout(conn);
						responseCode = ((HttpURLConnection) conn).getResponseCode();
						if (responseCode == HttpURLConnection.HTTP_OK) {
						} else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
							if (this.authDetails != null && this.authDetails.authType == ZWebConstants.DIGEST) {
								throw new ZWebConnectorException(ZWebConnectorError.INVALID_CREDENTIAL_DIGEST, new Object[] { responseCode }, null, url);
							} else {
								throw new ZWebConnectorException(ZWebConnectorError.UNAUTHORIZED_ACCESS_DIGEST, new Object[] { responseCode }, null, url);
							}
						} else {
							throw new ZWebConnectorException(ZWebConnectorError.NON_200_STATUS_CODE_ERROR, new Object[] { responseCode }, null, url);
						}
					} else {
						throw new ZWebConnectorException(ZWebConnectorError.NON_200_STATUS_CODE_ERROR, new Object[] { responseCode }, null, url);
					}
				} else {
					throw new ZWebConnectorException(ZWebConnectorError.NON_200_STATUS_CODE_ERROR, new Object[] { responseCode }, null, url);
				}
			}
		}
		// The size check also runs for connections that are not HTTP, which skip every status
		// handling step above.
		checkAndThrowContentSizeException(conn, maxFileSize);
		setContentType(conn.getContentType());
		String contentEncoding = conn.getContentEncoding();
		if (contentEncoding != null) {
			// Only gzip is unwrapped here; any other encoding is returned as raw bytes.
			if (contentEncoding.equalsIgnoreCase("GZIP")) {
				return new GZIPInputStream(conn.getInputStream());
			}
		}		
		return conn.getInputStream();
	}

	/**
	 * Wraps the stream only when the time budget is positive and both sizes are known; any failure
	 * while wrapping is logged and the original stream is returned.
	 */
	public InputStream checkAndGetCountingStream(InputStream is) {
		try {
			if (this.importTotalTime > 0 && this.totalDataSize > -1 && this.allowedDataSize > -1) {
				LOGGER.log(Level.INFO, "Getting counting stream, Allowed Time For Import: {0}", this.importTotalTime);
				return new ZImportCountingInputStream(is, this.totalDataSize, this.allowedDataSize, this.importTotalTime);
			} else {
				LOGGER.log(Level.INFO, "Not using counting stream for web import");
				LOGGER.log(Level.INFO, "Counting stream used only web import. Skipping it");
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, e.getLocalizedMessage(), e);
		}
		return is;
	}
	
	public abstract URLConnection getURLConnection(String url, int method, Long maxFileSize, ZWebPayload payload) throws Exception;
	
	public abstract File downloadPage(String accurl, int method, Long maxFileSize, ZWebPayload payload,ZWebFileConversionMain fileConversion,JSONArray headers, JSONArray selectedHeaders, boolean hasHeaders) throws Exception;

	/**
	 * Finds Content-Length without regard to case. For example, a maxFileSize of 10485760 and a
	 * length of 20000000 throw an error reporting 10 MB. When the header is absent, the fields
	 * keep their earlier values.
	 */
	private void checkAndThrowContentSizeException(URLConnection conn, Long maxFileSize) throws Exception {
		try {
			Map<String, List<String>> headers = conn.getHeaderFields();
			List<String> values = headers.entrySet().stream().filter(header -> "Content-Length".equalsIgnoreCase(header.getKey())).map(Map.Entry::getValue).findFirst().orElse(null);
			if (values != null && !values.isEmpty()) {
				String sLength = values.get(0);
				if (sLength != null) {
					long size = Long.parseLong(sLength);
					if (size > maxFileSize) {
						// The integer division truncates, so 5000000 bytes is reported as 4 MB.
						long sizeMB = maxFileSize / (1024 * 1024);
						throw new ZWebConnectorException(ZWebConnectorError.FILE_EXCEEDS_SIZE_WEB, new Object[] { sizeMB }, null, new Object[] { null });
					}
					LOGGER.log(Level.INFO, "TotalDataSize: {0}", size);
					LOGGER.log(Level.INFO, "AllowedDataSize: {0}", maxFileSize);
					this.totalDataSize = size;
					this.allowedDataSize = maxFileSize;
				} else {
					this.totalDataSize = -1;
					this.allowedDataSize = -1;
				}
			}
		} catch (Exception ze) {
			throw ze;
		}
	}

	/**
	 * The same value serves as both the connect and the read timeout, in milliseconds.
	 */
	protected void setURLConnectionTimeout(URLConnection conn) {
		conn.setReadTimeout(timeOut);
		conn.setConnectTimeout(timeOut);
	}
}
