/* Stand-in for TIBCO Rendezvous (com.tibco.tibrv), written from greenframe's calls; not vendor code. */
package com.tibco.tibrv;

/** Called on a dispatcher thread for each message a listener receives. */
public interface TibrvMsgCallback {
	void onMsg(TibrvListener listener, TibrvMsg msg);
}
