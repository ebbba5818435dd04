package com.brivelia.trustedx.client.smartwrapper.exception;

import com.brivelia.trustedx.client.smartwrapper.SmartWrapperException;

/** Throw if some parser operation has been badly constructed or executed. */
public class ParserException extends SmartWrapperException {

	/**
	 * Creates the exception without message or cause.
	 */
	public ParserException() {
		super();
	}

	/**
	 * Set the message.
	 *
	 * @param message Message.
	 */
	public ParserException(String message) {
		// The message is passed on verbatim, with no prefix or wrapping.
		super(message);
	}

	/**
	 * Sets the cause.
	 *
	 * @param cause Source exception.
	 */
	public ParserException(Throwable cause) {
		super(cause);
	}

	/**
	 * Sets the message and cause.
	 *
	 * @param message Message.
	 * @param cause Source exception.
	 */
	public ParserException(String message, Throwable cause) {
		// Both message and cause are passed through unchanged.
		super(message, cause);
	}
}
