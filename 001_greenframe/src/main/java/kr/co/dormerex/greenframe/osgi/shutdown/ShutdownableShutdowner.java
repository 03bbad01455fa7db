/*
 * Stops every service registered under the Shutdownable interface name, passing each one the
 * timeout supplied at construction. run can be handed to a thread as a Runnable.
 */
package kr.co.dormerex.greenframe.osgi.shutdown;

import kr.co.dormerex.greenframe.osgi.Shutdownable;
import kr.co.dormerex.greenframe.util.bundle.BundleUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ShutdownableShutdowner implements Runnable {
	
	private Log logger = LogFactory.getLog(this.getClass());
	
	private int shutdownableTimeout;

	public ShutdownableShutdowner(int shutdownableTimeout) {
		this.shutdownableTimeout = shutdownableTimeout;
	}
	
	public void run() {
		Object[] services = BundleUtil.getServices(Shutdownable.class.getName());
		if (services != null) {
			for (Object service : services) {
				// Each service gets its own try block, so a failing cast or shutdown is logged and
				// the loop moves on to the next service.
				try {
					Shutdownable shutdownable = (Shutdownable) service;
					
					logger.info("Closing shutdownable [" + shutdownable.getName() + "]");
					
					shutdownable.shutdown(shutdownableTimeout);
				} catch (Exception ex) {
					logger.error(ex, ex);
				}
			}
		} else {
			logger.info("No Shutdownable");
		}
	}
}
