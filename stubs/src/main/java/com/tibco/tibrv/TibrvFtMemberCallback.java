/* Stand-in for TIBCO Rendezvous (com.tibco.tibrv), written from greenframe's calls; not vendor code. */
package com.tibco.tibrv;

/** action is TibrvFtMember.PREPARE_TO_ACTIVATE, ACTIVATE or DEACTIVATE. */
public interface TibrvFtMemberCallback {
	void onFtAction(TibrvFtMember member, String groupName, int action);
}
