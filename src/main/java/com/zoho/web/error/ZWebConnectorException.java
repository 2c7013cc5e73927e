package com.zoho.web.error;

import java.text.MessageFormat;

/**
 * The failure a caller sees: errCode names it, and the message is the error's message formatted
 * with args, followed by the URL when one is given. detailArgs is accepted in the form the callers
 * pass it and not shown.
 */
public class ZWebConnectorException extends RuntimeException {

	public final ZWebConnectorError errCode;

	/**
	 * With no args, a {0} in the message stays as the literal text "{0}".
	 */
	public ZWebConnectorException(ZWebConnectorError error) {
		this(error, null, null, null, null);
	}

	public ZWebConnectorException(ZWebConnectorError error, Object[] args, Throwable cause, String url) {
		this(error, args, cause, null, url);
	}

	/**
	 * Callers pass new Object[] { null } rather than null, because a bare null here would be
	 * ambiguous with the String url overload.
	 */
	public ZWebConnectorException(ZWebConnectorError error, Object[] args, Throwable cause, Object[] detailArgs) {
		this(error, args, cause, detailArgs, null);
	}

	public ZWebConnectorException(ZWebConnectorError error, Object[] args, Throwable cause, Object[] detailArgs, String url) {
		super(error.errorCode + ": " + MessageFormat.format(error.message, args) + (url != null ? " :: " + url : ""), cause);
		this.errCode = error;
	}
}
