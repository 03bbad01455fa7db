/* Stand-in for TIBCO Rendezvous (com.tibco.tibrv), written from greenframe's calls; not vendor code. */
package com.tibco.tibrv;

import java.util.ArrayList;
import java.util.Timer;

/**
 * Entry point of the in-process bus that stands in for the Rendezvous daemon. Every transport,
 * listener, queue and fault-tolerance member in the JVM shares this one registry, guarded by
 * LOCK; dispatcher threads and request callers wait on LOCK too.
 */
public class Tibrv {
	static final Object LOCK = new Object();

	/** Runs timers and the delayed scheduler/FT activations; a daemon thread. */
	static final Timer TIMER = new Timer("TibrvTimer", true);

	private static final TibrvQueue DEFAULT_QUEUE = new TibrvQueue();

	private static int openCount = 0;

	/**
	 * open never fails in this stub. The real Tibrv.open loads the Rendezvous native library and
	 * throws TibrvException when it cannot.
	 */
	public static void open() throws TibrvException {
		synchronized (LOCK) {
			openCount++;
		}
	}

	/** The implementation argument is accepted; there is only the in-process one. */
	public static void open(int implementation) throws TibrvException {
		open();
	}

	/** Opens and closes pair up; the last close destroys every transport. */
	public static void close() throws TibrvException {
		synchronized (LOCK) {
			if (openCount > 0 && --openCount == 0) {
				for (TibrvTransport transport : new ArrayList<TibrvTransport>(TibrvTransport.TRANSPORTS)) {
					transport.destroy();
				}
			}
		}
	}

	public static TibrvQueue defaultQueue() {
		return DEFAULT_QUEUE;
	}

	/**
	 * Rendezvous subject matching on dot-separated elements: "*" matches one element, ">" as the
	 * last element matches one or more remaining elements. "A.*.C" matches "A.B.C"; "A.>" matches
	 * "A.B" and "A.B.C" but not "A".
	 */
	static boolean matches(String pattern, String subject) {
		String[] p = pattern.split("\\.", -1);
		String[] s = subject.split("\\.", -1);
		for (int i = 0; i < p.length; i++) {
			if (p[i].equals(">") && i == p.length - 1) {
				return s.length > i;
			}
			if (i >= s.length || !(p[i].equals("*") || p[i].equals(s[i]))) {
				return false;
			}
		}
		return p.length == s.length;
	}
}
