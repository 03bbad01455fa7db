/*
 * Starts the embedded OSGi framework and runs Activator.start twice on the same bundle context,
 * checking the service registry after each run. After the first start, BundleUtil can reach the
 * adaptor, a command provider's help lists four commands, and no context listener is registered.
 * Setting SHUTDOWN_APPCONTEXT_ERR to "true" makes the second start add ApplicationContextListener.
 * The finally block restores the property and BundleUtil's context and removes the services the
 * starts added, because later tests share the framework.
 */
package kr.co.dormerex.greenframe.osgi;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import kr.co.dormerex.greenframe.OsgiTestSupport;
import kr.co.dormerex.greenframe.event.BundleMessageEventAdaptor;
import kr.co.dormerex.greenframe.util.bundle.BundleUtil;
import kr.co.dormerex.greenframe.util.bundle.greenFrameProperties;

import org.eclipse.osgi.framework.console.CommandProvider;
import org.eclipse.osgi.internal.serviceregistry.ServiceReferenceImpl;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.springframework.osgi.context.event.OsgiBundleApplicationContextListener;

/**
 * The bundle start hands BundleUtil the context and registers what the host and greenframe look up.
 */
public class ActivatorTest {

	/**
	 * The listener is looked up by the name of the interface it is registered under.
	 */
	private static final String LISTENER = OsgiBundleApplicationContextListener.class.getName();

	@Test
	public void startHandsOverTheContextAndRegistersCommandsAdaptorAndListenerOnlyWhenAsked() throws Exception {
		BundleContext context = OsgiTestSupport.start();
		try {
			// BundleUtil's context is cleared first, so the lookup below succeeds only if start
			// hands the context over.
			BundleUtil.setBundleContext(null);
			new Activator().start(context);
			assertNotNull(BundleUtil.getBundleServiceClass(BundleMessageEventAdaptor.class));
			String help = null;
			// Other command providers may be registered as well, so help is read only from the
			// GreenFrameCommand one.
			for (ServiceReference ref : context.getServiceReferences(CommandProvider.class.getName(), null))
				if (context.getService(ref) instanceof GreenFrameCommand)
					help = ((CommandProvider) context.getService(ref)).getHelp();
			// Each command must head its own help line: a tab, the name, then " - ".
			for (String command : new String[] { "shutdownApp", "closeListeners", "shutdownBpelProcessManager", "shutdownShutdownables" })
				assertTrue(command, help.contains("\t" + command + " - "));
			// The OSGi registry returns null, not an empty array, when nothing is registered under
			// a name.
			assertNull(context.getServiceReferences(LISTENER, null));

			System.setProperty(greenFrameProperties.SHUTDOWN_APPCONTEXT_ERR, "true");
			// The first start's services are still registered; this second start only has to add
			// the listener.
			new Activator().start(context);
			assertTrue(context.getService(context.getServiceReference(LISTENER)) instanceof ApplicationContextListener);
		} finally {
			System.clearProperty(greenFrameProperties.SHUTDOWN_APPCONTEXT_ERR);
			BundleUtil.setBundleContext(context);
			// Activator.stop leaves this to the framework (a stopping bundle loses its services); the system bundle does not stop here.
			for (String name : new String[] { CommandProvider.class.getName(), BundleMessageEventAdaptor.class.getName(), LISTENER }) {
				ServiceReference[] refs = context.getServiceReferences(name, null);
				// refs is null when nothing matched. Only services whose class lies under this
				// code's own package prefix are removed, which leaves the framework's own
				// providers in place.
				for (int i = 0; refs != null && i < refs.length; i++)
					if (context.getService(refs[i]).getClass().getName().startsWith("kr.co.dormerex.greenframe."))
						((ServiceReferenceImpl) refs[i]).getRegistration().unregister();
			}
		}
	}
}
