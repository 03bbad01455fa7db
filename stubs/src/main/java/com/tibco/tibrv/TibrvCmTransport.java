/* Stand-in for TIBCO Rendezvous (com.tibco.tibrv), written from greenframe's calls; not vendor code. */
package com.tibco.tibrv;

/**
 * Certified delivery over a plain transport. Each send is delivered, then the advisory
 * _RV.INFO.RVCM.DELIVERY.CONFIRM.<subject> is published on the service when a certified receiver
 * took it, _RV.ERROR.RVCM.DELIVERY.FAILED.<subject> when none did. Name, ledger and relay agent
 * are accepted; nothing is kept on disk.
 */
public class TibrvCmTransport extends TibrvTransport {
	private final TibrvRvdTransport transport;

	private double defaultTimeLimit = 0;

	public TibrvCmTransport(TibrvRvdTransport transport, String cmName, boolean requestOld, String ledgerName, boolean syncLedger) throws TibrvException {
		this(transport);
	}

	public TibrvCmTransport(TibrvRvdTransport transport, String cmName, boolean requestOld, String ledgerName, boolean syncLedger, String relayAgent) throws TibrvException {
		this(transport);
	}

	TibrvCmTransport(TibrvRvdTransport transport) {
		super(transport.service);
		this.transport = transport;
	}

	TibrvTransport base() {
		return transport;
	}

	public void setDefaultTimeLimit(double timeLimit) throws TibrvException {
		// Only kept for toString. In real Rendezvous it bounds how long certified messages are
		// kept for redelivery; here no message ever expires.
		defaultTimeLimit = timeLimit;
	}

	public void send(TibrvMsg msg) throws TibrvException {
		String subject = msg.getSendSubject();
		if (publish(msg) > 0) {
			publish(advisory("INFO", "DELIVERY.CONFIRM", subject));
		} else {
			publish(advisory("ERROR", "DELIVERY.FAILED", subject));
		}
	}

	public String toString() {
		return "TibrvCmTransport[" + transport + ",timeLimit=" + defaultTimeLimit + "]";
	}
}
