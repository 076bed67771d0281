/*
 * Sibling of InvalidAssSubException under InvalidSubException, so catching the parent covers both;
 * being unchecked, it needs no throws clause, and constructors only forward arguments.
 */
package cn.norvofen.bigcaption.ass.parser.exception;

public class InvalidSRTSubException extends InvalidSubException {

	private static final long serialVersionUID = -8672533341983848962L;

	public InvalidSRTSubException() {
		super();
	}

	public InvalidSRTSubException(String message) {
		super(message);
	}

	public InvalidSRTSubException(Throwable cause) {
		super(cause);
	}

	public InvalidSRTSubException(String message, Throwable cause) {
		super(message, cause);
	}

}
