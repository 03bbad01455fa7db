/* Stand-in for TIBCO Rendezvous (com.tibco.tibrv), written from greenframe's calls; not vendor code. */
package com.tibco.tibrv;

/** A plain transport; service picks the bus it joins, network and daemon are only kept. */
public class TibrvRvdTransport extends TibrvTransport {
	private final String network;

	private final String daemon;

	public TibrvRvdTransport(String service, String network, String daemon) throws TibrvException {
		super(service);
		this.network = network;
		this.daemon = daemon;
	}

	public String toString() {
		return "TibrvRvdTransport[service=" + service + ",network=" + network + ",daemon=" + daemon + "]";
	}
}
