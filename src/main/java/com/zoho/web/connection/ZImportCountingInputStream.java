/*
 * Wraps a download stream and, after every read, checks the running byte count against
 * allowedDataSize and the time since construction against importTotalTime, throwing a
 * ZWebConnectorException when either is exceeded. totalDataSize appears only in the log lines.
 */
package com.zoho.web.connection;

import com.zoho.web.error.ZWebConnectorError;
import com.zoho.web.error.ZWebConnectorException;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.input.ProxyInputStream;

/**
 * Counts the bytes read from a download and stops it once more than allowedDataSize bytes have come
 * or importTotalTime milliseconds have passed since the stream was made.
 */
public class ZImportCountingInputStream extends ProxyInputStream {

	private static final Logger LOGGER = Logger.getLogger(ZImportCountingInputStream.class.getName());
	private final long totalDataSize;
	private final long allowedDataSize;
	private final long importTotalTime;
	private final long startTime;
	private long byteCount;

	public ZImportCountingInputStream(InputStream in, long totalDataSize, long allowedDataSize, long importTotalTime) {
		super(in);
		this.totalDataSize = totalDataSize;
		this.allowedDataSize = allowedDataSize;
		this.importTotalTime = importTotalTime;
		this.startTime = System.currentTimeMillis();
	}

	@Override
	protected synchronized void afterRead(int n) throws IOException {
		// afterRead receives -1 at end of stream, and that value must not lower the count.
		if (n > 0) {
			this.byteCount += n;
		}
		// The test is strictly greater, so exactly allowedDataSize bytes still pass. The message
		// gives whole megabytes by integer division, so 52428800 bytes shows as 50.
		if (this.byteCount > this.allowedDataSize) {
			LOGGER.log(Level.INFO, "Read {0} of {1} bytes, more than allowed", new Object[] { this.byteCount, this.totalDataSize });
			throw new ZWebConnectorException(ZWebConnectorError.FILE_EXCEEDS_SIZE_WEB, new Object[] { this.allowedDataSize / (1024 * 1024) }, null, new Object[] { null });
		}
		// This runs on every read, including the final end-of-stream one, so a slow server fails
		// here even while each single read keeps returning.
		if (System.currentTimeMillis() - this.startTime > this.importTotalTime) {
			LOGGER.log(Level.INFO, "Read {0} of {1} bytes when the import time ran out", new Object[] { this.byteCount, this.totalDataSize });
			throw new ZWebConnectorException(ZWebConnectorError.URL_CONNECTION_TIMEOUT);
		}
	}
}
