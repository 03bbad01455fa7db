/*
 * Checks Queue's terminate on its own: a dequeue blocked on an empty queue returns null once
 * terminate runs, and after terminate buffered items are dropped and dequeue no longer blocks.
 */
package kr.co.dormerex.greenframe.esb;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The listener buffer's terminate (its overflow rule is tested through DefaultListener in JmsMessagingTest).
 */
public class QueueTest {

	@Test
	public void terminateClearsAndReleasesABlockedDequeueWithNull() throws Exception {
		final Queue queue = new Queue();
		final Object[] taken = {"none"};
		Thread taker = new Thread() {
			public void run() {
				taken[0] = queue.dequeue();
			}
		};
		taker.start();
		// A timed join lets the test see the thread still blocked instead of hanging.
		taker.join(100);
		assertTrue(taker.isAlive()); // waits while empty
		queue.terminate();
		taker.join(2000);
		assertNull(taken[0]);
		queue.enqueue("a");
		queue.terminate();
		assertNull(queue.dequeue()); // buffered items are cleared, and nothing blocks any more
	}
}
