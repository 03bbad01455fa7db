/* Stand-in for TIBCO Rendezvous (com.tibco.tibrv), written from greenframe's calls; not vendor code. */
package com.tibco.tibrv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/**
 * Member of a distributed queue (same service and queue name). Each message sent to a subject the
 * members' certified listeners listen on goes to exactly one worker: the free worker (fewer running
 * tasks than its worker tasks) with the highest worker weight, taking turns among equals. When no
 * worker is free the message waits unassigned. A task ends when the callback returns, or with
 * explicit confirm when the listener confirms the message.
 * The first member becomes the scheduler once its activation interval has passed and gets
 * _RV.INFO.RVCM.QUEUE.SCHEDULER.ACTIVE.<queue name> on its transport; on destroy it gets
 * ..._RV.INFO.RVCM.QUEUE.SCHEDULER.INACTIVE.<queue name> and the next member takes over the same
 * way. Scheduler weight and heartbeat are accepted only.
 */
public class TibrvCmQueueTransport extends TibrvCmTransport {
	private static final Map<String, Dq> QUEUES = new HashMap<String, Dq>();

	final Dq dq;

	private int workerWeight;

	private int workerTasks;

	private int tasks = 0;

	private final double activation;

	private boolean scheduler = false;

	private TimerTask promotion;

	public TibrvCmQueueTransport(TibrvRvdTransport transport, String cmName, int workerWeight, int workerTasks, int schedulerWeight, double schedulerHeartbeat, double schedulerActivation) throws TibrvException {
		super(transport);
		this.workerWeight = workerWeight;
		this.workerTasks = workerTasks;
		this.activation = schedulerActivation;
		synchronized (Tibrv.LOCK) {
			String key = service + "|" + cmName;
			Dq queue = QUEUES.get(key);
			if (queue == null) {
				queue = new Dq(key, cmName);
				QUEUES.put(key, queue);
			}
			dq = queue;
			dq.members.add(this);
			if (dq.members.size() == 1) {
				promoteLater();
			}
		}
	}

	public void setWorkerWeight(int workerWeight) throws TibrvException {
		synchronized (Tibrv.LOCK) {
			this.workerWeight = workerWeight;
		}
	}

	public void setWorkerTasks(int workerTasks) throws TibrvException {
		synchronized (Tibrv.LOCK) {
			this.workerTasks = workerTasks;
			dq.assign();
		}
	}

	/** Messages of this queue that wait for a free worker. */
	public int getUnassignedMessageCount() throws TibrvException {
		synchronized (Tibrv.LOCK) {
			return dq.pending.size();
		}
	}

	public void destroy() {
		synchronized (Tibrv.LOCK) {
			if (!destroyed) {
				boolean first = dq.members.indexOf(this) == 0;
				dq.members.remove(this);
				if (promotion != null) {
					promotion.cancel();
					promotion = null;
				}
				if (scheduler) {
					scheduler = false;
					advise(advisory("INFO", "QUEUE.SCHEDULER.INACTIVE", dq.name));
				}
				if (dq.members.isEmpty()) {
					QUEUES.remove(dq.key);
				} else if (first) {
					dq.members.get(0).promoteLater();
				}
			}
			super.destroy();
		}
	}

	private void promoteLater() {
		promotion = new TimerTask() {
			public void run() {
				synchronized (Tibrv.LOCK) {
					if (promotion == this && !destroyed) {
						promotion = null;
						scheduler = true;
						advise(advisory("INFO", "QUEUE.SCHEDULER.ACTIVE", dq.name));
					}
				}
			}
		};
		Tibrv.TIMER.schedule(promotion, (long) (activation * 1000));
	}

	/** A live certified listener of this worker for the subject, or null. */
	private TibrvListener listenerFor(String subject) {
		for (TibrvListener listener : TibrvListener.LISTENERS) {
			if (listener.getTransport() == this && Tibrv.matches(listener.getSubject(), subject)) {
				return listener;
			}
		}
		return null;
	}

	/** Ends the task a delivered message holds (once) and hands out what waits. */
	static void release(TibrvMsg msg) {
		synchronized (Tibrv.LOCK) {
			TibrvCmQueueTransport worker = msg.worker;
			if (worker != null) {
				msg.worker = null;
				worker.tasks--;
				worker.dq.assign();
			}
		}
	}

	/** One distributed queue: its members in joining order and its unassigned messages. */
	static class Dq {
		final String key;

		final String name;

		final List<TibrvCmQueueTransport> members = new ArrayList<TibrvCmQueueTransport>();

		final LinkedList<TibrvMsg> pending = new LinkedList<TibrvMsg>();

		private int next = 0;

		Dq(String key, String name) {
			this.key = key;
			this.name = name;
		}

		/** Called holding Tibrv.LOCK. */
		void enqueue(TibrvMsg msg) {
			pending.add(msg.copy());
			assign();
		}

		/** Gives waiting messages, oldest first, to free workers. */
		void assign() {
			while (!pending.isEmpty()) {
				TibrvMsg msg = pending.getFirst();
				TibrvCmQueueTransport worker = null;
				TibrvListener listener = null;
				int count = members.size();
				for (int i = 0; i < count; i++) {
					TibrvCmQueueTransport member = members.get((next + i) % count);
					if (member.tasks >= member.workerTasks || (worker != null && member.workerWeight <= worker.workerWeight)) {
						continue;
					}
					TibrvListener found = member.listenerFor(msg.getSendSubject());
					if (found != null) {
						worker = member;
						listener = found;
					}
				}
				if (worker == null) {
					return;
				}
				pending.removeFirst();
				next = (members.indexOf(worker) + 1) % count;
				worker.tasks++;
				listener.deliver(msg, worker);
			}
		}
	}
}
