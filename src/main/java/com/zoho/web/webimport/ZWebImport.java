/*
 * Downloads a web resource into a local file and, for JSON or XML, converts it to CSV.
 * downloadFile opens the stream through the given connection object, using POST whenever a payload
 * is configured, and wraps it with checkAndGetCountingStream. The content is stored through
 * ZWebFileUtil and checked against maxSize. Network and I/O failures are mapped to
 * ZWebConnectorError codes. convertFile takes the stored file and hands it to
 * ZWebFileConversionMain with the same filePath and outputFileName. checkNextPagePathForPagination
 * separately confirms that a stored page yields a next-page link.
 */
package com.zoho.web.webimport;

import com.zoho.web.connection.ZWebPaginationURLConnection;
import com.zoho.web.connection.ZWebURLConnection;
import com.zoho.web.constants.ZWebConstants;
import com.zoho.web.error.ZWebConnectorError;
import com.zoho.web.error.ZWebConnectorException;
import com.zoho.web.fileconversion.ZWebFileConversionMain;
import com.zoho.web.parameter.ZWebPayload;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ZWebImport {
    private static final Logger LOGGER = Logger.getLogger(ZWebImport.class.getName());
    private final String url;
    private final String outputFileName;
    private final String fileType;
    private final String filePath;
    private final String payloadDetails;
    private final Long maxSize;
    private final ZWebURLConnection connectionObject;
    /**
     * Not final, because a configured payload switches it to POST during the download.
     */
    private String urlMethod;
    private final int skipTopRows;
    
    public ZWebImport(String url, String urlMethod, String outputFileName, String fileType, String filePath, String payloadDetails, Long maxSize, ZWebURLConnection connectionObject, int skipTopRows) {
        this.url = url;
        this.urlMethod = urlMethod;
        this.fileType = fileType;
        this.outputFileName = outputFileName;
        this.filePath = filePath;
        this.payloadDetails = payloadDetails;
        this.maxSize = maxSize;
        this.connectionObject = connectionObject;
        this.skipTopRows = skipTopRows;
    }

    public static void checkNextPagePathForPagination(File fileObj, String nextPagePath,String fileType) throws Exception{
        FileInputStream fis = null;
        // A null or empty nextPagePath skips the check entirely.
        if(nextPagePath != null && !nextPagePath.isEmpty()){
            try{
                fis = new FileInputStream(fileObj);
			    StringBuilder sb = new StringBuilder();
	
			    int ch;
			    // Each byte is appended as one char, with no charset decoding.
			    while((ch = fis.read()) != -1){
			        sb.append((char) ch);
			    }
			    // A fileType that is not a key of FILE_TYPE_MAP returns null, and unboxing that
			    // null to int throws NullPointerException.
			    int fileTypeNum = ZWebFileUtil.FILE_TYPE_MAP.get(fileType);
			    ZWebPaginationURLConnection urlConn = new ZWebPaginationURLConnection(fileTypeNum, nextPagePath);
			    String nextPageURL = urlConn.getNextPageLink(sb);
			    // A missing link is reported as INVALID_NEXT_PAGE_URL_PATH.
			    if(nextPageURL == null || nextPageURL.isEmpty()){
			      throw new ZWebConnectorException(ZWebConnectorError.INVALID_NEXT_PAGE_URL_PATH );
			    }
            }catch(Exception ze){
                throw ze;
            }finally {
                if(fis != null){
                    try {
                        fis.close();
                    }catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Stack Trace : ",e);
                    }
                }
            }
        }
    }

    private File downloadDataFromURL() throws ZWebConnectorException {
        InputStream is = null;
        try {
            ZWebPayload payload = null;
            if(payloadDetails != null && !payloadDetails.isEmpty()){
                // The payload JSON must hold an integer "TYPE" and a string "VALUE". If either is
                // missing, JSONObject throws, and the generic catch below reports it as
                // URL_UNKNOWN_ERROR.
                JSONObject payloadJson = new JSONObject(payloadDetails);
                payload = new ZWebPayload(payloadJson.getInt("TYPE"), payloadJson.getString("VALUE"));
            }

            urlMethod = payload != null ? ZWebConstants.URL_METHOD_POST : urlMethod;
            int method = urlMethod.equals(ZWebConstants.URL_METHOD_POST) ? ZWebConstants.POST_METHOD : ZWebConstants.GET_METHOD;
            is = connectionObject.getInputStream(url, method, maxSize, payload);
            is = connectionObject.checkAndGetCountingStream(is);
            // The stored file is named outputFileName + "." + fileType inside filePath.
            File storedFile = ZWebFileUtil.getFileName(url, is, outputFileName, fileType, filePath, skipTopRows);
            ZWebFileUtil.checkTempFileValidation(storedFile, maxSize, url);
            return storedFile;
        } catch (MalformedURLException mex) {
            // These four exception types all extend IOException, so they must stay ahead of the
            // IOException clause. That clause maps any other I/O failure to URL_THROW_500_ERROR.
            throw new ZWebConnectorException(ZWebConnectorError.INVALID_URL, null, mex, url);
        } catch (UnknownHostException e){
            throw new ZWebConnectorException(ZWebConnectorError.UNKNOWN_HOST, null, e, url);
        }catch (FileNotFoundException e){
            throw new ZWebConnectorException(ZWebConnectorError.RESOURCE_NOT_FOUND, null, e, url);
        }catch (SocketTimeoutException e){
            throw new ZWebConnectorException(ZWebConnectorError.URL_CONNECTION_TIMEOUT, null, e, url);
        }catch (IOException e){
            throw new ZWebConnectorException(ZWebConnectorError.URL_THROW_500_ERROR, null, e, url);
        }catch (ZWebConnectorException ze){
            // Errors already in connector form, such as FILE_EMPTY from writeInputStream or a
            // failed size check, pass through unchanged.
            throw ze;
        } catch (Exception e) {
            throw new ZWebConnectorException(ZWebConnectorError.URL_UNKNOWN_ERROR, null, e, url);
        }finally {
            if(is != null){
                try{
                    is.close();
                }catch (Exception e){
                    LOGGER.log(Level.SEVERE, "Stack Trace : ",e);
                }
            }
        }
    }
    
    public File downloadFile() throws ZWebConnectorException {
        try{
            return downloadDataFromURL();
        }catch (ZWebConnectorException e){
            throw e;
        }
    }

    /**
     * Returns null for types other than JSON and XML.
     */
    public File convertFile(ZWebFileConversionMain fileConversionObj, File fileObj, boolean retainColNames) {
        if (fileType.equalsIgnoreCase("JSON")) {
            // The path is rebuilt as filePath + name with no separator, so filePath must end with
            // a separator to reach the file written by ZWebFileUtil.getFileName. No display-name
            // map is passed for either type.
            return fileConversionObj.convertJSONToCSV(filePath, fileObj.getName(), retainColNames, null, outputFileName);
        }
        else if(fileType.equalsIgnoreCase("XML")){
            return fileConversionObj.convertXMLToCSV(filePath, fileObj.getName(), null, retainColNames, outputFileName);
        }else {
            return null;
        }
    }
}
