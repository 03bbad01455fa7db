/* Stand-in for TIBCO Rendezvous (com.tibco.tibrv), written from greenframe's calls; not vendor code. */
package com.tibco.tibrv;

/**
 * Certified listener, on a TibrvCmTransport or on a distributed queue member. With explicit
 * confirm a queue task lasts until confirmMsg, not just until the callback returns.
 */
public class TibrvCmListener extends TibrvListener {
	private volatile boolean explicitConfirm = false;

	public TibrvCmListener(TibrvQueue queue, TibrvMsgCallback callback, TibrvCmTransport transport, String subject, Object closure) throws TibrvException {
		super(queue, callback, transport, subject, closure);
		if (transport instanceof TibrvCmQueueTransport) {
			synchronized (Tibrv.LOCK) {
				((TibrvCmQueueTransport) transport).dq.assign();
			}
		}
	}

	public void setExplicitConfirm() {
		explicitConfirm = true;
	}

	public void confirmMsg(TibrvMsg msg) throws TibrvException {
		// Here this only ends a queue task. The real confirmMsg also confirms delivery to the
		// sender, which this stub already confirms at send time.
		TibrvCmQueueTransport.release(msg);
	}

	boolean isExplicitConfirm() {
		return explicitConfirm;
	}
}
