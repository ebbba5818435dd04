package com.brivelia.trustedx.client.axis;

import org.apache.axis.encoding.Base64;

/**
 * This class is used to convert base64-encoded text into binary form,
 * data is handled in blocks and can be concatenated.
 *
 */

public class DecodeBase64Block {

  /**
   * Holds the 0 to 3 characters left after the last full group of 4. They are prepended to the
   * next call.
   */
  protected char[] remainChars = null;

  public DecodeBase64Block() {
    super();
  }

  public void init() {
    remainChars = null;
  }

  /**
   * For example, 10 characters after whitespace removal decode 8 of them into 6 bytes and keep 2
   * for the next call.
   */
  public byte[] getBlock(char[] inputBuffer,int offset, int len) {
    char[] merged = null;
    byte[] result = null;

    //Add to the start of merged the remaining chars from previous call
    if (remainChars != null && remainChars.length > 0) {

      merged = new char[remainChars.length + len];
      System.arraycopy(remainChars,0,merged,0,remainChars.length);
      System.arraycopy(inputBuffer,offset,merged,remainChars.length,len);

    } else {
      //uses only the chars from buffer
      merged = new char[len];
      System.arraycopy(inputBuffer,offset,merged,0,len);
    }
    //whitespace such as line breaks carries no data: drop it before grouping
    merged = new String(merged).replaceAll("\\s", "").toCharArray();

    //decode only a multiple of 4 chars, keep the rest for the next call
    int remainder = merged.length % 4;
    // Whitespace is removed after merging, so a group of 4 can span calls and line breaks.
    if (remainder == 0) {
      //#chars is enough for decoding
      result = Base64.decode(merged,0,merged.length);
      remainChars = null;
    } else {
      remainChars = new char[remainder];
      char[] fullGroups = new char[merged.length - remainder];
      int c = 0;
      for (int i = merged.length - remainder; i < merged.length; i++) {
        remainChars[c++] = merged[i];
      }
      System.arraycopy(merged,0,fullGroups,0,merged.length - remainder);

      result = Base64.decode(fullGroups,0,fullGroups.length);
    }
    return result;
  }

  public byte[] lastBlock() throws Exception {
    //any remaining chars that do not form a full group of 4 are a format error
    byte[] result = null;
    if (remainChars != null && remainChars .length > 0) {
      // getBlock never leaves exactly 4 characters, so any leftover at all is reported as a format
      // error. With nothing left, null is returned.
      if (remainChars.length != 4) {
        throw new TxAxisClientException("Base64DecodingFomatError");
      }
      result = Base64.decode(remainChars,0,remainChars.length);
    }

    return result;
  }

}
