/*
 * Saves a downloaded stream as a file in a working directory and checks the result. getFileName
 * builds the target path with createTempFile, then writeInputStream reads the stream's byte-order
 * mark to pick a charset and rejects an empty ZIP archive. It then rewrites the text line by line
 * as UTF-8, with a line cap for CSV sample files. checkTempFileValidation afterwards enforces
 * minimum and maximum sizes. FILE_TYPE_MAP is used elsewhere to turn a type name into a numeric
 * code.
 */
package com.zoho.web.webimport;

import com.zoho.web.constants.ZWebConstants;
import com.zoho.web.error.ZWebConnectorError;
import com.zoho.web.error.ZWebConnectorException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;

public class ZWebFileUtil {
    /**
     * Maps a file type name to the file type code passed to the pagination connection.
     */
    public static final HashMap<String, Integer> FILE_TYPE_MAP;
    static {
        FILE_TYPE_MAP = new HashMap<>();
        FILE_TYPE_MAP.put(ZWebConstants.FILE_TYPE_CSV, ZWebConstants.CSV);
        FILE_TYPE_MAP.put(ZWebConstants.FILE_TYPE_JSON, ZWebConstants.JSON);
        FILE_TYPE_MAP.put(ZWebConstants.FILE_TYPE_XML, ZWebConstants.XML);
    }
    private static final Logger LOGGER = Logger.getLogger(ZWebFileUtil.class.getName());

    public static File createTempFile(String fileNamePrefix, String fileType,String parentDir) throws IOException {
        final File parentDirFile = new File(parentDir);
        if(!parentDirFile.exists()){
            parentDirFile.mkdirs();
        }
        // No file is created here: only the parent directories are made, and the path parentDir +
        // "/" + prefix + fileType is returned. A file already at that path is overwritten when
        // writeInputStream opens it.
        return new File(parentDir+"/"+fileNamePrefix+fileType);
    }
    /**
     * Errors, including FILE_EMPTY, are logged and rethrown, so a failed or stopped read is never
     * taken for a whole file. Both streams are always closed.
     */
    public static void writeInputStream(InputStream is, File fileObj,String fileType, int skipTopRows) throws IOException {
        BufferedReader reader = null;
        BufferedWriter writer = null;
        BufferedInputStream bis = null;
        try {

            String curLine;
            StringBuffer fileEncoding = new StringBuffer();

            byte []bomByte = new byte[4];
            bis = new BufferedInputStream(is);
            // Marks the start of the stream so that reset can hand the first bytes, including any
            // BOM, to the reader again.
            bis.mark(4);
            // A short stream may fill fewer than four bytes; the unfilled slots stay 0.
            bis.read(bomByte);
            getCharacterSet(bomByte, fileEncoding);

            // Without a recognised BOM the text is read as UTF-8.
            if (fileEncoding.toString().isEmpty()) {
                fileEncoding.append("UTF-8");
            }

            bis.reset();

            // "PK\5\6" is the signature of an empty ZIP archive
            if (bomByte[0] == 80 && bomByte[1] == 75 && bomByte[2] == 5 && bomByte[3] == 6) {
                throw new ZWebConnectorException(ZWebConnectorError.FILE_EMPTY);
            }
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileObj), StandardCharsets.UTF_8));

            // BOMInputStream removes the BOM before decoding, so it is never copied into the UTF-8
            // output.
            reader = new BufferedReader(new InputStreamReader(new BOMInputStream(bis, ByteOrderMark.UTF_8, ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_16LE, ByteOrderMark.UTF_32BE, ByteOrderMark.UTF_32LE), fileEncoding.toString()));
            int count = 0;
            // The line cap applies only to CSV files whose name contains "SampleFile"; everything
            // else is copied in full.
            if(fileType.equals("CSV") && fileObj.getName().contains("SampleFile")){
                if(skipTopRows != 0){
                    for (int j = 0; j < skipTopRows; j++) {
                        reader.readLine();
                    }
                }
                // The count starts at 0 and the test allows 51 + skipTopRows, so 52 + skipTopRows
                // lines are written. For example, skipTopRows 2 drops two lines and then writes
                // 54.
                while((curLine = reader.readLine())!= null && count <=(51+skipTopRows)){
                    writer.write(curLine+"\n");
                    count++;
                }
            }
            else {
                // Every line is written with a "\n" ending, so CRLF input becomes LF, and a last
                // line without a newline gains one.
                while ((curLine = reader.readLine()) != null) {
                    writer.write(curLine + "\n");
                    count++;
                    // Flushes every 500 lines during a full copy.
                    if (count % 500 == 0) {
                        writer.flush();
                    }
                }
            }
            writer.flush();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Stack Trace : ",e);
            throw e;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
                }
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Stack Trace : ", e);
                }
            }

        }
    }


    /**
     * Appends nothing when no BOM matches. FF FE 00 00 must be tested before FF FE, or a UTF-32LE
     * mark would be read as UTF-16LE.
     */
    private static void getCharacterSet(byte[] bomByte, StringBuffer fileEncoding) {
        if (( bomByte[0] == (byte)0xFE &&  bomByte[1] == (byte)0xFF)) {
            fileEncoding.append("UTF-16BE");
        }
        else if (( bomByte[0] == (byte)0xFF &&  bomByte[1] == (byte)0xFE && bomByte[2] == 0x00 && bomByte[3] == 0x00)) {
            fileEncoding.append("UTF-32LE");
        }
        else if (( bomByte[0] == (byte)0xFF &&  bomByte[1] == (byte)0xFE)) {
            fileEncoding.append("UTF-16LE");
        }
        else if (( bomByte[0] == 0x00 &&  bomByte[1] == 0x00 && bomByte[2] == (byte)0xFE && bomByte[3] == (byte)0xFF)) {
            fileEncoding.append("UTF-32BE");
        }
        else if(( bomByte[0] == (byte)0xEF &&  bomByte[1] == (byte)0xBB && bomByte[2] == (byte)0xBF)) {
            fileEncoding.append("UTF-8");
        }
    }

    public static File getFileName(String url, InputStream is, String fileNamePrefix,String fileType,String filePath, int skipTopRows ) throws Exception {
        // Only null is rejected; the URL's value plays no other part in storing the file.
        if (url == null) {
            throw new Exception("URL IS EMPTY");
        }
        File temp = createTempFile(fileNamePrefix, "." + fileType, filePath);
        writeInputStream(is, temp,fileType, skipTopRows);
        return temp;
    }

    public static void checkTempFileValidation(File tempFile,Long maxSize, String url) {
        if (tempFile == null) {
            throw new ZWebConnectorException(ZWebConnectorError.EMPTY_FILE_NAME, null, null, null, url);
        }
        // Files under 5 bytes count as empty, e.g. a 4-byte file gives FILE_EMPTY with 4 as its
        // argument. maxSize is in bytes and is shown in whole megabytes.
        if (tempFile.length() < 5) {
            throw new ZWebConnectorException(ZWebConnectorError.FILE_EMPTY, new Object[]{Long.valueOf(tempFile.length())}, null, null, url);
        }
        if (tempFile.length() > maxSize) {
            throw new ZWebConnectorException(ZWebConnectorError.FILE_EXCEEDS_SIZE_WEB, new Object[]{Long.valueOf(maxSize/(1024*1024))}, null, new Object[]{null});
        }
    }
}
