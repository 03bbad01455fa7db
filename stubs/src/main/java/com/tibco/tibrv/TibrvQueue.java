/* Stand-in for TIBCO Rendezvous (com.tibco.tibrv), written from greenframe's calls; not vendor code. */
package com.tibco.tibrv;

import java.util.LinkedList;

/** Holds the events (messages, timer ticks, FT actions) waiting for a dispatcher. */
public class TibrvQueue {
	final LinkedList<Runnable> events = new LinkedList<Runnable>();

	private String name = "";

	private boolean destroyed = false;

	public void setName(String name) {
		this.name = name;
	}

	/** Number of events waiting to be dispatched. */
	public int getCount() throws TibrvException {
		synchronized (Tibrv.LOCK) {
			return events.size();
		}
	}

	/** Drops what waits; later events are discarded. */
	public void destroy() {
		synchronized (Tibrv.LOCK) {
			destroyed = true;
			events.clear();
			Tibrv.LOCK.notifyAll();
		}
	}

	/** Called holding Tibrv.LOCK. */
	void put(Runnable event) {
		if (!destroyed) {
			events.add(event);
			Tibrv.LOCK.notifyAll();
		}
	}

	public String toString() {
		return "TibrvQueue[" + name + "]";
	}
}
