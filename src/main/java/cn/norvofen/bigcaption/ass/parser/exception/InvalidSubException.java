/*
 * Shared unchecked base for InvalidAssSubException and InvalidSRTSubException, letting callers
 * catch either with one handler; its constructors forward message and cause to RuntimeException.
 */
package cn.norvofen.bigcaption.ass.parser.exception;

public class InvalidSubException extends RuntimeException {

	private static final long serialVersionUID = -8431409375872882596L;

	public InvalidSubException() {
		super();
	}

	public InvalidSubException(String message) {
		super(message);
	}

	public InvalidSubException(Throwable cause) {
		super(cause);
	}

	public InvalidSubException(String message, Throwable cause) {
		super(message, cause);
	}

}
