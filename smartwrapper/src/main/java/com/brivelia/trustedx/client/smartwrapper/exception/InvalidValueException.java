package com.brivelia.trustedx.client.smartwrapper.exception;

import com.brivelia.trustedx.client.smartwrapper.SmartWrapperException;

/** Throw if a value is not valid. */
public class InvalidValueException extends SmartWrapperException {

	/**
	 * Creates the exception without message or cause.
	 */
	public InvalidValueException() {
		super();
	}

	/**
	 * Sets the message.
	 *
	 * @param string Message.
	 */
	public InvalidValueException(String string) {
		// The prefix has no space after the colon, e.g. "x" gives "invalid value:x".
		super ("invalid value:" + string);
	}

	/**
	 * Sets the cause.
	 *
	 * @param cause Source exception.
	 */
	public InvalidValueException(Throwable cause) {
		super(cause);
	}

	/**
	 * Sets the message and cause.
	 *
	 * @param message Message.
	 * @param cause Source exception.
	 */
	public InvalidValueException(String message, Throwable cause){
		// Unlike the other exceptions, this constructor also adds the "invalid value:" prefix to a
		// message passed with a cause.
		super("invalid value:" + message, cause);
	}
}
