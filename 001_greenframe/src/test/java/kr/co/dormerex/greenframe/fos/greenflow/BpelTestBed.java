/*
 * Builds, for each test, the same set of GreenFlow beans an application wires. The constructor
 * configures the repository and calls init first; the adaptor and executor then share that loaded
 * repository. Each bean is registered as a service under its bean name through OsgiTestSupport.
 * Tests drive the executor, then inspect lotService.calls, the Transactions call lists and the
 * documents monitorRequester recorded; close() must run afterwards so later beds start from an
 * empty registry.
 */
package kr.co.dormerex.greenframe.fos.greenflow;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.co.dormerex.greenflow.core.BpelProcessManager;
import kr.co.dormerex.greenflow.expression.GreenFlowFunction;
import kr.co.dormerex.greenframe.OsgiTestSupport;
import kr.co.dormerex.greenframe.esb.RecordingRequester;
import kr.co.dormerex.greenframe.transaction.TransactionManager;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.osgi.framework.ServiceRegistration;

/**
 * The BPEL beans wired as an application's Spring XML wires them (root flow dispatching.bpel), and the services
 * Spring DM would export for them, the activity bean "lotService" and two transaction managers; close() unregisters.
 */
public class BpelTestBed {
	public final BpelProcessManager manager = new BpelProcessManager();
	public final BpelExRepository repository = new BpelExRepository();
	public final BpelExecutionEventAdaptor adaptor = new BpelExecutionEventAdaptor();
	public final BpelExecutorService executor = new BpelExecutorService();
	public final BpelMonitor monitor = new BpelMonitor();
	/**
	 * Records each document the monitor sends as a string starting with "send:", which monitored()
	 * strips off.
	 */
	public final RecordingRequester monitorRequester = new RecordingRequester();
	/**
	 * One manager is auto-managed and one is not, so tests can show that the adaptor calls only
	 * the auto-managed kind.
	 */
	public final Transactions autoManaged = new Transactions(true);
	public final Transactions notManaged = new Transactions(false);
	public final LotService lotService = new LotService();
	/**
	 * These registrations are kept so close() can undo every register() call, including ones tests
	 * add later.
	 */
	private final List<ServiceRegistration> registrations = new ArrayList<ServiceRegistration>();

	public BpelTestBed() throws Exception {
		repository.setBundleContext(OsgiTestSupport.start());
		repository.setBpelProcessManager(manager);
		repository.setBundleSymbolicNameList(new ArrayList<String>(Arrays.asList("gf.test")));
		// The root path is the folder on disk that holds the bpels test resources. It is found
		// through dispatching.bpel and converted from a URI to a file path.
		repository.setBpelRootPath(new File(BpelTestBed.class.getResource("bpels/dispatching.bpel").toURI()).getParent());
		repository.setRootBpelName("dispatching.bpel");
		// Watching is off, so no watcher thread outlives the bed.
		repository.setBpelWatch(false);
		// init must come after the setters above, since it reads the folder and needs the manager
		// and bundle context.
		repository.init();
		adaptor.setBpelRepository(repository);
		executor.setBpelRepository(repository);
		executor.setBpelExecutionEventAdaptor(adaptor);
		// The tests read results as soon as executeProcess returns, which relies on this
		// non-parallel mode.
		executor.setParallelMode(false);
		monitor.setAutoManaged(true);
		monitor.setBpelMonitorRequester(monitorRequester);
		// dispatch needs the executor to start its nested executeWF run.
		lotService.executor = executor;
		register("bpelProcessManager", manager, BpelProcessManager.class);
		register("greenFlowFunction", new GreenFlowFunction(), GreenFlowFunction.class);
		register("bpelExecutorService", executor, BpelExecutorService.class);
		register("BpelMonitor", monitor, BpelMonitor.class);
		register("lotService", lotService, LotService.class);
		register("autoManagedTx", autoManaged, TransactionManager.class);
		register("plainTx", notManaged, TransactionManager.class);
	}

	/**
	 * Registers the service under the type's name with the given bean name, and keeps the
	 * registration for close().
	 */
	public void register(String beanName, Object service, Class<?> type) throws Exception {
		registrations.add(OsgiTestSupport.register(beanName, service, type.getName()));
	}

	public void close() {
		for (ServiceRegistration registration : registrations)
			registration.unregister();
	}

	/** The framework's plain message naming a flow, with return items 0 / "done". */
	public static Document message(String name) {
		// messagename is what executeWF and executeProcess use to choose the flow.
		Element header = new Element("header").addContent(new Element("messagename").setText(name));
		Element result = new Element("return").addContent(new Element("returncode").setText("0"))
				.addContent(new Element("returnmessage").setText("done"));
		return new Document(new Element("message").addContent(header).addContent(new Element("body")).addContent(result));
	}

	/** The root element of the i-th document sent through the monitor's requester. */
	public Element monitored(int i) throws Exception {
		String sent = monitorRequester.calls.get(i);
		return new SAXBuilder().build(new StringReader(sent.substring("send:".length()))).getRootElement();
	}

	/** The activity bean of the sample flows; dispatch runs the flow its message names, nested. */
	public static class LotService {
		public final List<String> calls = new CopyOnWriteArrayList<String>();
		/**
		 * Set by the constructor; it is used only by dispatch.
		 */
		public BpelExecutorService executor;
		/**
		 * isHold returns this flag, and the LotMove flow uses it to choose the hold branch.
		 */
		public boolean hold;
		public RuntimeException holdFailure;
		/**
		 * When set, dispatch throws it before it runs anything nested.
		 */
		public RuntimeException dispatchFailure;

		public void dispatch(Document message) {
			calls.add("dispatch");
			if (dispatchFailure != null)
				throw dispatchFailure;
			// A null name makes the executor run the flow named in the message, as part of the
			// current run.
			executor.executeWF(message, null);
		}

		public void moveLot(Document message) {
			calls.add("moveLot");
		}

		public boolean isHold(Document message) {
			return hold;
		}

		public void hold(Document message) {
			calls.add("hold");
			if (holdFailure != null)
				throw holdFailure;
		}
	}

	/** A transaction manager recording what it is asked to do. */
	public static class Transactions implements TransactionManager {
		public final List<String> calls = new CopyOnWriteArrayList<String>();
		/**
		 * Answered by isAutoManaged; the event adaptor calls only managers for which it is true.
		 */
		private final boolean autoManaged;

		Transactions(boolean autoManaged) {
			this.autoManaged = autoManaged;
		}

		public void beginTransaction() { calls.add("begin"); }
		public void commitTransaction() { calls.add("commit"); }
		public void rollbackTransaction() { calls.add("rollback"); }
		public void commitAllTransactions() { calls.add("commitAll"); }
		public void rollbackAllTransactions() { calls.add("rollbackAll"); }
		public boolean isAutoManaged() { return autoManaged; }
	}
}
