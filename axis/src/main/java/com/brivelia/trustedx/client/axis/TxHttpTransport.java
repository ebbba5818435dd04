package com.brivelia.trustedx.client.axis;

import org.apache.axis.AxisEngine;
import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.client.Call;
import org.apache.axis.client.Transport;

/**
 * Client transport registered as "tx-http"; options are looked up with dotted names built by the
 * getParam helpers.
 */
public class TxHttpTransport extends Transport {
	
	public static final String DEFAULT_TRANSPORT_NAME = "tx-http";
	
	/**
	 * Authentication Policy Header name 
	 */
	public static final String AUTHN_POLICY     = "TwsAuthN";
	
	// Configuration parameters
	
	/** {Request.loadPath}   */
	public static final String CONFIG_LOAD       = "loadPath";
	/** {Response.savePath}  */
	public static final String CONFIG_SAVE       = "savePath";
	/** {Response.useRandomId}  */
	public static final String CONFIG_RANDOM     = "useRandomId";   
	/** Names of the elements to handle */
	public static final String CONFIG_TAGS       = "tags";
	/** Whether an element value is handled as base64 */
	public static final String CONFIG_ASB64      = "asBase64";
	/** Override file if exists  */
	public static final String CONFIG_OVERWRITE  = "overwrite";   
	/** Request id attribute name */
	public static final String REQUEST_ID         = "RequestID";     
	
	/** TrustStore config {Truststore.*}  */
	public static final String CONFIG_TRUST           = "Truststore";   
	/** Keystore config  {Keystore.*}  */
	public static final String CONFIG_KEY             = "Keystore";  
	/** Proxy config {Proxy.*} */
	public static final String CONFIG_PROXY           = "Proxy";        
	/** Ssl config {Ssl.*} */
	public static final String CONFIG_SSL             = "Ssl";   
	/** If a section is active (Proxy, KeyStore, TxHttpSender,...) */
	public static final String CONFIG_ACTIVE          = "active";             
	/** To obtain the path of TrustStore-KeyStore */
	public static final String CONFIG_PATH            = "path";                   
	/** To obtain the password of TrustStore-KeyStore */ 
	public static final String CONFIG_PWD             = "password";            
	/** To obtain the keystore type keystore KEYSTORE_TYPE */ 
	public static final String CONFIG_TYPE            = "type"; 
	/** To obtain the host of the proxy machine  */ 
	public static final String CONFIG_HOST            = "host";    
	/** To obtain the port of the proxy machine */ 
	public static final String CONFIG_PORT            = "port";    
	/** To obtain the username for the proxy machine Optional */ 
	public static final String CONFIG_USERNAME        = "username";       
	/** Timeout for the connection Optional. If the option is not assigned, the timeout
	 * of the call is used. */ 
	public static final String CONFIG_TIMEOUT         = "Timeout";     
	/** AuthenticationPolicy Optional */ 
	public static final String CONFIG_AUTHN_POLICY    = "policy";       
	/** To accept certificates with critical extensions. Optional (Value "true" or "false"). */ 
	public static final String CONFIG_ALLOW_CRITICAL  = "allowCriticalExts";    
	/** If activated (value true) the certificate certification path is not checked.  
	 * Optional (Value "true" or "false"). Value by default: "false" */
	public static final String CONFIG_NO_VALIDATION   = "noValidation"; 
	/** It is to determine the validation policy.
	 * Optional (Value: PKIX or CHAIN). */
	public static final String CONFIG_VALIDATION_ALG   = "validation";  
	 
	/** Prefix of the request options */
	protected static final String CONFIG_REQUEST       = "Request";
	protected static final String CONFIG_RESPONSE      = "Response"; 


	protected static final String CONFIG_SEP           = ".";

	public static final String URL = "transport.url";

	private String action;
	
	/**
	 * Builds "path.option", or just "option" when path is null; for example getParam("path",
	 * "Truststore") gives "Truststore.path".
	 */
	public static String getParam(String option, String path) {
		StringBuffer optionName = new StringBuffer();
		if (path != null) {
			optionName.append(path).append(CONFIG_SEP);
		}
		optionName.append(option);
		return optionName.toString();
	}
	
	/**
	 * Same as getParam with a "Request." prefix; getReqParam("asBase64", "Data") gives
	 * "Request.Data.asBase64".
	 */
	public static String getReqParam(String option, String path) {
		StringBuffer optionName = new StringBuffer();
		optionName.append(CONFIG_REQUEST).append(CONFIG_SEP);
		if (path != null) {
			optionName.append(path).append(CONFIG_SEP);
		}
		optionName.append(option);
		return optionName.toString();
	}

	/**
	 * Same as getParam with a "Response." prefix; getRespParam("tags", null) gives
	 * "Response.tags".
	 */
	public static String getRespParam(String option, String path) {
		StringBuffer optionName = new StringBuffer();
		optionName.append(CONFIG_RESPONSE).append(CONFIG_SEP);
		if (path != null) {
			optionName.append(path).append(CONFIG_SEP);
		}
		optionName.append(option);
		return optionName.toString();
	}	
	
    public TxHttpTransport() {
        super();
        this.transportName = DEFAULT_TRANSPORT_NAME;
    }
	
    public TxHttpTransport(String url, String action) {
    	super();
    	this.transportName = DEFAULT_TRANSPORT_NAME;
    	this.url = url;
    	this.action = action;
    }

    public void setupMessageContextImpl(MessageContext mc,
                Call call, AxisEngine engine) throws AxisFault    {
    		// A SOAP action given in the constructor turns on SOAPAction use for every message set
    		// up by this transport.
    		if (action != null) {
    			mc.setUseSOAPAction(true);
    			mc.setSOAPActionURI(action);
    		}
	        // When no service is set yet, the SOAP action URI doubles as the target service name.
	        if (mc.getService() == null) {
	                mc.setTargetService(mc.getSOAPActionURI());  
	        }
    }
	
}
