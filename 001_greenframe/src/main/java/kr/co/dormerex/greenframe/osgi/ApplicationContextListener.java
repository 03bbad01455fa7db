/*
 * Listens for Spring OSGi application context events and reacts only to failures: it logs the
 * cause, then stops the application.
 */
package kr.co.dormerex.greenframe.osgi;

import kr.co.dormerex.greenframe.greenFrameServiceProxy;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.osgi.context.event.OsgiBundleApplicationContextEvent;
import org.springframework.osgi.context.event.OsgiBundleApplicationContextListener;
import org.springframework.osgi.context.event.OsgiBundleContextFailedEvent;

public class ApplicationContextListener implements
		OsgiBundleApplicationContextListener {

	private Log logger = LogFactory.getLog(getClass());

	public void onOsgiApplicationEvent(OsgiBundleApplicationContextEvent event) {
		if (event instanceof OsgiBundleContextFailedEvent) {
			OsgiBundleContextFailedEvent failedEvent = (OsgiBundleContextFailedEvent) event;
			// The cause is passed as both message and throwable, so its stack trace is logged too.
			logger.error(failedEvent.getFailureCause(), failedEvent.getFailureCause());
			logger.info("ApplicationContext Error. Will be shutdown immediately because greenframe.shutdownOnAppContextError is true");
			// Shutdown runs in this order: message listeners first, then the BPEL process manager,
			// then the registered shutdownables, and only then does the process exit.
			greenFrameServiceProxy.closeListeners();
			greenFrameServiceProxy.shutdownBpelProcessManager();
			greenFrameServiceProxy.shutdownShutdownables();
			// Exit status 0 is used even though startup failed.
			System.exit(0);
		}
	}
}
