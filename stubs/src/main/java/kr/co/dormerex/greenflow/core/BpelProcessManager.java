/* Plain stand-in for the maker's BPEL engine (kr.co.dormerex.greenflow), written from greenframe's calls; no vendor
 * code. Runs processes, in the caller's thread or, in parallel mode, on its pool of WFThreadSize threads, and counts
 * the runs going on so that shutdown can let them finish. The engine's MBeans are not rebuilt. */
package kr.co.dormerex.greenflow.core;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kr.co.dormerex.greenflow.core.activity.BpelProcess;
import kr.co.dormerex.greenflow.repository.AbstractBpelRepository;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BpelProcessManager {
	private static Log log = LogFactory.getLog(BpelProcessManager.class);

	private int wfThreadSize = 10;
	private ExecutorService threadPool;
	private int running = 0;

	public int getWFThreadSize() {
		return wfThreadSize;
	}

	/**
	 * The pool size; it takes effect when the pool is made, at the first parallel run.
	 */
	public void setWFThreadSize(int wfThreadSize) {
		this.wfThreadSize = wfThreadSize;
	}

	/**
	 * The stand-in registers no MBeans, so there is nothing to unregister.
	 */
	public void unregisterMBeanBpelRepository(AbstractBpelRepository repository) {
	}

	/**
	 * Runs the process with the thread's current execution context set to the process's own. In parallel mode the
	 * run goes to the pool, and the caller waits for its end only when waitForEnd is set.
	 */
	public void execute(final BpelProcess process, boolean parallelMode, boolean waitForEnd) throws InterruptedException, ExecutionException {
		Runnable run = new Runnable() {
			public void run() {
				BpelExecutionContext outer = BpelExecutionContext.current.get();
				BpelExecutionContext.current.set(process.getBpelExecutionContext());
				try {
					process.perform();
				} finally {
					BpelExecutionContext.current.set(outer);
					ended();
				}
			}
		};
		synchronized (this) {
			running++;
		}
		if (!parallelMode) {
			run.run();
			return;
		}
		Future<?> future;
		try {
			future = getThreadPool().submit(run);
		} catch (RuntimeException e) {
			ended();
			throw e;
		}
		if (waitForEnd)
			future.get();
	}

	/**
	 * Waits up to timeoutMillis for the runs going on to end, then shuts the pool down (later parallel runs are
	 * refused). True when no run was left.
	 */
	public synchronized boolean shutdown(long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		for (long left = timeoutMillis; running > 0 && left > 0; left = end - System.currentTimeMillis())
			wait(left);
		if (running > 0)
			log.warn(running + " BPEL runs had not ended after " + timeoutMillis + " ms");
		if (threadPool != null)
			threadPool.shutdown();
		return running == 0;
	}

	private synchronized ExecutorService getThreadPool() {
		if (threadPool == null)
			threadPool = Executors.newFixedThreadPool(wfThreadSize);
		return threadPool;
	}

	private synchronized void ended() {
		running--;
		notifyAll();
	}
}
