/* Stand-in for TIBCO Rendezvous (com.tibco.tibrv), written from greenframe's calls; not vendor code. */
package com.tibco.tibrv;

/** A failed call; error carries the status number (CMessage reports it in its error codes). */
public class TibrvException extends Exception {
	private static final long serialVersionUID = 1L;

	/* Status numbers used by this stand-in. */
	static final int INVALID_ARG = 4;
	static final int INVALID_TRANSPORT = 7;
	static final int NOT_FOUND = 35;
	static final int CONVERSION_FAILED = 29;
	static final int INTERRUPTED = 42;

	public int error;

	public TibrvException(String message, int error) {
		super(message);
		this.error = error;
	}
}
