/*
 * Checked exception thrown by the node service, wrapping any underlying failure as its cause.
 */
package us.syroria.caterpillar.exception;

/**
 * Generic information services exception.
 */
public class GlobalsException extends Exception {

	public GlobalsException(String message) {
		super(message);
	}

	public GlobalsException(String message, Throwable cause) {
		super(message, cause);
	}

}
