package com.brivelia.trustedx.client.axis;

/**
 * Configuration and state of one tag handled by the Base64 pack/unpack filters:
 * whether its content is handled as Base64 text, and how many times it has
 * appeared in the current message.
 */
public class TagInfo {

	protected boolean handleAsBase64 = false;
	/**
	 * Never reset. genHashTableOfTags creates fresh TagInfo objects for each request and response,
	 * so numbering starts at 1 each time.
	 */
	protected int     count = 0;

	public void setHandleAsBase64(boolean handleAsBase64) {
		this.handleAsBase64 = handleAsBase64;
	}

	public boolean isHandleAsBase64() {
		return this.handleAsBase64;
	}

	/**
	 * Counts one more appearance of the tag.
	 */
	public void incrCount() {
		this.count++;
	}

	/**
	 * @return the number of appearances counted, 1..n for the distinct appearances
	 */
	public int getCount() {
		return this.count;
	}
}
