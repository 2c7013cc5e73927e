/*
 * Gets and renews OAuth 2 access tokens for an outbound web connector and attaches the current
 * token to each request. setAuthInfo, the entry point, fetches a fresh token for password and
 * client-credentials grants, or otherwise reuses the stored token and refreshes it through
 * refreshToken() only when it is empty. getAccessToken and the static refreshToken build a sorted
 * parameter map and POST it through httpClientExecutePost. convertToJSON parses the reply, and
 * getExpiryTime turns its lifetime into an absolute epoch-millisecond time. The static oauthDomain
 * list is set by every constructor and is shared by all instances; it decides whether a plain
 * expires_in value is read as seconds.
 */
package com.zoho.web.authentication;

import com.zoho.web.constants.ZWebConstants;
import com.zoho.web.error.ZWebConnectorError;
import com.zoho.web.error.ZWebConnectorException;

import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONException;
import org.json.JSONObject;

public class ZWebOAuth2Auth extends ZWebAuthentication {

    /**
     * HEADER is compared only with appendTokenIn, and the grant constants only with grantType, so
     * HEADER and AUTHORIZATION_CODE can share the value 0 without clashing.
     */
    private static final int HEADER = 0, AUTHORIZATION_CODE = 0, PASSWORD_CREDENTIAL = 2, CLIENT_CREDENTIAL = 3;
    /**
     * Maps grant codes to the grant_type form value; a code with no entry makes the grant_type
     * parameter null.
     */
    private static final HashMap<Integer, String> GRANT_TYPE = new HashMap<>();
    private static final int CLIENT_CREDENTIAL_BODY = 0;
    private static final Logger LOGGER = Logger.getLogger(ZWebOAuth2Auth.class.getName());
    /**
     * Static and overwritten by each new instance, so the hosts seen by every instance's expiry
     * parsing are those of the most recently built one.
     */
    public static String[] oauthDomain;

    static {
        GRANT_TYPE.put(AUTHORIZATION_CODE, "authorization_code");
        GRANT_TYPE.put(PASSWORD_CREDENTIAL, "password");
        GRANT_TYPE.put(CLIENT_CREDENTIAL, "client_credentials");

    }

    private final int grantType;
    private final String userName;
    private final String password;
    private final String clientID;
    private final String clientSecret;
    private final String scope;
    private final int clientCredentialsIn;
    private final String accessTokenURL;
    private final String tokenPrefix;
    private final int appendTokenIn;
    private final boolean extraParamInBody;

    /**
     * Mutable token state, replaced by refreshToken() and setAuthInfo; expiryTime holds absolute
     * epoch milliseconds, or 0 when the server gave no lifetime.
     */
    String refreshTokenURL;
    String accessToken;
    String refreshToken;
    Long expiryTime;

    /**
     * ZWebOAuth2Auth constructor for bearer access token
     *
     * @param appendTokenIn 0 - Header, otherwise query parameter
     * @param clientCredentialsIn - 0 means Send client id and client secret
     * into the body, else authorization header
     * @param extraParamInBody if true, query parameters of the token URLs are
     * moved into the request body
     */
    public ZWebOAuth2Auth(String url, String urlMethod, String clientID, String clientSecret, int grantType, String accessTokenURL, String refreshTokenURL,
            String scope, String tokenPrefix, int appendTokenIn, int clientCredentialsIn, String accessToken, String refreshToken, String userName, String password, Long expiryTime, Boolean extraParamInBody, String oauthDomain[]) {

        super(ZWebConstants.OAUTH2, url, urlMethod);
        this.clientID = clientID;
        this.clientSecret = clientSecret;
        this.grantType = grantType;
        this.userName = userName;
        this.password = password;
        this.accessTokenURL = accessTokenURL;
        this.refreshTokenURL = refreshTokenURL;
        this.scope = scope;
        this.tokenPrefix = tokenPrefix;
        this.appendTokenIn = appendTokenIn;
        this.clientCredentialsIn = clientCredentialsIn;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiryTime = expiryTime;
        this.extraParamInBody = extraParamInBody;
        ZWebOAuth2Auth.oauthDomain = oauthDomain;
    }

    /**
     * Method to get Access Token using the Client id, Client Secret and grant
     * type. The returned JSON holds access_token and, if given, refresh_token
     *
     * @param clientId : Client id of the Application
     * @param clientSecret : Client secret of the Application
     * @param accessTokenURL : Full URL of the grant token
     * @param scope Scope of application based on its use
     * @param username Username to be sent as one parameter
     * @param password Password to be sent as one parameter
     * @param grantType Grant type to be used for consuming access token
     * @param clientAuthType Client Authentication type(Whethere its Basic or
     * body)
     * @param extraParamInBody move query parameters of the URL into the body
     * @return JSon Object
     * @throws Exception
     */
    private static JSONObject getAccessToken(String clientId, String clientSecret,
            String accessTokenURL, String scope, String username, String password, int grantType, int clientAuthType, boolean extraParamInBody) throws Exception {

        JSONObject accessTokenJson = null;
        // A TreeMap keeps the body parameters sorted by name; a later put on the same key replaces
        // the earlier value.
        Map<Object, Object> requestParameters = new TreeMap<>(); //parameters to be sent in the request body
        requestParameters.put("grant_type", GRANT_TYPE.get(grantType));
        if (grantType == AUTHORIZATION_CODE) {
            requestParameters.put("code", null);
            requestParameters.put("redirect_uri", null);
        } else if (grantType == PASSWORD_CREDENTIAL) {
            requestParameters.put("username", username);
            requestParameters.put("password", password);
        }
        if (scope != null && !scope.isEmpty()) {
            requestParameters.put("scope", scope);
        }
        if(extraParamInBody)
        {
        	// Runs after grant_type and scope are stored, so a query parameter of the same name in
        	// the URL overrides them. client_id and client_secret are added later and always win.
        	accessTokenURL = getURLAndParam(accessTokenURL, requestParameters);
        }
        PostMethod requestMethod = null;
        String accessTokenResponse;
        try {
            requestMethod = new PostMethod(accessTokenURL);
            if (clientAuthType == CLIENT_CREDENTIAL_BODY) {
                requestParameters.put("client_id", clientId);
                requestParameters.put("client_secret", clientSecret);
            } else {
                // Basic client authentication encodes "clientId:clientSecret" with the platform
                // default charset; CLIENT_CREDENTIAL_BODY sends them as form fields instead.
                byte[] encodedBytes = Base64.encodeBase64((clientId + ":" + clientSecret).getBytes());
                String encodedString = new String(encodedBytes);
                String authorizationHeader = "Basic " + encodedString;
                requestMethod.addRequestHeader("Authorization", authorizationHeader);
            }
            accessTokenResponse = httpClientExecutePost(requestMethod, requestParameters); //Response From The Oauth Server URL
            // A null body leaves accessTokenJson null, which counts as an answer without
            // access_token.
            if (accessTokenResponse != null) {
                accessTokenJson = convertToJSON(accessTokenResponse);
            }
            // An "error" key is checked before "access_token", so a reply carrying both is still
            // rejected.
            if (accessTokenJson != null && (accessTokenJson.has("error"))) {
                LOGGER.log(Level.INFO, "Problem in getting Access Token :: {0}", accessTokenJson.toString());
                if ("invalid_code".equals(accessTokenJson.getString("error"))) {
                    throw new ZWebConnectorException(ZWebConnectorError.WEB_OAUTH_INVALID_CODE);
                } else {
                    throw new ZWebConnectorException(ZWebConnectorError.WEB_OAUTH_INVALID_CREDENTIALS);
                }
            } else if (accessTokenJson == null || !accessTokenJson.has("access_token")) {
                throw new ZWebConnectorException(ZWebConnectorError.WEB_OAUTH_INVALID_CODE);
            }
        } catch (UnknownHostException | IllegalArgumentException ex) {
            throw new ZWebConnectorException(ZWebConnectorError.WEB_OAUTH_INVALID_ACCESSTOKEN_URL);
        } catch (Exception e) {
            throw e;
        } finally {
            // The connection is released on every path, including the throws above.
            if (requestMethod != null) {
                requestMethod.releaseConnection();
            }
        }

        if (accessTokenJson != null) {
            // expires_in_sec is always read as seconds. A plain expires_in is read as seconds only
            // when the token URL's host is in oauthDomain; otherwise it is taken as milliseconds.
            // Either way expires_in is replaced by an absolute expiry time.
            if (accessTokenJson.has("expires_in_sec")) {  //check for expires in sec
                accessTokenJson.put("expires_in", getExpiryTime(accessTokenJson.get("expires_in_sec"), true));
            } else if (accessTokenJson.has("expires_in")) {
                // accessTokenURL has already lost its query string here if extraParamInBody was
                // set, but only its host is used.
                boolean inSec = canConsiderExpiryTimeInSeconds(oauthDomain, accessTokenURL);
                accessTokenJson.put("expires_in", getExpiryTime(accessTokenJson.get("expires_in"), inSec));
            } else {
                accessTokenJson.put("expires_in", 0L);
            }
        }
        return accessTokenJson;
    }

    /**
     * Example: "3600" in seconds at time T gives T + 3,600,000 - 5,000 = T + 3,595,000 ms. Null,
     * empty or "0" gives 0. A non-numeric value throws NumberFormatException.
     */
    private static Long getExpiryTime(Object expObj, boolean inSeconds) {
        long expiry = 0L;
        if (expObj != null && !expObj.toString().isEmpty() && !expObj.toString().equals("0")) {
            long duration = Long.parseLong(expObj.toString());
            expiry = System.currentTimeMillis() + ((inSeconds ? 1000L * duration : duration) - 5000L); //refresh before 5 seconds
        }
        return expiry;
    }

    /**
     * A reply starting with "{" is parsed as JSON. Anything else is read as form-encoded pairs
     * without URL-decoding: "access_token=abc&expires_in=3600" gives two string keys.
     */
    private static JSONObject convertToJSON(String accessTokenResponse) throws JSONException {
        JSONObject accessTokenJson = new JSONObject();

        if (!accessTokenResponse.startsWith("{")) { //not in json format                    
            String responseElements[] = accessTokenResponse.split("&");
            for (String responseElement : responseElements) {
                String currentElements[] = responseElement.split("=");
                // A pair without exactly one "=", such as a value that itself contains "=", or an
                // empty element, adds error "unknown_oauth_error", and the callers then reject the
                // whole reply.
                if (currentElements.length == 2) {
                    accessTokenJson.put(currentElements[0], currentElements[1]);
                } else {
                    accessTokenJson.put("error", "unknown_oauth_error");
                }
            }
        } else {
            accessTokenJson = new JSONObject(accessTokenResponse);
        }
        return accessTokenJson;
    }

    /**
     * Compares the URL's host exactly against each listed domain. A malformed URL or a null list
     * ends in the catch block and yields false, so the value is read as milliseconds.
     */
    private static boolean canConsiderExpiryTimeInSeconds(String value[], String url) {
        try {
            String domain = new URL(url).getHost();
            for (String s : value) {
                if (domain.equals(s)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred when deciding oauth2 domain based expiry time selection :: {0}", ex);
        }
        return false;
    }

    private static String httpClientExecutePost(PostMethod requestMethod, Map<Object, Object> requestParameters) throws Exception {
        // Asks the server for JSON, but convertToJSON still accepts a form-encoded reply.
        requestMethod.setRequestHeader("Accept", "application/json");
        requestMethod.setRequestHeader("User-Agent", "Sample Connector Client");
        if (requestParameters != null) {
            for (Map.Entry<Object, Object> entry : requestParameters.entrySet()) {
                // Keys and values are cast to String, so every map entry must hold a String or
                // null.
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                requestMethod.addParameter(key, value);
            }
        }
        try {
            // A new client is built per call with a 30-second connect timeout; only a connect
            // timeout is mapped to WEB_OAUTH_CONNECTION_TIMEOUT, and other I/O errors propagate.
            HttpClient httpclient = new HttpClient();
            httpclient.getHttpConnectionManager().getParams().setConnectionTimeout(30000);
            httpclient.executeMethod(requestMethod);
            // A non-200 status is only logged here. The body is still returned, so the callers'
            // "error" and "access_token" checks decide the outcome.
            checkStatus(requestMethod);
        } catch (ConnectTimeoutException ex) {
            throw new ZWebConnectorException(ZWebConnectorError.WEB_OAUTH_CONNECTION_TIMEOUT);
        }
        return requestMethod.getResponseBodyAsString();
    }

    private static void checkStatus(HttpMethod urlMeth) throws Exception {
        int status = urlMeth.getStatusCode();
        if (status != HttpStatus.SC_OK) {
	    // String.valueOf turns a null body into "null" for the log line.
	    String resp = String.valueOf(urlMeth.getResponseBodyAsString()).replace("%20", " ");
	    String messageToLog = "#Response#" + resp + "#Status#" + status;
            LOGGER.log(Level.INFO, "OAuth Error :: {0}", messageToLog);
        }
    }

    private static String getURLAndParam(String url, Map<Object, Object> requestParameters)
    {
        if(url.contains("?"))
        {
            String[] urlInfo = url.split("\\?");
            if(urlInfo.length == 2)
            {
                String[] params = urlInfo[1].split("&");
                for(String param : params)
                {
                    String[] keyValuePair = param.split("=");
                    if(keyValuePair.length == 2)
                        requestParameters.put(keyValuePair[0], keyValuePair[1]);
                }
            }
            return urlInfo[0];
        }
        return url;
    }
    
    /**
     * Static so it can be called without an instance; the instance refreshToken() wraps it and
     * stores the result.
     */
    public static JSONObject refreshToken(String clientId, String clientSecret, String scope, String refreshToken, String refreshTokenURL, int clientAuthType, boolean extraParamInBody) throws Exception {
        Map<Object, Object> requestParameters = new TreeMap<>(); //parameters to be sent in the request body
        if(extraParamInBody)
        {
        	// Done before the fixed parameters are added, so grant_type, refresh_token, scope and
        	// client fields override any query values of the same name. This is the reverse of the
        	// order in getAccessToken.
        	refreshTokenURL = getURLAndParam(refreshTokenURL, requestParameters);
        }
        
        PostMethod requestMethod = new PostMethod(refreshTokenURL);
        JSONObject accessTokenJson;

        requestParameters.put("grant_type", "refresh_token");
        requestParameters.put("refresh_token", refreshToken);
        requestParameters.put("oauth_signature_method", "HMAC-SHA1");

        if (scope != null && !scope.isEmpty()) {
            requestParameters.put("scope", scope);
        }
        try {
            if (clientAuthType == CLIENT_CREDENTIAL_BODY) {
                requestParameters.put("client_id", clientId);
                requestParameters.put("client_secret", clientSecret);
            } else {
                byte[] encodedBytes = Base64.encodeBase64((clientId + ":" + clientSecret).getBytes());
                String encodedString = new String(encodedBytes);
                String authorizationHeader = "Basic " + encodedString;
                requestMethod.addRequestHeader("Authorization", authorizationHeader);
            }
            String responseString = httpClientExecutePost(requestMethod, requestParameters); //Response From The Oauth Server URL
            accessTokenJson = convertToJSON(responseString);
            if (accessTokenJson.has("error")) {
                LOGGER.log(Level.INFO, "Problem in getting Access Token :: {0}", accessTokenJson.toString());
                // "invalid client" is matched with a space, as written; any other error string
                // maps to invalid credentials.
                switch (accessTokenJson.getString("error")) {
                    case "invalid_code":
                        throw new ZWebConnectorException(ZWebConnectorError.WEB_OAUTH_INVALID_CODE);
                    case "invalid client":
                        throw new ZWebConnectorException(ZWebConnectorError.WEB_OAUTH_CLIENT_INVALID);
                    default:
                        throw new ZWebConnectorException(ZWebConnectorError.WEB_OAUTH_INVALID_CREDENTIALS);
                }
            }
        } catch (UnknownHostException ex) {
            throw new ZWebConnectorException(ZWebConnectorError.WEB_OAUTH_INVALID_REFRESHTOKEN_URL);
        } catch (Exception e) {
            // Rethrown unchanged, so ZWebConnectorExceptions reach callers as they are, as in
            // getAccessToken.
            throw e;
        } finally {
            requestMethod.releaseConnection();
        }
        // Unlike getAccessToken, a reply with neither expiry key keeps no expires_in, so
        // refreshToken() later stores 0.
        if (accessTokenJson.has("expires_in_sec")) {  //check for expires in sec
                accessTokenJson.put("expires_in", getExpiryTime(accessTokenJson.get("expires_in_sec"), true));
            } else if (accessTokenJson.has("expires_in")) {
                boolean inSec = canConsiderExpiryTimeInSeconds(oauthDomain, refreshTokenURL);
                accessTokenJson.put("expires_in", getExpiryTime(accessTokenJson.get("expires_in"), inSec));
            }
        return accessTokenJson;
    }

    @Override
    public void setAuthInfo(HashMap<String, String> headers, StringBuilder queryParams) throws Exception {
        // Password and client-credentials grants request a brand-new token on every call, so the
        // refresh path is used only for other grant codes, and only when the stored token is
        // empty.
        if (grantType == PASSWORD_CREDENTIAL) {
            JSONObject responseJson = getAccessToken(clientID, clientSecret, accessTokenURL, scope, userName, password, grantType, clientCredentialsIn, extraParamInBody);

            accessToken = responseJson.getString("access_token");
        } else if (grantType == CLIENT_CREDENTIAL) {
            JSONObject responseJson = getAccessToken(clientID, clientSecret, accessTokenURL, scope, null, null, grantType, clientCredentialsIn, extraParamInBody);
            accessToken = responseJson.getString("access_token");
        } else if(accessToken.isEmpty()){
            refreshToken();
        }

        // In a header with an empty prefix, the value becomes "Bearer <token>"; otherwise
        // "<prefix> <token>".
        if (appendTokenIn == HEADER) {
            headers.put("Authorization", (tokenPrefix.isEmpty() ? "Bearer " : tokenPrefix + " " ) + accessToken);
        } else {
            // As a query parameter the prefix becomes the parameter name, defaulting to
            // access_token. Both parts are URL-encoded and a trailing "&" is left for the caller;
            // token "a b" gives "access_token=a+b&".
            queryParams.append(URLEncoder.encode(tokenPrefix.isEmpty() ? "access_token" : tokenPrefix, "UTF-8"))
                    .append("=").append(URLEncoder.encode(accessToken, "UTF-8"));
            queryParams.append("&");
        }
    }

    public void refreshToken() throws Exception {
        // Uses the stored refresh token and URL, so they must be set before the access token goes
        // empty.
        JSONObject newTokenJson = refreshToken(clientID, clientSecret, scope, refreshToken, refreshTokenURL, clientCredentialsIn, extraParamInBody);
        accessToken = newTokenJson.getString("access_token");
        // Keeps the old refresh token when the server does not send a new one.
        refreshToken = newTokenJson.has("refresh_token")?newTokenJson.getString("refresh_token"):refreshToken;
        String expiresIn = newTokenJson.optString("expires_in"); //absent when the server sends no expiry
        // expires_in is already an absolute epoch-millisecond time here, converted by the static
        // refreshToken, not a duration.
        expiryTime = expiresIn.isEmpty()?0L:Long.parseLong(expiresIn); 

    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getRefreshTokenURL() {
        return refreshTokenURL;
    }

    /**
     * Returns absolute epoch milliseconds, set by refreshToken() or the constructor; 0 means no
     * known expiry.
     */
    public Long getExpiryTime() {
        return expiryTime;
    }
}
