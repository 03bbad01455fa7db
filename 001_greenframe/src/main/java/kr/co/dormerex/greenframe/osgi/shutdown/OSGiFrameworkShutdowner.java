/*
 * Shuts the OSGi framework down from a console command interpreter. run fetches the framework
 * command provider from BundleUtil, then issues its shutdown command and after that its close
 * command, both against the interpreter given at construction.
 */
package kr.co.dormerex.greenframe.osgi.shutdown;

import kr.co.dormerex.greenframe.util.bundle.BundleUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.internal.core.FrameworkCommandProvider;

public class OSGiFrameworkShutdowner implements Runnable {
	
	private Log logger = LogFactory.getLog(this.getClass());
	
	private CommandInterpreter ci;
	
	public OSGiFrameworkShutdowner(CommandInterpreter ci) {
		this.ci = ci;
	}

	/**
	 * Any exception from either command is logged and swallowed, so when shutdown throws, close is
	 * never attempted.
	 */
	public void run() {
		try {
			FrameworkCommandProvider cmdProvider = BundleUtil.getFrameworkCommandProvider();
			if (cmdProvider != null) {
				cmdProvider._shutdown(ci);
				
				logger.info("OSGi Framework shutdown completed.");
				
				cmdProvider._close(ci);
			} else {
				logger.info("No FrameworkCommandProvider");
			}
		} catch (Exception ex) {
			logger.error(ex, ex);
		}
	}
}
