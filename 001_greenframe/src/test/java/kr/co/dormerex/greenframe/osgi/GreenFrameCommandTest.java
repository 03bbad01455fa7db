/*
 * Calls GreenFrameCommand's console methods directly, each with a Console stub that supplies typed
 * arguments and collects printed output, over services registered in the embedded OSGi registry.
 * Every test first registers a shared BundleMessageEventAdaptor. The fake listeners and
 * shutdownables record into the calls list and then throw, so the tests show that one failure does
 * not stop the rest. The @After method releases any BPEL run still waiting, unregisters everything
 * and clears the system properties the tests set, because the registry and the properties are
 * shared across the JVM.
 */
package kr.co.dormerex.greenframe.osgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import kr.co.dormerex.greenflow.core.BpelActivityListener;
import kr.co.dormerex.greenflow.core.BpelProcessManager;
import kr.co.dormerex.greenflow.core.activity.Activity;
import kr.co.dormerex.greenflow.core.activity.BpelProcess;
import kr.co.dormerex.greenframe.OsgiTestSupport;
import kr.co.dormerex.greenframe.esb.IListener;
import kr.co.dormerex.greenframe.event.BundleMessageEventAdaptor;
import kr.co.dormerex.greenframe.util.bundle.BundleUtil;
import kr.co.dormerex.greenframe.util.bundle.greenFrameProperties;
import kr.co.dormerex.greentrack.generic.GenericServiceProxy;

import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.eclipse.osgi.framework.internal.core.AbstractBundle;
import org.eclipse.osgi.framework.internal.core.FrameworkCommandProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceRegistration;

/**
 * The console commands, called as Equinox calls them, over services in the embedded registry.
 */
public class GreenFrameCommandTest {

	private final GreenFrameCommand command = new GreenFrameCommand();
	private final List<ServiceRegistration> registrations = new ArrayList<ServiceRegistration>();
	/**
	 * Synchronized because BPEL runs record "ended" from the manager's own threads.
	 */
	private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	private final CountDownLatch release = new CountDownLatch(1);
	private final BundleMessageEventAdaptor adaptor = new BundleMessageEventAdaptor();

	@Before
	public void registerAdaptor() throws Exception {
		register(adaptor, BundleMessageEventAdaptor.class.getName());
	}

	@After
	public void unregister() {
		// Released before unregistering, so a 20-second run left blocked ends with its test
		// instead of running on.
		release.countDown();
		for (ServiceRegistration registration : registrations)
			registration.unregister();
		System.clearProperty(greenFrameProperties.BPEL_COMPLETION_TIMEOUT);
		System.clearProperty(greenFrameProperties.SHUTDOWNABLE_TIMEOUT);
		System.clearProperty("greentrack.maps.file");
	}

	@Test
	public void closeListenersUnListensEveryListenerEvenWhenOneFails() {
		adaptor.registerListener("a", listener("a"));
		adaptor.registerListener("b", listener("b"));
		command._closeListeners(new Console());
		// Both listeners throw from unListen, yet both must be called. The order is not fixed, so
		// the results are compared as sets.
		assertEquals(new HashSet<String>(Arrays.asList("a", "b")), new HashSet<String>(calls));
	}

	@Test
	public void shutdownBpelProcessManagerLetsRunningBpelsFinish() throws Exception {
		BpelProcessManager manager = new BpelProcessManager();
		register(manager, BpelProcessManager.class.getName());
		// The command is expected to wait for this 200 ms run, so onEnd records "ended" before the
		// command returns.
		manager.execute(process(200), true, false);
		command._shutdownBpelProcessManager(new Console());
		assertEquals(Arrays.asList("ended"), calls);
	}

	@Test
	public void shutdownBpelProcessManagerWaitsNoLongerThanTheCompletionTimeout() throws Exception {
		// A 200 ms completion timeout against a 20-second run: the command must return well within
		// 5 s, and the run must not have ended.
		System.setProperty(greenFrameProperties.BPEL_COMPLETION_TIMEOUT, "200");
		BpelProcessManager manager = new BpelProcessManager();
		register(manager, BpelProcessManager.class.getName());
		manager.execute(process(20000), true, false);
		long start = System.currentTimeMillis();
		command._shutdownBpelProcessManager(new Console());
		assertTrue(System.currentTimeMillis() - start < 5000);
		assertTrue(calls.isEmpty());
	}

	@Test
	public void shutdownShutdownablesGivesEachTheTimeoutEvenWhenOneFails() throws Exception {
		// The property's "7" must reach each shutdown(int) as 7, so the calls read "s1:7" and
		// "s2:7".
		System.setProperty(greenFrameProperties.SHUTDOWNABLE_TIMEOUT, "7");
		register(shutdownable("s1"), Shutdownable.class.getName());
		register(shutdownable("s2"), Shutdownable.class.getName());
		command._shutdownShutdownables(new Console());
		assertEquals(new HashSet<String>(Arrays.asList("s1:7", "s2:7")), new HashSet<String>(calls));
	}

	@Test
	public void shutdownAppClosesListenersBpelsAndShutdownablesThenShutsDownAndClosesTheFramework() throws Exception {
		// Precondition: before this test registers one, BundleUtil finds no framework command
		// provider, so a real framework shutdown cannot happen here.
		assertNull("no console, so no Equinox command provider to stop this JVM", BundleUtil.getFrameworkCommandProvider());
		adaptor.registerListener("a", listener("a"));
		register(new BpelProcessManager() {
			public synchronized boolean shutdown(long timeoutMillis) throws InterruptedException {
				calls.add("bpel");
				return super.shutdown(timeoutMillis);
			}
		}, BpelProcessManager.class.getName());
		register(shutdownable("s"), Shutdownable.class.getName());
		// Equinox's own provider with its shutdown and close recorded instead of done: they would end the shared framework.
		register(new FrameworkCommandProvider(((AbstractBundle) OsgiTestSupport.start().getBundle()).getFramework()) {
			public void _shutdown(CommandInterpreter ci) {
				calls.add("shutdown");
			}

			public void _close(CommandInterpreter ci) {
				calls.add("close");
			}
		}, CommandProvider.class.getName());
		command._shutdownApp(new Console());
		// The expected order is listeners, BPEL manager, then shutdownables with 30 (no
		// SHUTDOWNABLE_TIMEOUT is set), and last the framework's shutdown followed by close.
		assertEquals(Arrays.asList("a", "bpel", "s:30", "shutdown", "close"), calls);
	}

	@Test
	public void reloadReadsTheNamedMapAgainWhateverTheCase() throws Exception {
		// Maps file whose keys are prefixed by the map name; the maps find it through the
		// greentrack.maps.file property.
		File file = File.createTempFile("greentrack-maps", ".properties");
		file.deleteOnExit();
		System.setProperty("greentrack.maps.file", file.getPath());
		write(file, "constantMap.k=1\ngradeMap.k=1\nenumMap.k=1\n");
		List<GenericServiceProxy.GenericMap> maps = Arrays.asList(GenericServiceProxy.getConstantMap(), GenericServiceProxy.getGradeMap(),
				GenericServiceProxy.getEnumMap());
		// The first load sees 1. The file is then rewritten with 2, so only a reload can make get
		// return "2".
		for (GenericServiceProxy.GenericMap map : maps)
			map.load();
		write(file, "constantMap.k=2\ngradeMap.k=2\nenumMap.k=2\n");
		// Each _reload call takes one argument. GRADEMAP is in upper case to show that the map
		// name is matched regardless of case.
		Console console = new Console("constantMap", "GRADEMAP", "enumMap");
		for (int i = 0; i < 3; i++)
			command._reload(console);
		for (GenericServiceProxy.GenericMap map : maps)
			assertEquals("2", map.get("k"));
		// The confirmation prints each map's own capitalized name, whatever case was typed.
		assertEquals(Arrays.asList("Reload ConstantMap successfully.", "Reload GradeMap successfully.", "Reload EnumMap successfully."),
				console.printed);
	}

	@Test
	public void reloadPrintsTheUsageForNoArgumentOrQuestionMarkAndNothingForAnUnknownMap() {
		// Three calls consume "?", then "noSuchMap", then nothing (nextArgument returns null). The
		// usage prints for "?" and for the missing argument, and nothing for the unknown map, so
		// two entries are printed.
		Console console = new Console("?", "noSuchMap");
		for (int i = 0; i < 3; i++)
			command._reload(console);
		assertEquals(2, console.printed.size());
		for (Object usage : console.printed)
			assertTrue(usage.toString().contains("osgi> reload gradeMap"));
	}

	private void register(Object service, String className) throws Exception {
		registrations.add(OsgiTestSupport.register(null, service, className));
	}

	private IListener listener(final String name) {
		return new IListener() {
			public void listen() {
			}

			// Records the call and then throws, so the command must carry on to the next listener.
			public void unListen() throws Exception {
				calls.add(name);
				throw new Exception(name + " fails to close");
			}
		};
	}

	private Shutdownable shutdownable(final String name) {
		return new Shutdownable() {
			public String getName() {
				return name;
			}

			// Records the name together with the timeout received, then throws so the next
			// shutdownable must still run.
			public void shutdown(int second) {
				calls.add(name + ":" + second);
				throw new IllegalStateException(name + " fails to shut down");
			}
		};
	}

	/** A BPEL run that lasts until millis have passed or the test ends. */
	private BpelProcess process(final long millis) throws Exception {
		BpelProcess process = new BpelProcess("p", DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("process"));
		process.addBpelActivityListener(new BpelActivityListener() {
			public void onStart(Activity activity) {
				try {
					// Blocks the run until millis pass or @After releases the latch; an interrupt
					// only ends the wait early.
					release.await(millis, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
				}
			}

			public void onEnd(Activity activity) {
				calls.add("ended");
			}

			public void onException(Activity activity, Exception exception) {
			}
		});
		return process;
	}

	private static void write(File file, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		try {
			// The content is plain ASCII, so every byte matches its character.
			out.write(text.getBytes("ISO-8859-1"));
		} finally {
			out.close();
		}
	}

	/** The console as Equinox hands it to a command: the typed arguments, one per nextArgument, then null. */
	static class Console implements CommandInterpreter {
		/**
		 * Consumed from the front. poll returns null once the list is empty, as Equinox does after
		 * the last argument.
		 */
		final LinkedList<String> arguments;
		/**
		 * print and println(Object) both append one entry, while println() adds none, so the list
		 * holds exactly the objects printed.
		 */
		final List<Object> printed = new ArrayList<Object>();

		Console(String... arguments) {
			this.arguments = new LinkedList<String>(Arrays.asList(arguments));
		}

		public String nextArgument() {
			return arguments.poll();
		}

		public Object execute(String cmd) {
			return null;
		}

		public void print(Object o) {
			printed.add(o);
		}

		public void println() {
		}

		public void println(Object o) {
			printed.add(o);
		}

		public void printStackTrace(Throwable t) {
		}

		public void printDictionary(Dictionary dic, String title) {
		}

		public void printBundleResource(Bundle bundle, String resource) {
		}
	}
}
