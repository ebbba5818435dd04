package com.brivelia.trustedx.client.smartwrapper;

import com.brivelia.trustedx.client.axis.TxHttpTransport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Reads response-side options that are set from outside, and fetches and deletes reference files
 * in the save directory.
 */
public abstract class AbstractSmartDataResponse {

    /**
     * May be null. Every method then treats the parameter as not tagged and returns null for paths
     * and content.
     */
    Hashtable options;

    protected AbstractSmartDataResponse(Hashtable _options) {
        options=_options;
    }

    /**
     * Return if the param name is configured to be attached as a file 
     * in axis+
     * @param name parameter name
     * @return true if the parameter is configured as a file
     */
    boolean isAxisPlusTag(String name)
    {
        boolean isOn = false;
        if (options != null) {
            // A null tags value lists no tag.
            String data = (String) options.get(TxHttpTransport.getRespParam("tags", null));
            StringTokenizer tokenizer = new StringTokenizer(data == null ? "" : data);
                while (tokenizer.hasMoreElements())
                {
                    String value = (String) tokenizer.nextElement();
                    if (name.equals(value)) {
                        isOn = true;
                        break;
                    }
                }
        }
        return isOn;
    }

    /**
     * Return if the param name is configured to be sent as a base64 file 
     * in axis+
     * @param name parameter name
     * @return true if the parameter is configured as a base64 file
     */
    boolean isAxisPlusTagAsBase64(String name)
    {
        boolean isOn = false;
        if (options!=null) {
            String option = (String) options.get(TxHttpTransport.getRespParam("asBase64", name));
            if ((option != null) && ("true".equalsIgnoreCase(option))) 
            {
                isOn=true;
            }
        }
        return isOn;
    }

    /**
     * Get the directory where the reference files are saved
     * @return save directory, or null if there are no options
     */
    String getSavePath() {
        // The key comes from TxHttpTransport.getRespParam with no parameter name.
        return (options!=null? (String) options.get(TxHttpTransport.getRespParam("savePath",null)):null);
    }
    /**
     * Returns the full path for a reference file name
     * @param fileName relative reference name
     * @return full file path
     */
    String getReferenceFileNamePath(String fileName) {
        if (options!=null) {
            StringBuffer resFile = new StringBuffer();
            String savePath = getSavePath();
            // A null or empty save path leaves the file name relative to the working directory.
            if (savePath!=null && !"".equals(savePath)) {
                resFile.append(savePath);
                resFile.append(File.separator);
            }
            resFile.append(fileName);
            return resFile.toString();
        }
        return null;
    }

    /**
     * Reads the contents of a reference file
     * @param fileName relative reference name
     * @param removeAfterReading whether to delete the file once read
     * @return file contents, or null if there is no file name or options
     * @throws IOException
     */
    public byte[] getReferenceFileContent(String fileName, boolean removeAfterReading) throws IOException {
        byte[] res = null;
        if (fileName!=null && options!=null) {
            String filename = getReferenceFileNamePath(fileName);
            // Throws FileNotFoundException if the file is missing. No stream is opened in that
            // case and the file is not removed.
            FileInputStream in = new FileInputStream(filename);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8096];
                int len;
                // The loop stops at the first read that returns 0 or less, which for a file
                // stream means end of file.
                while ( (len = in.read(buffer)) > 0 ) {
                    os.write(buffer, 0, len);
                }
                res = os.toByteArray();
            } finally {
                in.close();
                // The file is deleted even when reading failed partway.
                if (removeAfterReading) {
                    removeReference(fileName);
                }
            }
        }
        return res;
    }

    /**
     * Deletes the reference file
     * @param fileName relative reference name
     */
    void removeReference(String fileName) {
        String referenceFileName = getReferenceFileNamePath(fileName);
        File file = new File(referenceFileName);
        file.delete();
    }

}
