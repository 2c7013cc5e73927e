/*
 * Lists each failure with a numeric code from 7201 to 7226 and a message. ZWebConnectorException
 * puts the code in front of the formatted message. Messages containing {0} expect the thrower to
 * pass one argument: a status code, a byte count or a size in megabytes.
 */
package com.zoho.web.error;

/**
 * Every failure a caller of the library sees. The message is a java.text.MessageFormat pattern
 * whose {0} takes the argument that the thrower passes.
 */
public enum ZWebConnectorError {

	INVALID_NEXT_PAGE_URL_PATH(7201, "No next page link found at the given path"),
	INVALID_URL(7202, "The URL is not valid"),
	UNKNOWN_HOST(7203, "The host of the URL is unknown"),
	RESOURCE_NOT_FOUND(7204, "The resource was not found at the URL"),
	URL_CONNECTION_TIMEOUT(7205, "The connection to the URL timed out"),
	URL_THROW_500_ERROR(7206, "The URL could not be read"),
	FILE_EXCEEDS_IMPORT_LINES(7207, "The file has more lines than allowed"),
	NUMBER_OF_FIELDS_EXCEEDS_SIZE(7208, "The file has more columns than allowed"),
	URL_UNKNOWN_ERROR(7209, "Unknown error while fetching the URL"),
	FILE_EMPTY(7210, "The file is empty ({0} bytes)"),
	EMPTY_FILE_NAME(7211, "No file was written"),
	FILE_EXCEEDS_SIZE_WEB(7212, "The file exceeds the allowed size of {0} MB"),
	NON_200_STATUS_CODE_ERROR(7213, "The URL returned status code {0}"),
	INVALID_CREDENTIAL(7214, "Invalid user name or password (status {0})"),
	UNAUTHORIZED_ACCESS(7215, "The URL needs Basic authentication (status {0})"),
	INVALID_CREDENTIAL_DIGEST(7216, "Invalid user name or password for Digest authentication (status {0})"),
	UNAUTHORIZED_ACCESS_DIGEST(7217, "The URL needs Digest authentication (status {0})"),
	WEB_OAUTH_INVALID_CODE(7218, "OAuth: invalid code"),
	WEB_OAUTH_INVALID_CREDENTIALS(7219, "OAuth: invalid credentials"),
	WEB_OAUTH_INVALID_ACCESSTOKEN_URL(7220, "OAuth: invalid access token URL"),
	WEB_OAUTH_CONNECTION_TIMEOUT(7221, "OAuth: connection to the token server timed out"),
	WEB_OAUTH_CLIENT_INVALID(7222, "OAuth: invalid client"),
	WEB_OAUTH_INVALID_REFRESHTOKEN_URL(7223, "OAuth: invalid refresh token URL"),
	JSON_PARSER_FAILED(7224, "The JSON file could not be converted"),
	XML_PARSER_FAILED(7225, "The XML file could not be converted"),
	/**
	 * Carries the same size text as FILE_EXCEEDS_SIZE_WEB but its own code. generateCSV throws
	 * this one, while the counting stream throws the other, so a caller can tell the conversion
	 * limit from the download limit.
	 */
	JSON_FILE_SIZE_EXCEEDS(7226, "The file exceeds the allowed size of {0} MB");

	/**
	 * The number printed before the message. Each constant has a different one.
	 */
	public final int errorCode;
	/**
	 * Passed to MessageFormat, so a literal single quote in a new message must be written as two.
	 * A {0} with no argument given stays in the text as {0}.
	 */
	public final String message;

	ZWebConnectorError(int errorCode, String message) {
		this.errorCode = errorCode;
		this.message = message;
	}
}
