/*
 * Keeps one ActivityHandler per thread and BPEL name in a synchronized Hashtable. The composite
 * key, for example "42,order", lets threads using the same BPEL keep separate handlers.
 */
package kr.co.dormerex.greenframe.fos.greenflow;

import java.util.Hashtable;

class ActivityManager {
	// handlers keyed by "<thread id>,<bpel name>"
	private Hashtable<String, ActivityHandler> activities = new Hashtable<String, ActivityHandler>();

	public boolean isExist(long threadid, String bpelName) {
		return activities.containsKey(threadid + "," + bpelName);
	}

	public ActivityHandler getActivityHandler(long threadid, String bpelName) {
		return activities.get(threadid + "," + bpelName);
	}

	public void removeActivityHandler(long threadid, String bpelName) {
		// A handler must exist for the key: get otherwise returns null and clear throws
		// NullPointerException. Clearing first also empties the list for anyone still holding it.
		activities.get(threadid + "," + bpelName).getActivityList().clear();
		activities.remove(threadid + "," + bpelName);
	}

	public void addActivityHandler(long threadid, String bpelName, ActivityHandler ah) {
		activities.put(threadid + "," + bpelName, ah);
	}
}
