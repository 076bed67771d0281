/*
 * Unchecked exception under InvalidSubException, so one catch of InvalidSubException also takes
 * it; each constructor hands its message and cause straight to the parent.
 */
package cn.norvofen.bigcaption.ass.parser.exception;

public class InvalidAssSubException extends InvalidSubException {

	private static final long serialVersionUID = 8942033846085284666L;

	public InvalidAssSubException() {
		super();
	}

	public InvalidAssSubException(String message) {
		super(message);
	}

	public InvalidAssSubException(Throwable cause) {
		super(cause);
	}

	public InvalidAssSubException(String message, Throwable cause) {
		super(message, cause);
	}

}
