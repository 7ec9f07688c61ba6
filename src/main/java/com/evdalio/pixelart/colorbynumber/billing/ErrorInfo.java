package com.evdalio.pixelart.colorbynumber.billing;

/**
 * An error the store answered: its response code and its message.
 */
public class ErrorInfo {
	int code;
	String message;

	public ErrorInfo(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() { return code; }

	public String getMessage() { return message; }
}
