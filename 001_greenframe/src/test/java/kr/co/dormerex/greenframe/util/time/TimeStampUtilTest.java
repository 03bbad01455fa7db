/*
 * Checks TimeStampUtil's event time keys, parsing and formatting. Four threads first generate keys
 * at once to prove the keys are unique. Fixed date strings of every supported length are then
 * parsed and compared with instants built by SimpleDateFormat in the same default time zone.
 */
package kr.co.dormerex.greenframe.util.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class TimeStampUtilTest {

	/** Keys made in a burst on several threads (many within one millisecond) are 20 characters and all distinct. */
	@Test
	public void timeKeysAreDistinctWithinAMillisecond() throws Exception {
		// Synchronized because four threads add to it concurrently.
		final Set<String> keys = Collections.synchronizedSet(new HashSet<String>());
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			threads[t] = new Thread() {
				public void run() {
					// 20000 keys per thread is far more than one millisecond's worth. Many keys
					// therefore share a millisecond and must differ in their last characters.
					for (int i = 0; i < 20000; i++) {
						String key = TimeStampUtil.getCurrentEventTimeKey();
						keys.add(key.length() == 20 ? key : "bad length " + key);
					}
				}
			};
			threads[t].start();
		}
		for (Thread thread : threads)
			thread.join();
		// 4 × 20000 = 80000, so any duplicate key would shrink the set below that.
		assertEquals(80000, keys.size());
		Timestamp ts = TimeStampUtil.getTimestamp("2024-03-05 10:15:30.123");
		String key = TimeStampUtil.getEventTimeKeyFromTimestamp(ts);
		// The first 17 characters are the timestamp as yyyyMMddHHmmssSSS (2024-03-05 10:15:30.123
		// gives 20240305101530123), and three more characters follow.
		assertTrue(key, key.startsWith("20240305101530123") && key.length() == 20);
		// Parsing the 20-character key gives back the same instant.
		assertEquals(ts, TimeStampUtil.getTimestamp(key));
	}

	/** getTimestamp picks the format by length (null for other lengths or bad text); toTimeString's formats. */
	@Test
	public void parsesByLengthAndFormats() throws Exception {
		// Expected instants are parsed with the class's own detail pattern, so both sides use the
		// default time zone.
		SimpleDateFormat detail = new SimpleDateFormat(TimeStampUtil.FORMAT_DETAIL);
		long t = detail.parse("2024-03-05 10:15:30.123").getTime();
		long s = detail.parse("2024-03-05 10:15:30.000").getTime();
		long d = detail.parse("2024-03-05 00:00:00.000").getTime();
		assertEquals(t, TimeStampUtil.getTimestamp("2024-03-05 10:15:30.123").getTime());
		// Length picks the pattern. 23, 20 and 17 characters keep milliseconds; for 20 the last
		// three key characters are dropped. 19 and 14 keep whole seconds, and 10 and 8 give
		// midnight.
		assertEquals(t, TimeStampUtil.getTimestamp("20240305101530123002").getTime());
		assertEquals(s, TimeStampUtil.getTimestamp("2024-03-05 10:15:30").getTime());
		assertEquals(t, TimeStampUtil.getTimestamp("20240305101530123").getTime());
		assertEquals(s, TimeStampUtil.getTimestamp("20240305101530").getTime());
		assertEquals(d, TimeStampUtil.getTimestamp("2024-03-05").getTime());
		assertEquals(d, TimeStampUtil.getTimestamp("20240305").getTime());
		// Twelve characters match no supported length, so the result is null.
		assertNull(TimeStampUtil.getTimestamp("202403051015"));
		// The length is supported but the text does not parse: the result is null, not an
		// exception.
		assertNull(TimeStampUtil.getTimestamp("2024-xx-05"));

		Timestamp ts = new Timestamp(t);
		// The default format stops at seconds and drops .123.
		assertEquals("2024-03-05 10:15:30", TimeStampUtil.toTimeString(ts));
		// An empty format falls back to the same default format.
		assertEquals("2024-03-05 10:15:30", TimeStampUtil.toTimeString(ts, ""));
		assertEquals("20240305", TimeStampUtil.toTimeString(ts, TimeStampUtil.FORMAT_SIMPLE_DAY));
		// A null timestamp formats the current time.
		assertEquals(new SimpleDateFormat(TimeStampUtil.FORMAT_DAY).format(new java.util.Date()),
				TimeStampUtil.toTimeString(null, TimeStampUtil.FORMAT_DAY));
	}
}
