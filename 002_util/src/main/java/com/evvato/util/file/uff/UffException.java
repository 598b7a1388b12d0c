/*
 * Unchecked exception holding only a message, so callers need not declare it.
 */
package com.evvato.util.file.uff;

public class UffException extends RuntimeException {
	private static final long serialVersionUID = 477930191541617205L;

	public UffException(String message) {
		super(message);
	}
}
