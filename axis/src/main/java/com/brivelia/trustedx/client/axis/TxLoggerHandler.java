/*
 * Writes a copy of the current SOAP message to a new XML file, passing it first through a SAX
 * filter configured from unprefixed options ("loadPath", "tags", "<tag>.asBase64"). Setting the
 * "active" option to exactly "false" turns the handler off. Each file name comes from random
 * bytes, and the "savePath" and "overwrite" options decide where it goes and whether an existing
 * file may be replaced.
 */
package com.brivelia.trustedx.client.axis;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.types.HexBinary;
import org.apache.axis.utils.JavaUtils;
import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Clase para hacer logging de SOAP
 */

public class TxLoggerHandler extends BasicHandler {

	private Transformer  transformer;
	private XMLReader    reader;  
	/**
	 * One generator per instance; it supplies the random file-name prefix.
	 */
	private Random       random;
	private Logger log = Logger.getLogger(TxLoggerHandler.class.getName());
	
	public TxLoggerHandler() throws Exception {
		long t0 = System.currentTimeMillis();
		transformer = TransformerFactory.newInstance().newTransformer();
		reader      = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		long t1 = System.currentTimeMillis();
		log.debug("Create SAX stuff :"+ (t1-t0) );
		random  = new Random();
	}

	public void invoke(MessageContext msgContext) throws AxisFault{

		try {
			// Obtain options
			options = this.getOptions();
			// Only the exact string "false" disables logging; a missing option or any other value
			// leaves it on.
			String active = (String) options.get("active");
			if ("false".equals(active)) {
				return;
			}

			byte[]     msg  = msgContext.getCurrentMessage().getSOAPPartAsBytes();   
			ByteArrayInputStream is = new ByteArrayInputStream(msg);

			// Ten random bytes hex-encode to 20 characters, giving a name such as "<20 hex
			// chars>-TxLogger". The name is also stored in the handler's name field.
			byte[] bytes = new byte[10];
			random.nextBytes(bytes);
			String num = HexBinary.encode(bytes);
			StringBuffer strb = new StringBuffer();
			strb.append(num).append("-").append("TxLogger");
			name = strb.toString();    

			String savePath = (String) options.get(TxHttpTransport.getParam(
					TxHttpTransport.CONFIG_SAVE, null));
			boolean overwrite = JavaUtils.isTrue(
					options.get(TxHttpTransport.getParam(TxHttpTransport.CONFIG_OVERWRITE, null)));

			strb = new StringBuffer();
			// With a null or empty savePath, the file is created relative to the working
			// directory.
			if (savePath != null && savePath.length() > 0) {
				strb.append(savePath).append(File.separator);
			}  
			strb.append(name).append(".xml");

			File f = new File(strb.toString());
			FileOutputStream os = null;

			// An existing readable file with the same name is kept unless "overwrite" is true, and
			// the call fails instead.
			if (f.canRead() && !overwrite) throw new TxAxisClientException("LogFileAlreadyExists");
			else os = new FileOutputStream(f); 


			// handleMessage takes ownership of both streams and closes them.
			this.handleMessage(is,os);
		} catch(Exception e ){
			throw new AxisFault("TxLoggerError", e);
		}
	}


	/**
	 * Trata el mensaje 
	 */
	protected void handleMessage(InputStream input, OutputStream os) throws Exception {

		long t0 = System.currentTimeMillis();

		// The filter is configured from unprefixed keys, unlike the sender's "Request." keys.
		Base64UnPackFilter b64 = new Base64UnPackFilter(reader);  

		// {loadPath}
		b64.setLoadPath((String) options.get(TxHttpTransport.getParam(
				TxHttpTransport.CONFIG_LOAD, null)));
		// tags
		b64.setTags(this.genHashTableOfTags(
				(String) options.get(TxHttpTransport.getParam(
						TxHttpTransport.CONFIG_TAGS, null))));

		SAXSource source = new SAXSource(b64, new InputSource(input));
		// The finally block closes the file and the input even when the transform fails.
		try {
			transformer.transform(source, new StreamResult(os));
		} finally {
			os.close();
			input.close();
		}

		long t1 = System.currentTimeMillis();
		log.debug("TotalParseLog :" + (t1 - t0) );
	}

	/**
	 * Escribe en un hashtable los tags con su configuracion
	 *
	 */
	protected Hashtable genHashTableOfTags(String tags) throws Exception {
		
		Hashtable      tagTable      = new Hashtable();
		boolean        tagAsBase64   = false;
		StringTokenizer st           = new StringTokenizer(tags == null ? "" : tags);
		
		while (st.hasMoreElements()) {

			String tag = (String) st.nextElement();
			// For tag "Doc" this reads "Doc.asBase64"; a missing or non-true value leaves the tag
			// out of Base64 handling.
			String asBase64Value = (String) options.get(TxHttpTransport.getParam(
						TxHttpTransport.CONFIG_ASB64, tag));
			
			tagAsBase64 = asBase64Value != null && JavaUtils.isTrue(asBase64Value);
			
			TagInfo tagInfo = new TagInfo();
			tagInfo.setHandleAsBase64(tagAsBase64);

			tagTable.put(tag, tagInfo);
		}			

		return tagTable;
	}
}
