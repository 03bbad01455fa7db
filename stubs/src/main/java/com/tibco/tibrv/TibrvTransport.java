/* Stand-in for TIBCO Rendezvous (com.tibco.tibrv), written from greenframe's calls; not vendor code. */
package com.tibco.tibrv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A connection to the in-process bus. Transports with the same service string see each other's
 * messages; network and daemon play no part.
 */
public abstract class TibrvTransport {
	static final List<TibrvTransport> TRANSPORTS = new ArrayList<TibrvTransport>();

	/** Reply subjects of the requests waiting in sendRequest. */
	private static final Map<String, Inbox> INBOXES = new HashMap<String, Inbox>();

	private static long inboxCount = 0;

	final String service;

	private String description = "";

	boolean destroyed = false;

	TibrvTransport(String service) {
		this.service = (service == null) ? "" : service;
		synchronized (Tibrv.LOCK) {
			TRANSPORTS.add(this);
		}
	}

	/** The plain transport underneath; advisories meant for this process go to its listeners. */
	TibrvTransport base() {
		return this;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void send(TibrvMsg msg) throws TibrvException {
		publish(msg);
	}

	/**
	 * Sends msg with a new inbox as its reply subject and waits up to timeout seconds (no limit
	 * when negative) for the message sent to that inbox; null when none came.
	 */
	public TibrvMsg sendRequest(TibrvMsg msg, double timeout) throws TibrvException {
		TibrvMsg request = msg.copy();
		Inbox inbox = new Inbox();
		synchronized (Tibrv.LOCK) {
			request.replySubject = "_INBOX." + Integer.toHexString(System.identityHashCode(this)) + "." + (++inboxCount);
			INBOXES.put(request.replySubject, inbox);
		}
		try {
			send(request);
			long end = System.currentTimeMillis() + (long) (timeout * 1000);
			synchronized (Tibrv.LOCK) {
				long left = end - System.currentTimeMillis();
				while (inbox.reply == null && (timeout < 0 || left > 0)) {
					Tibrv.LOCK.wait(timeout < 0 ? 0 : left);
					left = end - System.currentTimeMillis();
				}
				return inbox.reply;
			}
		} catch (InterruptedException e) {
			throw new TibrvException("Interrupted while waiting for a reply", TibrvException.INTERRUPTED);
		} finally {
			synchronized (Tibrv.LOCK) {
				INBOXES.remove(request.replySubject);
			}
		}
	}

	/** Listeners, certified and queue transports and FT members on this transport stop too. */
	public void destroy() {
		synchronized (Tibrv.LOCK) {
			if (destroyed) {
				return;
			}
			destroyed = true;
			TRANSPORTS.remove(this);
			for (TibrvTransport transport : new ArrayList<TibrvTransport>(TRANSPORTS)) {
				if (transport.base() == this) {
					transport.destroy();
				}
			}
			for (TibrvFtMember member : new ArrayList<TibrvFtMember>(TibrvFtMember.MEMBERS)) {
				if (member.transport.base() == this) {
					member.destroy();
				}
			}
			for (TibrvFtMonitor monitor : new ArrayList<TibrvFtMonitor>(TibrvFtMonitor.MONITORS)) {
				if (monitor.transport.base() == this) {
					monitor.destroy();
				}
			}
		}
	}

	/**
	 * Puts msg on the queue of every live listener of this service whose subject matches; a
	 * distributed queue gets it once and gives it to one of its workers. Returns how many
	 * certified receivers (certified listeners, queues, a waiting inbox) took it.
	 */
	int publish(TibrvMsg msg) throws TibrvException {
		synchronized (Tibrv.LOCK) {
			if (destroyed) {
				throw new TibrvException("Transport destroyed", TibrvException.INVALID_TRANSPORT);
			}
			String subject = msg.getSendSubject();
			if (subject == null) {
				throw new TibrvException("Message has no send subject", TibrvException.INVALID_ARG);
			}
			Inbox inbox = INBOXES.get(subject);
			if (inbox != null) {
				if (!inbox.service.equals(service)) {
					return 0;
				}
				inbox.reply = msg.copy();
				Tibrv.LOCK.notifyAll();
				return 1;
			}
			int certified = 0;
			List<TibrvCmQueueTransport.Dq> queues = new ArrayList<TibrvCmQueueTransport.Dq>();
			for (TibrvListener listener : TibrvListener.LISTENERS) {
				TibrvTransport transport = listener.getTransport();
				if (transport.destroyed || !transport.service.equals(service) || !Tibrv.matches(listener.getSubject(), subject)) {
					continue;
				}
				if (transport instanceof TibrvCmQueueTransport) {
					TibrvCmQueueTransport.Dq dq = ((TibrvCmQueueTransport) transport).dq;
					if (!queues.contains(dq)) {
						queues.add(dq);
					}
				} else {
					listener.deliver(msg, null);
					if (listener instanceof TibrvCmListener) {
						certified++;
					}
				}
			}
			for (TibrvCmQueueTransport.Dq dq : queues) {
				dq.enqueue(msg);
				certified++;
			}
			return certified;
		}
	}

	/** An RVCM advisory, for example _RV.INFO.RVCM.DELIVERY.CONFIRM.<subject>. */
	static TibrvMsg advisory(String advClass, String name, String tail) {
		TibrvMsg msg = new TibrvMsg().put("ADV_CLASS", advClass).put("ADV_SOURCE", "RVCM").put("ADV_NAME", name + "." + tail);
		msg.sendSubject = "_RV." + advClass + ".RVCM." + name + "." + tail;
		return msg;
	}

	/** Delivers an advisory to the listeners of this process's transport only. */
	void advise(TibrvMsg msg) {
		synchronized (Tibrv.LOCK) {
			for (TibrvListener listener : TibrvListener.LISTENERS) {
				if (listener.getTransport().base() == base() && Tibrv.matches(listener.getSubject(), msg.sendSubject)) {
					listener.deliver(msg, null);
				}
			}
		}
	}

	private class Inbox {
		final String service = TibrvTransport.this.service;

		TibrvMsg reply;
	}
}
