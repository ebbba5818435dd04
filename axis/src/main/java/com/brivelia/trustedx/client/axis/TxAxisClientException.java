package com.brivelia.trustedx.client.axis;

/**
 * Clase para gestionar excepciones de cliente en el Client TxHttpSender
 */ 
public class TxAxisClientException extends java.lang.Exception {

	/**
	 * Exception raised by the transport handlers for HTTP status and log file conditions; the
	 * cause is kept when wrapping.
	 */
	public TxAxisClientException() {
	}
	public TxAxisClientException(String message) {
		super(message);
	}
	public TxAxisClientException(Throwable cause) {
		super(cause);
	}
	public TxAxisClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
