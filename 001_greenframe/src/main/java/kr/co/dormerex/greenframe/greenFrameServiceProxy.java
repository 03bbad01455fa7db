/*
 * Static shutdown steps that find their targets in the OSGi service registry through BundleUtil.
 * The first two steps log a line and skip a target that is not registered. shutdownApp chains the
 * steps in a fixed order: message listeners, then running BPELs, then Shutdownable services, and
 * last the framework itself. Every timeout comes from a system property read at call time.
 */
package kr.co.dormerex.greenframe;

import kr.co.dormerex.greenflow.core.BpelProcessManager;
import kr.co.dormerex.greenframe.event.BundleMessageEventAdaptor;
import kr.co.dormerex.greenframe.osgi.shutdown.OSGiFrameworkShutdowner;
import kr.co.dormerex.greenframe.osgi.shutdown.ShutdownableShutdowner;
import kr.co.dormerex.greenframe.util.bundle.BundleUtil;
import kr.co.dormerex.greenframe.util.bundle.greenFrameProperties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.framework.console.CommandInterpreter;

/**
 * The shutdown steps behind the console commands and the context failure listener. Each step logs
 * its exception and returns, so the steps after it still run.
 */
public class greenFrameServiceProxy {
	private static Log log = LogFactory.getLog(greenFrameServiceProxy.class);

	/**
	 * Terminates the registered BundleMessageEventAdaptor, which unListens every listener it holds.
	 */
	public static void closeListeners() {
		try {
			// getBundleServiceClass gives the first registered service of that class, or null when
			// there is none.
			BundleMessageEventAdaptor adaptor = (BundleMessageEventAdaptor) BundleUtil.getBundleServiceClass(BundleMessageEventAdaptor.class);
			if (adaptor != null) {
				adaptor.terminate();
				log.info("Listeners closed.");
			} else {
				log.info("No BundleMessageEventAdaptor");
			}
		} catch (Exception ex) {
			log.error(ex, ex);
		}
	}

	/**
	 * Lets running BPELs finish, up to greenframe.bpelCompletionTimeout milliseconds (default
	 * 30000), and shuts the BpelProcessManager down.
	 */
	public static void shutdownBpelProcessManager() {
		try {
			BpelProcessManager manager = (BpelProcessManager) BundleUtil.getBundleServiceClass(BpelProcessManager.class);
			if (manager != null) {
				// Long.getLong reads the system property and falls back to 30000 when it is
				// missing or not a number.
				manager.shutdown(Long.getLong(greenFrameProperties.BPEL_COMPLETION_TIMEOUT, 30000L).longValue());
				log.info("BpelProcessManager shutdown completed.");
			} else {
				log.info("No BpelProcessManager");
			}
		} catch (Exception ex) {
			log.error(ex, ex);
		}
	}

	/**
	 * Every Shutdownable service gets greenframe.shutdownableTimeout (default 30) as it is; the
	 * Shutdownable names the argument second.
	 */
	public static void shutdownShutdownables() {
		new ShutdownableShutdowner(Integer.getInteger(greenFrameProperties.SHUTDOWNABLE_TIMEOUT, 30).intValue()).run();
	}

	/**
	 * Closes listeners, BPELs and shutdownables, then shuts down and closes the framework on its
	 * own thread, waiting for it up to greenframe.osgiCloseTimeout milliseconds (default 30000).
	 */
	public static void shutdownApp(CommandInterpreter ci) {
		closeListeners();
		shutdownBpelProcessManager();
		shutdownShutdownables();
		Thread shutdowner = new Thread(new OSGiFrameworkShutdowner(ci), "OSGiFrameworkShutdowner");
		shutdowner.start();
		try {
			// join returns once the timeout passes even if the thread is still running, so
			// shutdownApp can return before the framework has closed. A property value of 0 makes
			// join wait without limit.
			shutdowner.join(Long.getLong(greenFrameProperties.OSGI_CLOSE_TIMEOUT, 30000L).longValue());
		} catch (InterruptedException ex) {
			log.error(ex, ex);
		}
	}
}
