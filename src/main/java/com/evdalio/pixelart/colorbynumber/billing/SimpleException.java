package com.evdalio.pixelart.colorbynumber.billing;

/**
 * Exception that does not carry any error code.
 */
public class SimpleException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * With no message given, getMessage() returns null.
	 */
	public SimpleException() {}

	public SimpleException(String msg) { super(msg); }

}
