/*
 * Attaches itself to one class's log4j logger at INFO and keeps each message's text, so tests can
 * search the messages with find. close detaches it and clears the level, so later loggers fall
 * back to their parent's level.
 */
package kr.co.dormerex.greenframe.fos.greenflow;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Collects the messages one class logs (commons-logging goes to log4j here).
 */
class LogCapture extends AppenderSkeleton {
	private final List<String> lines = new CopyOnWriteArrayList<String>();
	private final Logger logger;

	LogCapture(Class<?> clazz) {
		logger = Logger.getLogger(clazz);
		logger.setLevel(Level.INFO);
		logger.addAppender(this);
	}

	protected void append(LoggingEvent event) {
		// String.valueOf turns a null message into "null" instead of failing.
		lines.add(String.valueOf(event.getMessage()));
	}

	/** The first line holding every part, or null. */
	String find(String... parts) {
		for (String line : lines) {
			boolean all = true;
			for (String part : parts)
				all &= line.contains(part);
			if (all)
				return line;
		}
		return null;
	}

	public void close() {
		logger.removeAppender(this);
		logger.setLevel(null);
	}

	public boolean requiresLayout() {
		return false;
	}
}
