package com.brivelia.trustedx.client.axis;

import org.apache.axis.encoding.Base64;

/**
 * This class is used to convert binary data into base64-encoded
 * form, data is handled in blocks and can be concatenated.
 *
 */

public class EncodeBase64Block {

  /**
   * Holds the 0 to 2 bytes left after the last full group of 3. They are prepended to the next
   * call.
   */
  protected byte[] remainBytes = null;

  public EncodeBase64Block() {
    super();
  }

  public void init() {
    remainBytes = null;
  }

  /**
   * For example, a 65536-byte read encodes 65535 bytes into 87380 characters and keeps 1 byte.
   */
  public String getBlock(byte[] inputBuffer,int offset, int len) {
    byte[] merged = null;
    String result = null;

    //Add to the start of merged the remaining bytes from previous call
    if (remainBytes != null && remainBytes.length > 0) {

      merged = new byte[remainBytes.length + len];
      System.arraycopy(remainBytes,0,merged,0,remainBytes.length);
      System.arraycopy(inputBuffer,offset,merged,remainBytes.length,len);

    } else {
      //uses only the bytes from buffer
      merged = new byte[len];
      System.arraycopy(inputBuffer,offset,merged,0,len);
    }

    //encode only a multiple of 3 bytes so no padding is added in between
    int remainder = merged.length % 3;
    if (remainder == 0) {
      //#bytes is enough for encoding
      result = Base64.encode(merged);
      remainBytes = null;
    } else {
      //NOT enough -> accumulate for next call
      remainBytes = new byte[remainder];
      byte[] fullGroups = new byte[merged.length - remainder];
      int c = 0;
      for (int i = merged.length - remainder; i < merged.length; i++) {
        remainBytes[c++] = merged[i];
      }
      System.arraycopy(merged,0,fullGroups,0,merged.length - remainder);
      result = Base64.encode(fullGroups);
    }
    return result;
  }

  /**
   * One leftover byte encodes to 4 characters ending in "=="; two give 4 characters ending in "=".
   * Null means nothing was left.
   */
  public String lastBlock() throws Exception {
    //if 1 or 2 bytes remain, the encoder adds the padding
    String result = null;
    if (remainBytes != null && remainBytes .length > 0) {
      result = Base64.encode(remainBytes);
    }

    return result;
  }

}
