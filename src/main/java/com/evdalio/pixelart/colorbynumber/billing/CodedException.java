/*
 * Checked exception carrying an ErrorInfo, readable through getError; every constructor delegates
 * down to the ErrorInfo-plus-cause constructor.
 */
package com.evdalio.pixelart.colorbynumber.billing;

public class CodedException extends Exception {
	ErrorInfo error;

	public CodedException(ErrorInfo error) { this(error, null); }

	public CodedException(int errorCode, String errorMessage) {
		this(new ErrorInfo(errorCode, errorMessage));
	}

	/**
	 * error must be non-null, since its getMessage supplies the exception message; wrap may be
	 * null.
	 */
	public CodedException(ErrorInfo error, Exception wrap) {
		super(error.getMessage(), wrap);
		this.error = error;
	}

	public CodedException(int errorCode, String errorMessage, Exception wrap) {
		this(new ErrorInfo(errorCode, errorMessage), wrap);
	}

	public ErrorInfo getError() { return error; }
}
