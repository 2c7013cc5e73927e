/*
 * Turns a JSON or XML file in a working directory into a CSV temp file in the same directory. The
 * public convertJSONToCSV and convertXMLToCSV check the input, build an output prefix, and go
 * through getCSVFileFromJsonXml to a private overload. That overload creates the output file, and
 * fileConversionFromJsonToCsv runs ZWebFileConversion.generateCSV on it. Each run leaves its state
 * on the instance: the allowed node list and the pagination nodes. The canDeleteFile flag, set
 * beforehand, decides whether the input or the output file is removed afterwards. A failure after
 * the output file exists deletes it, and the public methods report every failure as a
 * ZWebConnectorException.
 */
package com.zoho.web.fileconversion;

import com.zoho.web.error.ZWebConnectorError;
import com.zoho.web.error.ZWebConnectorException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ZWebFileConversionMain {

    private static final Logger LOGGER = Logger.getLogger(ZWebFileConversionMain.class.getName());
    /**
     * Replaced after each conversion with the node list filled by fileConversionFromJsonToCsv.
     */
    public List allowedNodesList;
    /**
     * Taken from the converter's jsonNodesListForPagination after each generateCSV run.
     */
    public ArrayList<JSONNode> jsonNodesForPagination;
    /**
     * Passed as allowedSize to generateCSV for both JSON and XML input.
     */
    private final Long allowedSizeForJSON;
    private final Long maxAllowedLines;
    /**
     * A byte limit checked only against the raw JSON file, before parsing; XML input is never
     * measured against it.
     */
    private final Long maxFileSizeForJSON;
    private final int maxColumnCount;
    /**
     * Overwritten at the start of each public conversion, so it always describes the most recent
     * call.
     */
    private String csvFilePrefix;
    /**
     * True deletes the input file after a successful conversion; false keeps the input and deletes
     * the CSV output instead.
     */
    public boolean canDeleteFile = true;

    public ZWebFileConversionMain(Long allowedSizeForJSON, Long maxFileSizeForJSON, int maxColumnCount, Long maxAllowedLines){
        this.allowedSizeForJSON = allowedSizeForJSON;
        this.maxFileSizeForJSON = maxFileSizeForJSON;
        this.maxColumnCount = maxColumnCount;
        this.maxAllowedLines = maxAllowedLines;
    }

    public void setCanDeleteFile(boolean canDeleteFile) {
        this.canDeleteFile = canDeleteFile;
    }

    public List getAllowedNodesList() { return allowedNodesList; }
    public void setAllowedNodesList(List allowedNodesList) {
      this.allowedNodesList = allowedNodesList;
    }
    public void setJsonNodesForPagination(ArrayList<JSONNode> jsonNodesForPagination) {
        this.jsonNodesForPagination = jsonNodesForPagination;
    }
    public ArrayList<JSONNode> getJsonNodesForPagination() { return jsonNodesForPagination;
    }

    private static void logOutputFileDetails(String outputFileName)
	{
		// A null, blank or literal "null" name is logged as SEVERE but not thrown, so the caller
		// still receives the File.
		if(outputFileName == null || "null".equalsIgnoreCase(outputFileName) || outputFileName.trim().length() < 1)
			LOGGER.log(Level.SEVERE, "OutPutFileName too small :: {0}", outputFileName);
		else
			LOGGER.log(Level.INFO, "OutPutFileName :: {0}", outputFileName);
	}

    public File convertJSONToCSV(String filePath, String tempFileName, Boolean retainColNames, Map nodeDispNameMap, String fileName)
    {
    	// Example: fileName "orders" gives "orders_" followed by the current millis;
    	// File.createTempFile later adds random characters and ".csv". The prefix is always well
    	// over the three characters createTempFile requires.
    	csvFilePrefix = fileName + "_" + System.currentTimeMillis();
    	
        try
        {
            File input = new File(filePath + tempFileName);
            // The size error thrown here is caught by the catch below and reported as
            // JSON_PARSER_FAILED with the size error as its cause, like any other failure in this
            // block.
            checkIfJSONFileSizeExceeds(input.length());
            // Carries the prefix and suffix into getCSVFileFromJsonXml and brings the output
            // file's name back under "OutputFileName".
            HashMap<String, String> tempFileDetails = new HashMap<>();
            tempFileDetails.put("OutputFilePrefix", csvFilePrefix);
            tempFileDetails.put("OutputFileSuffix", ".csv");
            // A null allowedNodes list becomes an empty list inside getCSVFileFromJsonXml.
            File outFile = getCSVFileFromJsonXml("JSON", tempFileName, retainColNames, null, nodeDispNameMap, filePath, tempFileDetails, allowedSizeForJSON, maxColumnCount, maxAllowedLines);
            String outputFileName = tempFileDetails.get("OutputFileName");
			logOutputFileDetails(outputFileName);
            return outFile;
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "JSON Parser failed", e);
            throw new ZWebConnectorException(ZWebConnectorError.JSON_PARSER_FAILED, null, e, new Object[]{null});
        }
    }

    public File convertXMLToCSV(String filePath, String tempFileName, Map<String, String> nodeDispNameMap, boolean retColNames, String fileName)
    {
    	csvFilePrefix = fileName + "_" + System.currentTimeMillis();
    	
        try
        {
            File input = new File(filePath + tempFileName);
            // Parses the XML once to reject an empty or unparseable document before any output
            // file is made; the private overload parses the file again for the actual conversion.
            JSONObject jsonObj = ZWebFileConversion.getJSONObjFromXMLFile(input);
            if(jsonObj == null || jsonObj.length() == 0) {
                throw new RuntimeException("Not a proper XML input");
            }
            HashMap<String, String> tempFileDetails = new HashMap<>();
            tempFileDetails.put("OutputFilePrefix", csvFilePrefix);
            tempFileDetails.put("OutputFileSuffix", ".csv");
            File outFile = getCSVFileFromJsonXml("XML", tempFileName, retColNames, null, nodeDispNameMap, filePath, tempFileDetails, allowedSizeForJSON, maxColumnCount, maxAllowedLines);
            String outputFileName = tempFileDetails.get("OutputFileName");
			logOutputFileDetails(outputFileName);
            return outFile;
        }
        catch(Exception e)
        {
            LOGGER.log(Level.SEVERE, "XML Parser failed", e);
			throw new ZWebConnectorException(ZWebConnectorError.XML_PARSER_FAILED, null, e, new Object[]{null});
        }
    }

    private void checkIfJSONFileSizeExceeds(long fileLength) {
        if(fileLength > maxFileSizeForJSON) {
            // Integer division floors the limit for the message, e.g. 5000000 bytes gives 4.
            long sizeMB = maxFileSizeForJSON/(1024*1024);
            throw new ZWebConnectorException(ZWebConnectorError.JSON_FILE_SIZE_EXCEEDS,new Object[]{Long.valueOf(sizeMB)}, null, new Object[]{null});
        }
    }

    /**
     * A field or line limit is rethrown as a fresh error of the same kind; any other failure is
     * passed on as it is.
     */
    File getCSVFileFromJsonXml(String fileType, String tempFileName, Boolean retainColNames, List allowedNodes, Map nodeDispNameMap,
                                     String filePath, HashMap<String, String> tempFileDetails, long allowedSize, int maxColumnCount, Long maxAllowedLines) throws Exception {
        try{
            // Only the exact "JSON" string takes the JSON branch; every other value, including
            // "xml" in lower case, goes to the XML branch, where isXML is true only for "XML".
            boolean isXML = fileType.equals("XML");
            allowedNodes = allowedNodes != null ? allowedNodes : new ArrayList();
            String outputFilePrefix = tempFileDetails.get("OutputFilePrefix");
            String outputFileSuffix = tempFileDetails.get("OutputFileSuffix");
            File outputFile;
            if("JSON".equals(fileType)){
                outputFile = convertJSONToCSV(retainColNames, allowedNodes, nodeDispNameMap, maxColumnCount, allowedSize, maxAllowedLines, tempFileName, outputFilePrefix, outputFileSuffix, filePath);
            }else {
                outputFile = convertXMLToCSV(retainColNames, allowedNodes, nodeDispNameMap, maxColumnCount, allowedSize, isXML, maxAllowedLines, tempFileName, outputFilePrefix, outputFileSuffix, filePath);
            }
            // Reports the generated name back to the public callers, which log it.
            tempFileDetails.put("OutputFileName", outputFile.getName());
            return outputFile;
        }catch (ZWebConnectorException err){
            if(err.errCode.errorCode==ZWebConnectorError.NUMBER_OF_FIELDS_EXCEEDS_SIZE.errorCode){
                throw new ZWebConnectorException(ZWebConnectorError.NUMBER_OF_FIELDS_EXCEEDS_SIZE);
            }else if(err.errCode.errorCode==ZWebConnectorError.FILE_EXCEEDS_IMPORT_LINES.errorCode){
                throw new ZWebConnectorException(ZWebConnectorError.FILE_EXCEEDS_IMPORT_LINES);
            }else {
                throw err;
            }
        }
    }

   /**
    * On any exception the partial output is deleted and the exception is rethrown.
    */
   private File convertJSONToCSV(Boolean retainColNames, List<String> allowedNodes, Map nodeDispNameMap, int maxColumnCount,
                                  long allowedSize, Long maxAllowedLines, String tempFileName, String outputFilePrefix, String outputFileSuffix, String filePath) throws Exception {
        long startTime = System.currentTimeMillis();
        File inputFile = new File(filePath + tempFileName);
        // createTempFile inserts random characters between prefix and suffix, so repeated calls
        // with the same prefix never reuse a file.
        File outputFile = File.createTempFile(outputFilePrefix, outputFileSuffix, new File(filePath));
        try{
            // Passes no parsed object and isXML as false, so generateCSV works from inputFile. The
            // returned node list is stored on the instance.
            setAllowedNodesList(fileConversionFromJsonToCsv(retainColNames, allowedNodes, nodeDispNameMap, maxColumnCount, allowedSize, false, maxAllowedLines, inputFile, outputFile, null));
            ZWebFileConversion.calculateElapsedTimeForParsing(startTime,"JSON");
            return outputFile;
        }catch (Exception e)
        {
            if (outputFile != null)
            {
                // Deletes the partial CSV so a failed conversion leaves no output behind; the
                // exception itself is rethrown unchanged.
                outputFile.delete();
            }
            throw e;
        }
    }

    private File convertXMLToCSV(Boolean retainColNames, List<String> allowedNodes, Map nodeDispNameMap, int maxColumnCount, long allowedSize, Boolean isXML, Long maxAllowedLines, String tempFileName, String outputFilePrefix, String outputFileSuffix, String filePath) throws Exception {
        long startTime = System.currentTimeMillis();
        File inputFile = new File(filePath + tempFileName);
        File outputFile = File.createTempFile(outputFilePrefix, outputFileSuffix, new File(filePath));
        try {
            // Unlike the JSON path, the XML is parsed here, and the resulting JSONObject is handed
            // to generateCSV.
            JSONObject jsonObj = ZWebFileConversion.getJSONObjFromXMLFile(inputFile);
            if(jsonObj == null || jsonObj.length() == 0) {
              throw new RuntimeException("Not a proper XML input");
            }
            setAllowedNodesList(fileConversionFromJsonToCsv(retainColNames, allowedNodes, nodeDispNameMap, maxColumnCount, allowedSize, isXML, maxAllowedLines, inputFile, outputFile, jsonObj));
            ZWebFileConversion.calculateElapsedTimeForParsing(startTime,"XML");
            return outputFile;
        } catch (Exception e) {
          if (outputFile != null) {
            outputFile.delete();
          }
          throw e;
        }
    }

    /**
     * Runs one conversion and then copies the resulting node list into the caller's allowedNodes
     * list in place. The result is copied into a new list before allowedNodes is cleared, so the
     * data survives even when generateCSV hands back the same list object. File cleanup happens
     * only after generateCSV returns, so on an exception both files stay for the callers to
     * handle.
     */
    List fileConversionFromJsonToCsv(Boolean retainColNames, List<String> allowedNodes, Map nodeDispNameMap, int maxColumnCount, long allowedSize, Boolean isXML, Long maxAllowedLines, File inputFile, File outputFile, JSONObject jsonObj) throws Exception {
        ZWebFileConversion convObj = new ZWebFileConversion();
        ArrayList<String> retrievedAllowedNodes = new ArrayList<>(convObj.generateCSV(inputFile, outputFile, retainColNames, allowedNodes, nodeDispNameMap, jsonObj, allowedSize , isXML, maxColumnCount, maxAllowedLines));
        setJsonNodesForPagination(convObj.jsonNodesListForPagination);
        allowedNodes.clear();
        allowedNodes.addAll(retrievedAllowedNodes);
        // With canDeleteFile true the source file is removed once converted; with it false, the
        // CSV is removed at the next step instead and only the source remains.
        if(inputFile != null && canDeleteFile)
        {
            inputFile.delete();
        }
        if(outputFile != null && !canDeleteFile)
        {
            outputFile.delete();
        }
        return allowedNodes;
    }
}
