/* Stand-in for TIBCO Rendezvous (com.tibco.tibrv), written from greenframe's calls; not vendor code. */
package com.tibco.tibrv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimerTask;

/**
 * Member of a fault-tolerance group (same service and group name). The activeGoal members with
 * the highest weight (earlier members first among equals) should be active: such a member gets
 * ACTIVATE once its activation interval has passed; an active member that is no longer ranked
 * gets DEACTIVATE as soon as the group has more active members than the goal, so a member that
 * outranks it takes over without a gap. The group is ranked again whenever a member joins or is
 * destroyed. Callbacks come through the member's queue; heartbeat and preparation are accepted.
 */
public class TibrvFtMember {
	public static final int PREPARE_TO_ACTIVATE = 1;

	public static final int ACTIVATE = 2;

	public static final int DEACTIVATE = 3;

	static final List<TibrvFtMember> MEMBERS = new ArrayList<TibrvFtMember>();

	private static final Comparator<TibrvFtMember> BY_WEIGHT = new Comparator<TibrvFtMember>() {
		public int compare(TibrvFtMember a, TibrvFtMember b) {
			return b.weight - a.weight;
		}
	};

	private final TibrvQueue queue;

	private final TibrvFtMemberCallback callback;

	final TibrvTransport transport;

	private final String groupName;

	private final String key;

	private final int weight;

	private final int activeGoal;

	private final double activation;

	private boolean active = false;

	private volatile boolean destroyed = false;

	private TimerTask activating;

	/**
	 * heartbeatInterval and preparationInterval are ignored here, so PREPARE_TO_ACTIVATE is never
	 * posted and a member leaves the group only through destroy(). Rendezvous posts
	 * PREPARE_TO_ACTIVATE ahead of ACTIVATE when the preparation interval is not zero.
	 */
	public TibrvFtMember(TibrvQueue queue, TibrvFtMemberCallback callback, TibrvTransport transport, String groupName, int weight, int activeGoal, double heartbeatInterval, double preparationInterval, double activationInterval, Object closure) throws TibrvException {
		this.queue = queue;
		this.callback = callback;
		this.transport = transport;
		this.groupName = groupName;
		this.key = transport.service + "|" + groupName;
		this.weight = weight;
		this.activeGoal = activeGoal;
		this.activation = activationInterval;
		synchronized (Tibrv.LOCK) {
			MEMBERS.add(this);
			rank(key);
		}
	}

	/** Leaves the group without a callback; the others are ranked again. */
	public void destroy() {
		synchronized (Tibrv.LOCK) {
			if (destroyed) {
				return;
			}
			destroyed = true;
			active = false;
			if (activating != null) {
				activating.cancel();
				activating = null;
			}
			MEMBERS.remove(this);
			rank(key);
		}
	}

	/** Called holding Tibrv.LOCK. */
	static int countActive(String key) {
		int count = 0;
		for (TibrvFtMember member : MEMBERS) {
			if (member.key.equals(key) && member.active) {
				count++;
			}
		}
		return count;
	}

	/** Called holding Tibrv.LOCK. */
	private static void rank(String key) {
		List<TibrvFtMember> group = new ArrayList<TibrvFtMember>();
		for (TibrvFtMember member : MEMBERS) {
			if (member.key.equals(key)) {
				group.add(member);
			}
		}
		Collections.sort(group, BY_WEIGHT);
		int active = countActive(key);
		for (int i = group.size() - 1; i >= 0; i--) {
			TibrvFtMember member = group.get(i);
			if (i < member.activeGoal) {
				if (!member.active && member.activating == null) {
					member.activateLater();
				}
				continue;
			}
			if (member.activating != null) {
				member.activating.cancel();
				member.activating = null;
			}
			if (member.active && active > member.activeGoal) {
				member.active = false;
				active--;
				member.post(DEACTIVATE);
			}
		}
		TibrvFtMonitor.report(key, active);
	}

	private void activateLater() {
		activating = new TimerTask() {
			public void run() {
				synchronized (Tibrv.LOCK) {
					if (activating == this && !destroyed) {
						activating = null;
						active = true;
						post(ACTIVATE);
						rank(key);
					}
				}
			}
		};
		Tibrv.TIMER.schedule(activating, (long) (activation * 1000));
	}

	private void post(final int action) {
		queue.put(new Runnable() {
			public void run() {
				if (!destroyed) {
					callback.onFtAction(TibrvFtMember.this, groupName, action);
				}
			}
		});
	}
}
