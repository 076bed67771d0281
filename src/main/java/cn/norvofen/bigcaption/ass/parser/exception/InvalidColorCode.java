/*
 * Unchecked exception outside the InvalidSubException family, so handlers for that family do not
 * catch it; constructors forward message and cause unchanged.
 */
package cn.norvofen.bigcaption.ass.parser.exception;

public class InvalidColorCode extends RuntimeException {

	private static final long serialVersionUID = -4904697807940273825L;

	public InvalidColorCode() {
		super();
	}

	public InvalidColorCode(String message) {
		super(message);
	}

	public InvalidColorCode(Throwable cause) {
		super(cause);
	}

	public InvalidColorCode(String message, Throwable cause) {
		super(message, cause);
	}

}
