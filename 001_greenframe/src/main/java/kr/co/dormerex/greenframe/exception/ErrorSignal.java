/*
 * Normalizes any Throwable to a greenFrameErrorSignal, so callers rethrow one unchecked type.
 */
package kr.co.dormerex.greenframe.exception;

/**
 * Turns any failure into the greenFrameErrorSignal that is thrown to the caller.
 */
public class ErrorSignal {

	/**
	 * A greenFrameErrorSignal is returned as it is; anything else is wrapped, keeping the cause,
	 * with the cause's class name as the error code.
	 */
	public static RuntimeException getNotifyException(Throwable e) {
		if (e instanceof greenFrameErrorSignal)
			return (greenFrameErrorSignal) e;
		// For example, a wrapped SQLException gets the code "SQLException" and keeps its message,
		// which may be null.
		return new greenFrameErrorSignal(e.getClass().getSimpleName(), e.getMessage(), e);
	}
}
