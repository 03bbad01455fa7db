/* Stand-in for TIBCO Rendezvous (com.tibco.tibrv), written from greenframe's calls; not vendor code. */
package com.tibco.tibrv;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the messages whose send subject matches its subject (wildcards allowed) on the
 * transport's service: each one is put on its queue and handed to callback.onMsg by the
 * queue's dispatcher.
 */
public class TibrvListener {
	static final List<TibrvListener> LISTENERS = new ArrayList<TibrvListener>();

	private final TibrvQueue queue;

	private final TibrvMsgCallback callback;

	private final TibrvTransport transport;

	private final String subject;

	private final Object closure;

	volatile boolean destroyed = false;

	public TibrvListener(TibrvQueue queue, TibrvMsgCallback callback, TibrvTransport transport, String subject, Object closure) throws TibrvException {
		this.queue = queue;
		this.callback = callback;
		this.transport = transport;
		this.subject = subject;
		this.closure = closure;
		synchronized (Tibrv.LOCK) {
			LISTENERS.add(this);
		}
	}

	public TibrvTransport getTransport() {
		return transport;
	}

	public String getSubject() {
		return subject;
	}

	public Object getClosure() {
		return closure;
	}

	/** No more deliveries; messages already queued are skipped. */
	public void destroy() {
		synchronized (Tibrv.LOCK) {
			destroyed = true;
			LISTENERS.remove(this);
		}
	}

	boolean isExplicitConfirm() {
		return false;
	}

	/** Called holding Tibrv.LOCK; worker is the queue member whose task this message is. */
	void deliver(TibrvMsg msg, TibrvCmQueueTransport worker) {
		final TibrvMsg copy = msg.copy();
		copy.worker = worker;
		queue.put(new Runnable() {
			public void run() {
				try {
					if (!destroyed) {
						callback.onMsg(TibrvListener.this, copy);
					}
				} finally {
					if (destroyed || !isExplicitConfirm()) {
						TibrvCmQueueTransport.release(copy);
					}
				}
			}
		});
	}
}
