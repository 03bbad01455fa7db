/* Stand-in for TIBCO Rendezvous (com.tibco.tibrv), written from greenframe's calls; not vendor code. */
package com.tibco.tibrv;

public interface TibrvFtMonitorCallback {
	void onFtMonitor(TibrvFtMonitor monitor, String groupName, int numActiveMembers);
}
