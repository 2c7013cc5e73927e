package com.zoho.web.parameter;

import com.zoho.web.constants.ZWebConstants;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A query parameter (ZWebConstants.PARAMETER) or request header (ZWebConstants.HEADER). A dynamic
 * parameter sends the current moment or the last synced time instead of its value, formatted with
 * the value as the date pattern when the value is not empty.
 */
public class ZWebURLParameter {

	private final String name;
	private final String value;
	private final int type;
	private final int dynamicType;

	public ZWebURLParameter(String name, String value, int type, int dynamicType) {
		this.name = name;
		this.value = value;
		this.type = type;
		this.dynamicType = dynamicType;
	}

	public String getName() {
		return this.name;
	}

	public int getType() {
		return this.type;
	}

	/**
	 * Returns null for a last-synced parameter when there is no lastSyncedTime, so that it is left
	 * out of the request.
	 */
	public String getValue(Long lastSyncedTime) {
		// dynamicType 0 sends the stored value unchanged.
		if (this.dynamicType == 0) {
			return this.value;
		}
		// Types from LAST_SYNCED_DATE upward use lastSyncedTime; lower ones use the current time.
		boolean lastSynced = this.dynamicType >= ZWebConstants.LAST_SYNCED_DATE;
		if (lastSynced && lastSyncedTime == null) {
			return null;
		}
		// Default patterns repeat every three types: dynamicType 1 and 4 share one.
		String pattern = (this.value != null && !this.value.isEmpty()) ? this.value : ZWebConstants.DYNAMIC_DATE_FORMAT[(this.dynamicType - 1) % 3];
		// The date is formatted in the JVM's default time zone and locale.
		return new SimpleDateFormat(pattern).format(new Date(lastSynced ? lastSyncedTime : System.currentTimeMillis()));
	}
}
