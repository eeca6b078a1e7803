package se.melsanor.stratigraph.core.sgx;

import se.melsanor.stratigraph.core.util.SGException;

/**
 * Thrown to indicate an exception during parsing or writing a SGX document.
 */
public final class SGXException extends SGException {

	/**
	 * Unique id used by java serialization.
	 */
	private static final long serialVersionUID = -8616817168711824273L;

	/**
	 * Creates a new SGX exception.
	 * 
	 * @param msg
	 *            The detail message.
	 */
	public SGXException(String msg) {
		super(msg);
	}

	/**
	 * Creates a new SGX exception. A formatting call will be executed on the
	 * message with the argument array.
	 * 
	 * @param msg
	 *            The detail message.
	 * @param args
	 *            The message arguments. Use {@link String#format} style.
	 */
	public SGXException(String msg, Object... args) {
		super(String.format(msg, args));
	}

	/**
	 * Creates a new SGX exception from its root cause. The detail message is
	 * composited from the message of the cause exception.
	 * 
	 * @param cause
	 *            The root cause.
	 */
	public SGXException(Throwable cause) {
		super(cause);
	}

	/**
	 * Create a new SGX exception.
	 * 
	 * @param msg
	 *            The detail message.
	 * @param cause
	 *            The root cause.
	 */
	public SGXException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
