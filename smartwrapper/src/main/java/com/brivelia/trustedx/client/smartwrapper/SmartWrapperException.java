package com.brivelia.trustedx.client.smartwrapper;

/**
 * Base class of the checked exceptions thrown by the smart wrappers (see the exception package).
 */
public class SmartWrapperException extends Exception {

    /**
     * Creates the exception without message or cause.
     */
    public SmartWrapperException() {
        // getMessage returns null for an exception built this way.
        super();
    }

    /**
     * Sets the message.
     *
     * @param message Message.
     */
    public SmartWrapperException(String message) {
        super(message);
    }

    /**
     * Sets the cause.
     *
     * @param cause Source exception.
     */
    public SmartWrapperException(Throwable cause) {
        // With only a cause, the message comes from the cause's toString, as Exception does for a
        // non-null cause.
        super(cause);
    }

    /**
     * Sets the message and cause.
     *
     * @param message Message.
     * @param cause Source exception.
     */
    public SmartWrapperException(String message, Throwable cause) {
        super(message, cause);
    }
}
