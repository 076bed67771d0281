/*
 * Unchecked RuntimeException subtype, unrelated to InvalidSubException, so callers need not
 * declare it; its constructors pass message and cause unchanged to RuntimeException.
 */
package cn.norvofen.bigcaption.ass.parser.exception;

public class InvalidFileException extends RuntimeException {

	private static final long serialVersionUID = -943455563476464982L;

	public InvalidFileException() {
		super();
	}

	public InvalidFileException(String message) {
		super(message);
	}

	public InvalidFileException(Throwable cause) {
		super(cause);
	}

	public InvalidFileException(String message, Throwable cause) {
		super(message, cause);
	}

}
