package com.brivelia.trustedx.client.smartwrapper.exception;

import com.brivelia.trustedx.client.smartwrapper.SmartWrapperException;

/** Throw if a serialization operation has been badly constructed or executed. */
public class SerializationException extends SmartWrapperException {

	/**
	 * Creates the exception without message or cause.
	 */
	public SerializationException() {
		super();
	}

	/**
	 * Set the message.
	 *
	 * @param message Message.
	 */
	public SerializationException(String message) {
		// The message is passed on verbatim, with no prefix or wrapping.
		super(message);
	}

	/**
	 * Sets the cause.
	 *
	 * @param cause Source exception.
	 */
	public SerializationException(Throwable cause) {
		super(cause);
	}

	/**
	 * Sets the message and cause.
	 *
	 * @param message Message.
	 * @param cause Source exception.
	 */
	public SerializationException(String message, Throwable cause) {
		// Both message and cause are passed through unchanged.
		super(message, cause);
	}
}
