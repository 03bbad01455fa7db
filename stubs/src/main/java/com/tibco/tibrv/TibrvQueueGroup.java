/* Stand-in for TIBCO Rendezvous (com.tibco.tibrv), written from greenframe's calls; not vendor code. */
package com.tibco.tibrv;

import java.util.ArrayList;
import java.util.List;

/** Queues served by one dispatcher; an earlier added queue is emptied first. */
public class TibrvQueueGroup {
	final List<TibrvQueue> queues = new ArrayList<TibrvQueue>();

	/**
	 * Here the order of add decides which queue is emptied first. Rendezvous picks among the
	 * queues of a group by their priority instead.
	 */
	public void add(TibrvQueue queue) throws TibrvException {
		synchronized (Tibrv.LOCK) {
			queues.add(queue);
			Tibrv.LOCK.notifyAll();
		}
	}
}
