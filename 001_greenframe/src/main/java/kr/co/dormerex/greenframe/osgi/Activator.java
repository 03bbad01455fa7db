/*
 * On start, stores the context for BundleUtil's static lookups and registers services with no
 * properties. The failure listener is registered only when a system property asks for it, and stop
 * does nothing.
 */
package kr.co.dormerex.greenframe.osgi;

import kr.co.dormerex.greenframe.event.BundleMessageEventAdaptor;
import kr.co.dormerex.greenframe.util.bundle.BundleUtil;
import kr.co.dormerex.greenframe.util.bundle.greenFrameProperties;

import org.eclipse.osgi.framework.console.CommandProvider;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.springframework.osgi.context.event.OsgiBundleApplicationContextListener;

/**
 * greenframe bundle start: hands the BundleContext to BundleUtil and registers what the host
 * looks up (console commands, the message event adaptor, the context failure listener).
 */
public class Activator implements BundleActivator {

	public void start(BundleContext context) throws Exception {
		BundleUtil.setBundleContext(context);
		context.registerService(CommandProvider.class.getName(), new GreenFrameCommand(), null);
		context.registerService(BundleMessageEventAdaptor.class.getName(), new BundleMessageEventAdaptor(), null);
		// Boolean.getBoolean is true only when the system property equals "true", ignoring case.
		// An unset property leaves the listener unregistered.
		if (Boolean.getBoolean(greenFrameProperties.SHUTDOWN_APPCONTEXT_ERR))
			context.registerService(OsgiBundleApplicationContextListener.class.getName(), new ApplicationContextListener(), null);
	}

	/**
	 * Nothing to undo here, since the framework unregisters a bundle's services when the bundle
	 * stops.
	 */
	public void stop(BundleContext context) throws Exception {
	}
}
