/*
 * Sends an Axis request over HTTP and turns the reply into the call's response message. invoke
 * first fixes the options table: the handler's own options, or else those of the transport chain
 * registered under the call's transport name. configureHttp, genHashTableOfTags, handleRequest and
 * handleResponse all read that field, so invoke must set it before calling any of them. The SOAP
 * part is streamed through a SAX filter into a chunked POST body. The reply is read back through a
 * second filter and installed as the response message. The transformer and reader are built once
 * per instance and reused by both the request and the response transform.
 */
package com.brivelia.trustedx.client.axis;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.SimpleTargetedChain;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.utils.JavaUtils;
import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class TxHttpSender extends BasicHandler {
	
	/**
	 * Identity transformer; it serializes whatever SAX events the filter chain emits.
	 */
	private Transformer  transformer;
	private XMLReader    reader;
	private Logger log = Logger.getLogger(TxHttpSender.class.getName());
	
	/**
	 * The constructor fails with an exception if the Xerces SAX parser class cannot be loaded.
	 */
	public TxHttpSender() throws Exception {
		long t0 = System.currentTimeMillis();
		transformer = TransformerFactory.newInstance().newTransformer();
		reader      = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
		// These three features stop the parser from loading external general entities, external
		// parameter entities and external DTDs while reading message XML.
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		long t1 = System.currentTimeMillis();
		log.debug("Create SAX stuff :"+ (t1-t0) );
	}
	
	public void invoke(MessageContext msgContext) throws AxisFault {

		Socket socket = null;
		
		try {
			// Obtain options 
			options = this.getOptions();
			// With no options configured on the handler itself, it falls back to the options of
			// the transport chain found under the transport name, for example "tx-http".
			if (options == null) {
				options = ((SimpleTargetedChain) msgContext.getAxisEngine().getConfig().getTransport(
						new QName("", msgContext.getTransportName()))).getOptions();
			}

			Message     msg          = msgContext.getRequestMessage();       

			String      soapAction   = msgContext.getSOAPActionURI();    

			MimeHeaders mimeHeaders  = msg.getMimeHeaders() ;  

			// Connect to remote host and talk to it if you can.
			SendSoapHttpStream sendSoapHttpStream = new SendSoapHttpStream();
			// configureHttp must run before init, because init works from the URL, timeout,
			// keystore, proxy and SSL settings set here.
			this.configureHttp(sendSoapHttpStream, msgContext);
			
			sendSoapHttpStream.init();
			socket = sendSoapHttpStream.getSocket();

			// Header names are lowercased, so MIME headers whose names differ only in case
			// collapse to one entry, and the last value wins.
			Hashtable  requestHttpHeaders  =  new   Hashtable();  
			for (Iterator it = mimeHeaders.getAllHeaders() ; it.hasNext() ; ) {
				MimeHeader mh = (MimeHeader)it.next();
				requestHttpHeaders.put(mh.getName().toLowerCase(), mh.getValue());
			}
			// Written after the loop, so it replaces any SOAPAction MIME header. Hashtable rejects
			// null values, so a call with no SOAPAction URI fails here with an AxisFault.
			requestHttpHeaders.put("SOAPAction".toLowerCase(), soapAction);

			OutputStream requestHttpBody = 
				sendSoapHttpStream.initChunkedTransfer(socket, 
						requestHttpHeaders, null, "POST");

			// The whole SOAP part is buffered in memory before it is filtered into the request
			// body.
			byte[] requestBytes = msg.getSOAPPartAsBytes();
			ByteArrayInputStream bytesBody = new ByteArrayInputStream(requestBytes);
			this.handleRequest(bytesBody,requestHttpBody);

			

			// We are ready to read result
			int result = sendSoapHttpStream.initProcessResponse(socket);  

			// Only success and internal-error statuses go on to read the body. Any other status
			// aborts the call.
			if (!sendSoapHttpStream.isSuccesfulStatus(result) 
					&& !sendSoapHttpStream.isInternalErrorStatus(result)) {
				// This should be handle from SendSoapHttpStream !
				throw new TxAxisClientException("HttpResponseNotExpected");
			}

			Hashtable responseHttpHeaders = new Hashtable();  

			// Fills responseHttpHeaders as a side effect; they are copied into the Axis message
			// below.
			InputStream responseHttpBody =        
				sendSoapHttpStream.getTransferInputStream(socket, responseHttpHeaders);

			ByteArrayOutputStream bytesResult = new ByteArrayOutputStream();
			this.handleResponse(responseHttpBody, bytesResult);			
			byte[] respBytes = bytesResult.toByteArray();

			// The body has been fully copied into bytesResult by now, so the socket can be closed
			// before the response message is built.
			socket.close();

			
			org.apache.axis.message.MimeHeaders axisMimeHeaders = new org.apache.axis.message.MimeHeaders();
			// Hashtable enumeration order is unspecified, so response headers may be added in a
			// different order from how they arrived.
			for (Enumeration e = responseHttpHeaders.keys() ; e.hasMoreElements() ;) {
				String key = (String)e.nextElement();
				axisMimeHeaders.addHeader(key, (String) responseHttpHeaders.get(key));
			}

			// Passing false tells Axis that respBytes hold the complete envelope rather than only
			// the body.
			Message responseMsg  =  new  Message(respBytes, false, axisMimeHeaders);  

			responseMsg.setMessageType(Message.RESPONSE);  

			msgContext.setResponseMessage(responseMsg);  

		} catch(Exception e ){
			// Close failures are swallowed so that the original exception stays the cause of the
			// AxisFault.
			if (socket != null) {
				try { socket.close(); } catch(Exception e2) {}
			}
			throw new AxisFault("TxHttpSenderError", e);
		}
	}
	
		
	/**
	 * Configura la petición HTTP
	 */
	protected void configureHttp(SendSoapHttpStream sendSoapHttpStream, MessageContext msgContext) throws Exception {

		///// Url

		sendSoapHttpStream.setUrl(msgContext.getStrProp(TxHttpTransport.URL));

		///// Timeout  {Timeout}

		int timeout = msgContext.getTimeout();
		// Uses the unprefixed key "Timeout". A value such as "30000" overrides the call timeout,
		// and a non-numeric value makes parseInt throw.
		String httpTimeout = (String) options.get(TxHttpTransport.getParam(
				TxHttpTransport.CONFIG_TIMEOUT, null));
		if (httpTimeout != null) timeout = Integer.parseInt(httpTimeout);
		sendSoapHttpStream.setTimeout(timeout);

		// Truststore {Truststore.*}

		sendSoapHttpStream.setUseTrustStore(JavaUtils.isTrue(
				options.get(TxHttpTransport.getParam(
						TxHttpTransport.CONFIG_ACTIVE, TxHttpTransport.CONFIG_TRUST))));
		// With a path, getParam joins the path and the option with a dot, so this key is
		// "Truststore.path"; the password key is "Truststore.password".
		String trustPath = (String) options.get(TxHttpTransport.getParam(
				TxHttpTransport.CONFIG_PATH, TxHttpTransport.CONFIG_TRUST));
		String trustPwd  = (String) options.get(TxHttpTransport.getParam(
				TxHttpTransport.CONFIG_PWD, TxHttpTransport.CONFIG_TRUST));
		
		sendSoapHttpStream.setTrustPath(trustPath);
		sendSoapHttpStream.setTrustPwd(trustPwd);      

		// Keystore : {Keystore.*}
	
		sendSoapHttpStream.setUseKeystore(JavaUtils.isTrue(
				options.get(TxHttpTransport.getParam(
						TxHttpTransport.CONFIG_ACTIVE, TxHttpTransport.CONFIG_KEY))));
		String keyPath = (String) options.get(TxHttpTransport.getParam(
				TxHttpTransport.CONFIG_PATH, TxHttpTransport.CONFIG_KEY));
		String keyPwd  = (String) options.get(TxHttpTransport.getParam(
				TxHttpTransport.CONFIG_PWD, TxHttpTransport.CONFIG_KEY));
		// Reads "Keystore.type", the keystore type handed to the stream together with the path and
		// password.
		String keyType = (String) options.get(TxHttpTransport.getParam(
				TxHttpTransport.CONFIG_TYPE, TxHttpTransport.CONFIG_KEY));

		sendSoapHttpStream.setKeyPath(keyPath);
		sendSoapHttpStream.setKeyPwd(keyPwd);
		sendSoapHttpStream.setKeyType(keyType);

		// Proxy {Proxy.*}

		sendSoapHttpStream.setProxy(JavaUtils.isTrue(
				options.get(TxHttpTransport.getParam(
						TxHttpTransport.CONFIG_ACTIVE, TxHttpTransport.CONFIG_PROXY))));	
		// Host and port are passed through as strings; "Proxy.port" is not parsed here.
		String proxyHost = (String) options.get(TxHttpTransport.getParam(
				TxHttpTransport.CONFIG_HOST, TxHttpTransport.CONFIG_PROXY));
		String proxyPort = (String) options.get(TxHttpTransport.getParam(
				TxHttpTransport.CONFIG_PORT, TxHttpTransport.CONFIG_PROXY));
		String proxyUser = (String) options.get(TxHttpTransport.getParam(
				TxHttpTransport.CONFIG_USERNAME, TxHttpTransport.CONFIG_PROXY));
		String proxyPwd  = (String) options.get(TxHttpTransport.getParam(
				TxHttpTransport.CONFIG_PWD, TxHttpTransport.CONFIG_PROXY));

		sendSoapHttpStream.setProxyHost(proxyHost);
		sendSoapHttpStream.setProxyPort(proxyPort);
		// Proxy credentials are set only when both username and password exist; username "u" and
		// password "p" give "u:p".
		if (proxyUser != null && proxyPwd != null) {       
			sendSoapHttpStream.setProxyUserInfo(proxyUser+":"+proxyPwd);
		}

		// Ssl {Ssl.*}

		sendSoapHttpStream.setAllowCriticalExtensions(JavaUtils.isTrue(
				options.get(TxHttpTransport.getParam(
						TxHttpTransport.CONFIG_ALLOW_CRITICAL, TxHttpTransport.CONFIG_SSL))));
		// isTrue on a missing key yields false, so each SSL flag defaults to off unless
		// configured.
		sendSoapHttpStream.setUseNoValidation(JavaUtils.isTrue(
				options.get(TxHttpTransport.getParam(
						TxHttpTransport.CONFIG_NO_VALIDATION, TxHttpTransport.CONFIG_SSL)))); 
		sendSoapHttpStream.setValidationAlg(
				(String) options.get(TxHttpTransport.getParam(
				TxHttpTransport.CONFIG_VALIDATION_ALG, TxHttpTransport.CONFIG_SSL))); 		

	}
	
	
	
	
	/**
	 * Escribe en un hashtable los tags con su configuracion
	 *
	 */
	protected Hashtable genHashTableOfTags(String tags, boolean isRequest) throws Exception {
		
		// Maps each whitespace-separated tag name to a TagInfo. A null tags string lists
		// no tag. A tag without its own asBase64 option is not
		// handled as Base64.
		Hashtable      tagTable      = new Hashtable();
		// Recomputed on every pass, so one tag's setting never carries over to the next.
		boolean        tagAsBase64   = false;
		StringTokenizer st           = new StringTokenizer(tags == null ? "" : tags);
	
		while (st.hasMoreElements()) {

			String tag = (String) st.nextElement();
			String asBase64Value = null;

			// Request and response tags use separate keys; tag "Doc" reads "Request.Doc.asBase64"
			// or "Response.Doc.asBase64".
			if (isRequest) 
				asBase64Value = (String) options.get(TxHttpTransport.getReqParam(
						TxHttpTransport.CONFIG_ASB64, tag));
			else 
				asBase64Value = (String) options.get(TxHttpTransport.getRespParam(
						TxHttpTransport.CONFIG_ASB64, tag));
			
			tagAsBase64 = asBase64Value != null && JavaUtils.isTrue(asBase64Value);
			
			TagInfo tagInfo = new TagInfo();
			tagInfo.setHandleAsBase64(tagAsBase64);

			// A tag listed twice yields the same TagInfo settings, so the repeated put changes
			// nothing.
			tagTable.put(tag, tagInfo);
		}			

		return tagTable;
	}
	
	
	

	/**
	 * Trata la Request 
	 */
	protected void handleRequest(InputStream input, OutputStream os) throws Exception {

		long t0 = System.currentTimeMillis();
		// The filter wraps the shared reader and is configured from the "Request."-prefixed
		// options before parsing.
		Base64UnPackFilter b64   = new Base64UnPackFilter(reader);   

		// {Request.loadPath}
		b64.setLoadPath((String) options.get(TxHttpTransport.getReqParam(TxHttpTransport.CONFIG_LOAD, null)));
		// {Request.tags}
		b64.setTags(this.genHashTableOfTags(
				(String) options.get(TxHttpTransport.getReqParam(TxHttpTransport.CONFIG_TAGS, null)), true));

		// The transform parses the input through the filter and writes the filtered XML into the
		// request body.
		SAXSource source = new SAXSource(b64, new InputSource(input));
		transformer.transform(source, new StreamResult(os));

		// Streams are closed only after a successful transform; on failure, invoke's catch closes
		// the socket instead.
		os.close();
		input.close();

		long t1 = System.currentTimeMillis();
		log.debug("TotalParseReq :" + (t1 - t0) );

	}


	/**
	 * Trata la Response 
	 */
	protected void handleResponse(InputStream input, OutputStream os) throws Exception {

		long t0 = System.currentTimeMillis();

		// The response side uses the "Response."-prefixed options and also sets a save path,
		// random ids and overwrite behavior.
		Base64PackFilter b64 = new Base64PackFilter(reader);

		// {Response.savePath}
		b64.setSavePath((String) options.get(TxHttpTransport.getRespParam(TxHttpTransport.CONFIG_SAVE, null)));
		// {Response.tags}
		b64.setTags(this.genHashTableOfTags(
				(String) options.get(TxHttpTransport.getRespParam(TxHttpTransport.CONFIG_TAGS, null)), false));
		// {Response.useRandomId}
		b64.setUseRandomId(JavaUtils.isTrue(
				options.get(TxHttpTransport.getRespParam(TxHttpTransport.CONFIG_RANDOM, null))));  
		// Fixes the request-id attribute name to "RequestID"; it is not read from options.
		b64.setAtrReqId(TxHttpTransport.REQUEST_ID);
		// {Response.overwrite}
		b64.setOverwrite(JavaUtils.isTrue(
				options.get(TxHttpTransport.getRespParam(TxHttpTransport.CONFIG_OVERWRITE, null))));	  


		// The filtered response XML is written into invoke's ByteArrayOutputStream, which becomes
		// the Axis response bytes.
		SAXSource source = new SAXSource(b64, new InputSource(input));
		transformer.transform(source, new StreamResult(os));
		
		os.close();
		input.close();

		long t1 = System.currentTimeMillis();
		log.debug("TotalParseResponse :" + (t1 - t0) );

	}  
}
