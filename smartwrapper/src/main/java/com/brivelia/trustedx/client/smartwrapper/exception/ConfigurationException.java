package com.brivelia.trustedx.client.smartwrapper.exception;

import com.brivelia.trustedx.client.smartwrapper.SmartWrapperException;

/** Throw if a configuration tag is not valid. */
public class ConfigurationException extends SmartWrapperException {

	/**
	 * Creates the exception without message or cause.
	 */
	public ConfigurationException() {
		super();
	}

	/**
	 * Sets the message.
	 *
	 * @param string Message.
	 */
	public ConfigurationException(String string) {
		// The argument is wrapped as a tag name, e.g. "foo" gives "Bad configuration for foo
		// tag."; the message cannot be passed through unchanged.
		super ("Bad configuration for " + string + " tag.");
	}

	/**
	 * Sets the cause.
	 *
	 * @param cause Source exception.
	 */
	public ConfigurationException(Throwable cause) {
		super(cause);
	}

	/**
	 * Sets the message and cause.
	 *
	 * @param message Message.
	 * @param cause Source exception.
	 */
	public ConfigurationException(String message, Throwable cause) {
		// Unlike the one-argument constructor, the message here is passed on verbatim.
		super(message, cause);
	}
}
