package com.brivelia.trustedx.client.smartwrapper;

import com.brivelia.trustedx.client.axis.TxHttpTransport;
import com.brivelia.trustedx.client.smartwrapper.exception.ConfigurationException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;

import org.apache.axis.EngineConfiguration;
import org.apache.axis.types.HexBinary;

/**
 * Abstract class with reusable code for the smart data object.
 *
 */
public abstract class AbstractSmartDataRequest
{
    /**
     * Stays null until initRandom runs, so getRandomValue and getRandomString need initRandom
     * called first.
     */
    Random    random;

    /**
     * Kept equal to Constants.Namespace.WSSE.
     */
    static final String   WSSE_URI         = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd"; //$NON-NLS-1$
    static final String   URI_PWD_TEXT     = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText"; //$NON-NLS-1$
    /**
     * Abstract method.
     * Should include the request header
     */
    protected abstract void setHeader(SmartHeader _smartHeader);
    /**
     * Abstract method.
     * Should retrieve a hashtable with the request options.
     */
    protected abstract Hashtable getOptions () throws ConfigurationException;
    /**
     * Abstract method.
     * Should retrieve the request engine configuration
     */
    protected abstract EngineConfiguration getConfig();

    /**
     * Initializes the random data generator
     */
    protected synchronized void initRandom()
    {
        random = new Random();
    }
    /**
     * Fills a byte array with random values for reference use.
     * @param _bytes array to fill
     */
    protected synchronized void getRandomValue( byte[] _bytes)
    {
        // Synchronized because java.util.Random is shared by every caller of this instance.
        random.nextBytes(_bytes);
    }

    /**
     * Get random file name to store a reference
     * @return file name as String
     */
    String getRandomString()
    {
        // Ten random bytes hex-encode to a 20 character name, such as "0a1b2c3d4e5f60718293".
        byte[] b = new byte[10];
        getRandomValue(b);
        return HexBinary.encode(b);
    }
    /**
     * Reads the load directory from the request options
     * @return load directory location
     */
    String getLoadPath(Hashtable options) {
        // The key comes from TxHttpTransport.getReqParam with no parameter name. The result is
        // null if the options have no load path.
        return (String)options.get(TxHttpTransport.getReqParam("loadPath", null));
    }
    /**
     * Returns the full path for a reference file name
     * @param fileName relative reference name
     * @return full file path
     */
    String getReferenceFileNamePath(String fileName) {
        // A configuration failure is only printed, and then the method returns null as if there
        // were no options.
        Hashtable options = null;
        try {
            options = getOptions();
        } catch (ConfigurationException e) {
            e.printStackTrace();
        }
        if (options != null) {
            StringBuffer resFile = new StringBuffer();
            // A missing load path is appended as the text "null", unlike the response side, which
            // skips an empty save path.
            resFile.append(getLoadPath(options));
            resFile.append(File.separator);
            resFile.append(fileName);
            return resFile.toString();
        }
        return null;
    }

    /**
     * Stores large data contents in a reference file
     * @param content bytes binary contents
     * @return String with a reference name for the stored content
     * @throws IOException
     */
    String setReferenceContent(byte[] content) throws IOException {
        // The returned value is the bare reference name, not the full path, so callers can pass it
        // back to removeReference.
        String referenceName = getRandomString();
        String filename = getReferenceFileNamePath(referenceName);
        // Null options mean nothing is written and null is returned in place of a reference name.
        if (filename != null) {
            FileOutputStream out = new FileOutputStream(filename);
            try {
                out.write(content);
            } finally {
                // The close happens in finally, so the file handle is released even when the
                // write fails.
                out.close();
            }
            return referenceName;
        }
        return null;
    }

    /**
     * Deletes the reference file
     * @param fileName relative reference name
     */
    void removeReference(String fileName) {
        // When the options can't be read, the path is null and the File constructor throws
        // NullPointerException.
        String referenceFileName = getReferenceFileNamePath(fileName);
        File file = new File(referenceFileName);
        file.delete();
    }

    /**
     * True if it's a big String, false otherwise 
     * @param target string to check
     * @return true if it's big, false otherwise
     */
    static boolean isBig(String target)
    {
        // Strictly longer than FILE_REFERENCE_LIMIT characters. A string of exactly 76800
        // characters is not big.
        return (target.length() > Constants.FILE_REFERENCE_LIMIT);
    }
    /**
     * Return if the param name is configured to be attached as a file 
     * in axis+
     * @param name parameter name
     * @param options request options
     * @return true if the parameter is configured as a file
     */
    static boolean isAxisPlusTag(String name,Hashtable options)
    {
        boolean isOn = false;
        if (options != null) {
            // The tags option is a whitespace-separated list of parameter names. A null value
            // lists none.
            String data = (String) options.get(TxHttpTransport.getReqParam("tags", null));
            StringTokenizer tokenizer = new StringTokenizer(data == null ? "" : data);
            while (tokenizer.hasMoreElements())
            {
                String value = (String) tokenizer.nextElement();
                // Matching is exact and case-sensitive on whole tokens.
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
     * @param options request options
     * @return true if the parameter is configured as a base64 file
     */
    static boolean isAxisPlusTagAsBase64(String name, Hashtable options)
    {
        boolean isOn = false;
        if (options!=null) {
            String option = (String) options.get(TxHttpTransport.getReqParam("asBase64",name));
            // Anything other than "true", in any case, counts as false, and so does a missing
            // entry.
            if ((option != null) && ("true".equalsIgnoreCase(option))) 
            {
                isOn=true;
            }
        }
        return isOn;
    }

    /**
     * Used for checking a file value against a user configuration, 
     * for not having to send the Param Name
     * @param _isFile
     * @param paramName
     * @throws ConfigurationException
     */
    static void checkIsFile(boolean _isFile, String paramName, Hashtable options) throws ConfigurationException {
        // Throws ConfigurationException whenever the caller's file flag disagrees with the
        // configured tag list, in either direction.
        boolean isAlreadyAFile = isAxisPlusTag(paramName,options);
        if (_isFile != isAlreadyAFile) throw new ConfigurationException(paramName);
    }
    /**
     * Configure a request parameter as a file parsing options
     * @param paramName parameter name configuration
     * @param source configuration option for file source, string or file
     * @param sourceFormat configuration for file format, raw or base64
     * @throws ConfigurationException
     */
    void fileRequestTag(String paramName, String source, String sourceFormat) throws ConfigurationException
    {
        // Any source other than FILE, including null, removes the parameter from the tag list.
        if (Constants.Source.FILE.equals(source)) {
            SmartWrapperUtil.addTag(
                    getOptions(),
                    Constants.Option.REQUEST_TAGS, 
                    paramName);
            // The key has the form "Request.<paramName>.asBase64". For a parameter named Data it
            // is "Request.Data.asBase64". It is written in both branches, so the flag is reset
            // even when the parameter is no longer a file.
            getOptions().put(
                    new StringBuffer()
                    .append("Request")
                    .append(".") //$NON-NLS-1$
                    .append(paramName)
                    .append(".")
                    .append("asBase64")
                    .toString()
                    , Boolean.toString(Constants.SourceFormat.BASE64.equals(sourceFormat)));
            // The request log handler gets the same tag list and flag, so it stays in step with
            // the options table.
            putLogRequestOption( "tags", 
                    (String)getOptions().get(Constants.Option.REQUEST_TAGS));
            putLogRequestOption( paramName+"."+"asBase64",
                    Boolean.toString(Constants.SourceFormat.BASE64.equals(sourceFormat)));
        } else {
            // Only the tag list entry is removed. The asBase64 option below is still written.
            SmartWrapperUtil.removeTag(
                    getOptions(),
                    Constants.Option.REQUEST_TAGS,
                    paramName);
            getOptions().put(
                    new StringBuffer()
                    .append("Request")
                    .append(".") //$NON-NLS-1$
                    .append(paramName)
                    .append(".")
                    .append("asBase64")
                    .toString()
                    , Boolean.toString(Constants.SourceFormat.BASE64.equals(sourceFormat)));
            putLogRequestOption( "tags",
                    (String)getOptions().get(Constants.Option.REQUEST_TAGS));
            putLogRequestOption( paramName+"."+"asBase64",
                    Boolean.toString(Constants.SourceFormat.BASE64.equals(sourceFormat)));
        }
    }

    /**
     * Configure a response parameter as a file parsing options
     * @param paramName parameter name configuration
     * @param source configuration option for file source, string or file
     * @param sourceFormat configuration for file format, raw or base64
     * @throws ConfigurationException
     */
    void fileResponseTag(String paramName, String source, String sourceFormat) throws ConfigurationException
    {
        // Mirrors fileRequestTag, but uses the response tag list, "Response." keys and the
        // response log handler.
        if (Constants.Source.FILE.equals(source)) {
            SmartWrapperUtil.addTag(
                    getOptions(),
                    Constants.Option.RESPONSE_TAGS, 
                    paramName);
            getOptions().put(
                    new StringBuffer()
                    .append("Response")
                    .append(".") //$NON-NLS-1$
                    .append(paramName)
                    .append(".")
                    .append("asBase64")
                    .toString()
                    , Boolean.toString(Constants.SourceFormat.BASE64.equals(sourceFormat)));
            putLogResponseOption( "tags", 
                    (String)getOptions().get(Constants.Option.RESPONSE_TAGS));
            putLogResponseOption( paramName+"."+"asBase64",
                    Boolean.toString(Constants.SourceFormat.BASE64.equals(sourceFormat)));
        } else {
            SmartWrapperUtil.removeTag(
                    getOptions(),
                    Constants.Option.RESPONSE_TAGS,
                    paramName);
            getOptions().put(
                    new StringBuffer()
                    .append("Response")
                    .append(".") //$NON-NLS-1$
                    .append(paramName)
                    .append(".")
                    .append("asBase64")
                    .toString()
                    , Boolean.toString(Constants.SourceFormat.BASE64.equals(sourceFormat)));
            putLogResponseOption( "tags", 
                    (String)getOptions().get(Constants.Option.RESPONSE_TAGS));
            putLogResponseOption( paramName+"."+"asBase64",
                    Boolean.toString(Constants.SourceFormat.BASE64.equals(sourceFormat)));
        }
    }

    /**
     * Adds or sets a request axis+ logging configuration option.
     * @param name option name
     * @param value value of option
     * @throws ConfigurationException
     */
    void putLogRequestOption(String name, String value)
        throws ConfigurationException
    {
        try
        {
            // The handler is looked up by the QName "req-log". Axis configuration errors are
            // wrapped in the package's ConfigurationException.
            getConfig().getHandler(
                    new QName(Constants.Handler.LOG_REQUEST))
                    .setOption(name, value);
        }
        catch (org.apache.axis.ConfigurationException e)
        {
            throw new ConfigurationException(e);
        }
    }

    /**
     * Adds or sets a response axis+ logging configuration option.
     * @param name option name
     * @param value value of option
     * @throws ConfigurationException
     */
    void putLogResponseOption(String name, String value)
        throws ConfigurationException
    {
        try
        {
            // The handler is looked up by the QName "res-log".
            getConfig().getHandler(
                    new QName(Constants.Handler.LOG_RESPONSE))
                    .setOption(name, value);
        }
        catch (org.apache.axis.ConfigurationException e)
        {
            throw new ConfigurationException(e);
        }
    }

}
