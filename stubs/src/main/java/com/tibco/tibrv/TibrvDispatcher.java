/* Stand-in for TIBCO Rendezvous (com.tibco.tibrv), written from greenframe's calls; not vendor code. */
package com.tibco.tibrv;

import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A daemon thread, started on construction, that runs the events of a queue or of a queue group
 * one after the other until destroy().
 */
public class TibrvDispatcher extends Thread {
	private static Log log = LogFactory.getLog(TibrvDispatcher.class);

	private final List<TibrvQueue> queues;

	private boolean destroyed = false;

	public TibrvDispatcher(TibrvQueue queue) {
		this(Collections.singletonList(queue));
	}

	public TibrvDispatcher(TibrvQueueGroup group) {
		this(group.queues);
	}

	private TibrvDispatcher(List<TibrvQueue> queues) {
		super("TibrvDispatcher");
		this.queues = queues;
		setDaemon(true);
		start();
	}

	public void run() {
		while (true) {
			Runnable event = null;
			synchronized (Tibrv.LOCK) {
				while (!destroyed && event == null) {
					for (TibrvQueue queue : queues) {
						if (!queue.events.isEmpty()) {
							event = queue.events.removeFirst();
							break;
						}
					}
					if (event == null) {
						try {
							Tibrv.LOCK.wait();
						} catch (InterruptedException e) {
							return;
						}
					}
				}
				if (destroyed) {
					return;
				}
			}
			try {
				event.run();
			} catch (Throwable e) {
				log.error("Callback failed on " + getName(), e);
			}
		}
	}

	/** Stops the thread after the callback it is running, if any; waiting events stay queued. */
	public void destroy() {
		synchronized (Tibrv.LOCK) {
			destroyed = true;
			Tibrv.LOCK.notifyAll();
		}
	}
}
