/*
 * Checks how greenFrameErrorSignal builds its message from a code and a text, and how
 * ErrorSignal.getNotifyException hands back an existing signal unchanged but wraps any other
 * exception in a new signal whose code is the exception's simple class name.
 */
package kr.co.dormerex.greenframe.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.IOException;

import org.junit.Test;

public class ErrorSignalTest {

	/** "code: message" and the code; getNotifyException keeps a signal (a subclass too) and wraps anything else. */
	@Test
	public void signalsKeepOrWrap() {
		greenFrameErrorSignal db = new greenFrameDBErrorSignal("DB001", "connection lost");
		assertEquals("DB001: connection lost", db.getMessage());
		assertEquals("DB001", db.getErrorCode());
		assertSame(db, ErrorSignal.getNotifyException(db));

		IOException io = new IOException("disk full");
		greenFrameErrorSignal wrapped = (greenFrameErrorSignal) ErrorSignal.getNotifyException(io);
		assertEquals("IOException: disk full", wrapped.getMessage());
		assertEquals("IOException", wrapped.getErrorCode());
		assertSame(io, wrapped.getCause());

		// When built from a code and a Throwable, the signal takes the cause's message text, but,
		// as asserted below, it does not record that Throwable as its cause.
		greenFrameErrorSignal fromCause = new greenFrameErrorSignal("E100", io);
		assertEquals("E100: disk full", fromCause.getMessage());
		assertNull(fromCause.getCause());
	}
}
