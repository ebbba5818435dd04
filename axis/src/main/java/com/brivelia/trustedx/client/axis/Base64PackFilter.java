package com.brivelia.trustedx.client.axis;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Hashtable;
import java.util.Random;

import org.apache.axis.encoding.Base64;
import org.apache.axis.types.HexBinary;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * This class is used to manage Base64 parameters and results when TrustedX client uses Axis SOAP engine.  
 *
 */
public class Base64PackFilter extends XMLFilterImpl {

	/**
	 * Maps local element names to TagInfo. It must be set before parsing, because startElement
	 * looks up every element.
	 */
	protected Hashtable       tags = null;
	protected Random          random = null;

	/**
	 * savePath: folder where to save the files when TX returns them. Can be null.
	 */
	protected String          savePath = null;

	//Used for writing encoded data
	protected FileOutputStream fos = null;
	protected OutputStreamWriter osw = null;

	protected String          name = null;
	protected TagInfo         currentActive = null;
	protected DecodeBase64Block decode = null;
	protected boolean         useRandomId = false;
	protected String          valueReqId = null;
	protected String          atrReqId = null;

	protected boolean         overwrite = false;

	public Base64PackFilter() {
		super();
	}

	public Base64PackFilter(XMLReader parent) {
		super(parent);
	}

	public void startDocument() throws org.xml.sax.SAXException {
		if (this.useRandomId)
			this.random = new Random();

		super.startDocument();
	}

	public void startElement(String uri, String local, String qname, Attributes atr) throws org.xml.sax.SAXException {
		try {
			//If need to get the RequestId from an attribute, get it from the first element that have the attribute
			if (!this.useRandomId && this.valueReqId == null && atr != null && atr.getLength() > 0) {
				// Only the first matching attribute sets the request id. Once valueReqId is set,
				// later values are ignored for the rest of the document.
				String requestId = atr.getValue("", this.atrReqId);
				if (requestId != null) {
					this.valueReqId = requestId;
				}
			}

			// Only the local name is used, so elements with the same local name in any namespace
			// all match.
			TagInfo ti = (TagInfo)this.tags.get(local);

			if (ti != null) {
				//This is a known tag containing the data for a parameter

				this.currentActive = ti;
				// The count is never reset within a document, so each appearance of a tag gets its
				// own file.
				this.currentActive.incrCount();

				if (this.valueReqId != null) {
					//we already have the request id, no need to continue
				} else {
					if (!this.useRandomId) {
						//if we haven't yet defined a request_id must fail
						throw new TxAxisClientException("RequestIDRequiredNotFound");
					} else {
						// Ten random bytes give a 20-character hex id. It is generated once and
						// then reused for every later tag in the document.
						byte rnd[] = new byte[10];
						this.random.nextBytes(rnd);
						this.valueReqId = HexBinary.encode(rnd);
					}
				}

				//build the name where to save the file
				StringBuffer sb2 = new StringBuffer();
				sb2.append(this.valueReqId);
				sb2.append("-");
				sb2.append(local);
				sb2.append("-");
				// For example, id "abc" and the second "Data" element give the name "abc-Data-2".
				sb2.append(this.currentActive.getCount()); //the distinct 1..n appearance of this tag 

				this.name = sb2.toString();

				String resultFileName = this.name;
				//Prepare the dir where to save the file if necessary
				if (this.savePath != null && this.savePath.length() != 0) {
					StringBuffer sb = new StringBuffer();
					sb.append(this.savePath);
					sb.append(File.separator);
					sb.append(this.name);

					resultFileName = sb.toString();
				}

				// Without a save path the name is relative and resolves against the working
				// directory.
				File f = new File(resultFileName);

				//The file must stay inside the save folder
				if (!isInsideSavePath(f))
					throw new SAXException("Response file name outside of save path: " + this.name);

				//If file exists and we cannot overwrite it => error
				if (f.canRead() && !this.overwrite)
					throw new TxAxisClientException("ResponseFileAlreadyExists");

				//Prepare the file to write the encoded data
				this.fos = new FileOutputStream(f);

				//If marked as base64 will be passed as base64 to server command
				if (this.currentActive.isHandleAsBase64()) {
					// Content marked as Base64 is stored as its text. Any other content is decoded
					// to binary as it arrives.
					this.osw = new OutputStreamWriter(this.fos,"US-ASCII");
				} else {
					//If NOT marked as base64 will be decoded from base64 to binary
					//to send to the server command
					decode = new DecodeBase64Block();
					decode.init();
				}

			}//end if ti!=null

			super.startElement(uri, local, qname, atr);

		} catch (Exception ex) {
			// fos is still null if the failure came before the file was opened. The resulting
			// exception is ignored here.
			try {fos.close(); } catch (Exception ex2) {}
			throw new org.xml.sax.SAXException(ex);	 
		}
	}

	public void endElement(String uri, String local, String qname) throws org.xml.sax.SAXException {
		//If we just saw the data of some of the tags that we are decoding
		if (this.currentActive != null) {

			try {
				//replace the content with the Base64-encoded name of the file
				char[] encoded = new String(Base64.encode(this.name.getBytes())).toCharArray();
				super.characters(encoded,0,encoded.length);

				if (!this.currentActive.isHandleAsBase64()) {
					// The result is not written. Since getBlock leaves at most 3 characters, this
					// only raises a format error when an incomplete group remains.
					decode.lastBlock();
				} else {
					osw.flush();
					osw.close();
				}

				fos.flush();
				// currentActive is cleared only on success.
				this.currentActive = null;
			} catch (Exception ex) {
				throw new org.xml.sax.SAXException(ex);
			} finally {
				try {fos.close(); } catch (Exception ex2) {}  
			}

		}

		super.endElement(uri, local, qname);
	}
	
	public void characters(char[] data, int start, int len) throws SAXException {
		try {
			//We have not seen a Base64 tag to encode, normal flow
			if (this.currentActive == null) {
				super.characters(data, start, len);
			} else {
				//we are inside a Base64 tag -> write to file
				if (this.currentActive.isHandleAsBase64()) {
					// Characters inside a tracked tag go only to the file and are not forwarded.
					// The file name replaces them in endElement.
					osw.write(data, start, len);
				} else {
					byte[] b = decode.getBlock(data,start,len);
					fos.write(b);
				}
			}
		} catch (Exception ex) {
			try {fos.close(); } catch (Exception ex2) {}
			throw new org.xml.sax.SAXException(ex);	 
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix test. The trailing
	 * separator keeps a base of "/data/out" from accepting "/data/outer/x".
	 */
	private boolean isInsideSavePath(File f) throws IOException {
		// With no save path, files go to the working directory, so the check compares against ".".
		File base = (this.savePath != null && this.savePath.length() != 0) ? new File(this.savePath) : new File(".");
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		return f.getCanonicalPath().startsWith(basePath);
	}

	//getters and setters
	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	public void setTags(Hashtable tags) {
		this.tags = tags;
	}

	public void setUseRandomId(boolean useRandomId) {
		this.useRandomId = useRandomId;
	}

	public void setAtrReqId(String atrReqId) {
		this.atrReqId = atrReqId;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}
}
