/* Stand-in for TIBCO Rendezvous (com.tibco.tibrv), written from greenframe's calls; not vendor code. */
package com.tibco.tibrv;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches a fault-tolerance group (same service and group name): onFtMonitor reports the number
 * of active members when the monitor is created and whenever that number changes. The lost
 * interval is accepted only.
 */
public class TibrvFtMonitor {
	static final List<TibrvFtMonitor> MONITORS = new ArrayList<TibrvFtMonitor>();

	private final TibrvQueue queue;

	private final TibrvFtMonitorCallback callback;

	final TibrvTransport transport;

	private final String groupName;

	private final String key;

	private int reported = -1;

	private volatile boolean destroyed = false;

	public TibrvFtMonitor(TibrvQueue queue, TibrvFtMonitorCallback callback, TibrvTransport transport, String groupName, double lostInterval, Object closure) throws TibrvException {
		this.queue = queue;
		this.callback = callback;
		this.transport = transport;
		this.groupName = groupName;
		this.key = transport.service + "|" + groupName;
		synchronized (Tibrv.LOCK) {
			MONITORS.add(this);
			report(key, TibrvFtMember.countActive(key));
		}
	}

	public String getGroupName() {
		return groupName;
	}

	public void destroy() {
		synchronized (Tibrv.LOCK) {
			destroyed = true;
			MONITORS.remove(this);
		}
	}

	/** Called holding Tibrv.LOCK. */
	static void report(String key, final int active) {
		for (final TibrvFtMonitor monitor : MONITORS) {
			if (monitor.key.equals(key) && monitor.reported != active) {
				monitor.reported = active;
				monitor.queue.put(new Runnable() {
					public void run() {
						if (!monitor.destroyed) {
							monitor.callback.onFtMonitor(monitor, monitor.groupName, active);
						}
					}
				});
			}
		}
	}
}
