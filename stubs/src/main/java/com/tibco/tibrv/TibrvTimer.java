/* Stand-in for TIBCO Rendezvous (com.tibco.tibrv), written from greenframe's calls; not vendor code. */
package com.tibco.tibrv;

import java.util.TimerTask;

/** Puts an onTimer event on its queue every interval seconds until destroy(). */
public class TibrvTimer {
	private final Object closure;

	private final TimerTask task;

	private volatile boolean destroyed = false;

	public TibrvTimer(final TibrvQueue queue, final TibrvTimerCallback callback, double interval, Object closure) throws TibrvException {
		this.closure = closure;
		final Runnable fire = new Runnable() {
			public void run() {
				if (!destroyed) {
					callback.onTimer(TibrvTimer.this);
				}
			}
		};
		task = new TimerTask() {
			public void run() {
				synchronized (Tibrv.LOCK) {
					queue.put(fire);
				}
			}
		};
		long period = (long) (interval * 1000);
		Tibrv.TIMER.schedule(task, period, period);
	}

	public Object getClosure() {
		return closure;
	}

	public void destroy() {
		destroyed = true;
		task.cancel();
	}
}
