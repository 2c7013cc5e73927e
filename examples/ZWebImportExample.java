import com.zoho.web.connection.ZWebPaginationURLConnection;
import com.zoho.web.constants.ZWebConstants;
import com.zoho.web.fileconversion.ZWebFileConversionMain;
import com.zoho.web.webimport.ZWebFileUtil;
import com.zoho.web.webimport.ZWebImport;

import java.io.File;

/**
 * Downloads a URL into a folder and converts a JSON or XML download to CSV.
 * Arguments: URL, file type (CSV, JSON or XML), folder.
 */
public class ZWebImportExample {

	/**
	 * Arguments are read by position, so all three are required.
	 */
	public static void main(String[] args) {
		String url = args[0];
		String fileType = args[1].toUpperCase();
		// The folder gets a trailing slash whether or not it was given with one.
		String folder = args[2].endsWith("/") ? args[2] : args[2] + "/";
		// 50 × 1024 × 1024 = 52,428,800 bytes, the download limit, also passed to the converter
		// twice.
		long maxSize = 50L * 1024 * 1024;
		ZWebPaginationURLConnection connection = new ZWebPaginationURLConnection(true, null, ZWebConstants.CONN_TIMEOUT, null, 0, null, ZWebFileUtil.FILE_TYPE_MAP.get(fileType), null);
		ZWebImport webImport = new ZWebImport(url, ZWebConstants.URL_METHOD_GET, "download", fileType, folder, null, maxSize, connection, 0);
		File file = webImport.downloadFile();
		// Only a CSV download is kept as it is; JSON and XML are converted.
		if (!ZWebConstants.FILE_TYPE_CSV.equals(fileType)) {
			file = webImport.convertFile(new ZWebFileConversionMain(maxSize, maxSize, 1000, 1000000L), file, true);
		}
		System.out.println(file.getPath());
	}
}
