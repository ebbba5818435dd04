package com.brivelia.trustedx.client.axis;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import org.apache.axis.encoding.Base64;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * This class is used to manage TrustedX results that use Base64 encoded parameters with Axis SOAP engine.
 *
 */

public class Base64UnPackFilter extends XMLFilterImpl {

  /*
   * Tags to intercept
   */
  protected Hashtable       tags = null;

  /*
   * Path where to pick-up the files with the content to Base64 encode 
   */
  protected String          loadPath = null;

  /*
   * Name of the file to Base64 encode 
   */
  protected StringBuffer    name = null;
  /*
   * Base64Encoder used to encode the content
   */
  protected EncodeBase64Block encoder = null;

  /*
   * Data of the parameter to be encoded 
   */
  protected TagInfo         currentActive = null;

  /*
   * RequestId of this operation
   */
  protected String          valueReqId = null;
  protected boolean         useRandomId = false;

  protected String          atrReqId = null;

  public Base64UnPackFilter() {
    super();
  }

  public Base64UnPackFilter(XMLReader parent) {
    super(parent);
  }

  public void startElement(String uri, String local, String qname, Attributes atr) throws org.xml.sax.SAXException {

    //If need to get the RequestId from an attribute, get it from the first element that have the attribute
    if (!this.useRandomId && this.valueReqId == null && atr != null && atr.getLength() > 0) {
      String requestId = atr.getValue("", this.atrReqId);
      if (requestId != null) {
        this.valueReqId = requestId;
      }
    }


    //check if this is one of the tag we are interested
    TagInfo ti = (TagInfo)this.tags.get(local);
    // The name buffer starts fresh for each tracked tag. Text of nested elements inside it is
    // collected too.
    if (ti != null) {
      currentActive = ti;
      //we must retrieve the name of the file containing the data
      name = new StringBuffer();
    }
    
    super.startElement(uri, local, qname, atr);

  }

  public void endElement(String uri, String local, String qname) throws org.xml.sax.SAXException {
    {
      //If we just saw the data of some of the tags that we are decoding
      if (currentActive != null) {

        FileInputStream fis = null;
        try {
          //Prepare the dir from where to load the file if necessary
          String resultFileName = null;
          if (this.loadPath != null && this.loadPath.length() > 0) {
            StringBuffer sb = new StringBuffer();
            sb.append(this.loadPath);
            sb.append(File.separator);
            // The content is the Base64 of the file name. It is decoded with the platform default
            // charset, matching Base64PackFilter.
            sb.append(new String(Base64.decode(name.toString())));

            resultFileName = sb.toString();
          } else {
            resultFileName = new String(Base64.decode(name.toString()));
          }

          int r = 0;
          boolean finish = false;
          // A missing file raises an exception, which is wrapped in a SAXException.
          fis = new FileInputStream(resultFileName);

          //normal case -> we need to read the data into memory as binary
          //and make it a base 64 encoding
          if (!currentActive.isHandleAsBase64()) {
            // The file is read in 64 KiB pieces. The encoder carries 0 to 2 leftover bytes between
            // reads, so padding appears only at the end.
            byte b[] = new byte[65536];
            String encstr = null;
            if (encoder == null)
              encoder = new EncodeBase64Block();

            // The encoder is reused across tags; init clears leftover bytes from a previous tag.
            encoder.init();

            while (!finish) {
              r = fis.read(b);
              if (r > 0) {
                //pass the encoded block on in smaller chunks
                sendChars(encoder.getBlock(b,0,r).toCharArray());
              } else {
                encstr = encoder.lastBlock();
                if (encstr != null)
                  sendChars(encstr.toCharArray());

                finish = true;
              }
            }//end while
          } else {
            // Content already marked as Base64 is passed through as text, in pieces of up to 1024
            // characters, without re-encoding.
            InputStreamReader isr = new InputStreamReader(fis,"US-ASCII");
            char b[] = new char[1024];
            while (!finish) {
              r = isr.read(b);
              if (r == -1) finish = true;
              else super.characters(b,0,r);
            }
            isr.close();
          }

          //no more chars from now on!!!
          fis.close();
          currentActive = null;
        } catch (Exception ex) {
          throw new org.xml.sax.SAXException(ex);  
        } finally {
            try { if (fis != null) fis.close(); } catch (Exception ex2) {}
        }
      }

      super.endElement(uri, local, qname);
    }
  }

  /**
   * The element text is the Base64 file name, so it is collected instead of being forwarded.
   */
  public void characters(char[] data, int start, int len) throws org.xml.sax.SAXException {
    //We have not seen a tag w/base64 content to read, normal flow
    if (currentActive == null) {
      super.characters(data, start, len);
    } else {
      //we are inside a Base64 tag -> must feed the file name
      name.append(data,start,len);
    }
  }

  /**
   * For example, 2500 characters go out as 1024, 1024 and 452.
   */
  protected void sendChars(char[] buff) throws Exception {
    int maxChars = 1024;
    int offset = 0;
    int accchars = buff.length;

    while (accchars > 0) {
      //pass the chars on in chunks of at most maxChars
      if (accchars > maxChars) {
        super.characters(buff,offset,maxChars);
        accchars -= maxChars;
        offset += maxChars;
      } else {
        super.characters(buff,offset,accchars);
        accchars = 0;
      }
    }
  }


  //getters and setters
  public void setLoadPath(String loadPath) {
    this.loadPath = loadPath;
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
  
  /**
   * This is null whenever useRandomId is set, because the attribute is read only when it is off.
   */
  public String getValueReqId() {
    return this.valueReqId;
  }

}
