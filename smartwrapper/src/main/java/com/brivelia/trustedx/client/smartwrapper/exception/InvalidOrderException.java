package com.brivelia.trustedx.client.smartwrapper.exception;

import com.brivelia.trustedx.client.smartwrapper.SmartWrapperException;

/** Throw if a method on the service has been called in a wrong order or premature. */
public class InvalidOrderException extends SmartWrapperException {

	/**
	 * Creates the exception without message or cause.
	 */
	public InvalidOrderException() {
		super();
	}

	/**
	 * Set message.
	 *
	 * @param string Message.
	 */
	public InvalidOrderException(String string) {
		// The argument is the name of the method that must run first, e.g. "init" gives "Previous
		// call to init method is needed."
		super ("Previous call to " + string + " method is needed.");
	}

	/**
	 * Set cause.
	 *
	 * @param cause Source exception.
	 */
	public InvalidOrderException(Throwable cause) {
		super(cause);
	}

	/**
	 * Set message and cause.
	 *
	 * @param message Message.
	 * @param cause Source exception.
	 */
	public InvalidOrderException(String message, Throwable cause) {
		// Here the message is passed on verbatim, without the "Previous call" wording.
		super(message, cause);
	}
}
