/*
 * Runs the sample flows of BpelTestBed through the executor and checks what the event adaptor does
 * around them. It looks at the calls made on registered TransactionManager services, the start and
 * end banners caught by LogCapture, and the bpelexecuted reports sent through the monitor's
 * RecordingRequester. setUp builds a fresh bed for each test and tearDown unregisters its
 * services, so the tx1/tx2 managers added in one test never reach the next.
 */
package kr.co.dormerex.greenframe.fos.greenflow;

import static kr.co.dormerex.greenframe.fos.greenflow.BpelTestBed.message;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.co.dormerex.greenframe.transaction.TransactionManager;

import org.jdom.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BpelExecutionEventAdaptorTest {
	private BpelTestBed bed;
	private LogCapture log;

	@Before
	public void setUp() throws Exception {
		bed = new BpelTestBed();
		log = new LogCapture(BpelExecutionEventAdaptor.class);
	}

	@After
	public void tearDown() {
		log.close();
		bed.close();
	}

	/**
	 * With BpelExecutorService's executeProcess of the root, whose activity runs the message's flow nested through executeWF:
	 * the root run begins and commits (last-begun first) the auto-managed transaction managers only; the nested run logs its banners
	 * and belongs to the root run; BpelMonitor gets each run's report with its named activities' timings and the
	 * message's return items.
	 */
	@Test
	public void rootRunIsOneTransactionAndIsMonitored() throws Exception {
		List<String> order = registerOrdered();
		bed.executor.executeProcess(new Object[] { message("LotMove") });
		// There is one begin and one commitAll for both runs: the nested LotMove run starts no
		// transaction of its own.
		assertEquals(Arrays.asList("begin", "commitAll"), bed.autoManaged.calls);
		// tx1 is registered before tx2, so the reversed commit order shows the managers are ended
		// last-begun first.
		assertEquals(Arrays.asList("begin tx1", "begin tx2", "commitAll tx2", "commitAll tx1"), order);
		assertTrue(bed.notManaged.calls.isEmpty());
		assertNotNull(log.find(BpelLogger.bpel_started + "LotMove.bpel@"));
		assertNotNull(log.find(BpelLogger.bpel_ended + "LotMove.bpel@", "<SUCCESS>", "Elapsed Time = "));

		// dispatch belongs to the root flow and calls executeWF for LotMove, which then calls
		// moveLot. hold is false, so there is no "hold" entry.
		assertEquals(Arrays.asList("dispatch", "moveLot"), bed.lotService.calls);
		assertEquals(2, bed.monitorRequester.calls.size());
		// The nested run ends before its root, so its report is sent first (index 0) and the
		// root's second.
		Element nested = bed.monitored(0), root = bed.monitored(1);
		assertEquals(Arrays.asList("moveLot", "ifHold", "main"), history(nested));
		assertEquals(Arrays.asList("dispatch", "main"), history(root));
		assertEquals("bpelexecuted", root.getChild("header").getChildText("command"));
		Element body = root.getChild("body");
		assertEquals("dispatching.bpel", body.getChildText("bpelname"));
		// The nested report's procid is the root report's id, which is how a nested run is tied to
		// its root.
		assertEquals(body.getChild("bpelname").getAttributeValue("id"),
				nested.getChild("body").getChild("bpelname").getAttributeValue("procid"));
		assertEquals("true", body.getChildText("success"));
		// errorcode and errormessage are the message's returncode "0" and returnmessage "done"
		// from BpelTestBed.message.
		assertEquals("0", body.getChildText("errorcode"));
		assertEquals("done", body.getChildText("errormessage"));
	}

	/**
	 * A failing activity rolls back the auto-managed managers (last-begun first) and the failed run's banner and
	 * report say so, of a nested run and of a root run; a BpelMonitor that is not auto-managed gets nothing.
	 */
	@Test
	public void failureRollsBack() throws Exception {
		List<String> order = registerOrdered();
		// hold=true sends LotMove down its hold branch, where LotService.hold throws holdFailure.
		bed.lotService.hold = true;
		bed.lotService.holdFailure = new IllegalStateException("lot is held");
		bed.executor.executeProcess(new Object[] { message("LotMove") });
		assertEquals(Arrays.asList("begin", "rollbackAll"), bed.autoManaged.calls.subList(0, 2));
		assertEquals(Arrays.asList("begin tx1", "begin tx2", "rollbackAll tx2", "rollbackAll tx1"), order.subList(0, 4));
		assertTrue(bed.notManaged.calls.isEmpty());
		assertNotNull(log.find(BpelLogger.bpel_ended + "LotMove.bpel@", "<FAIL>", "Elapsed Time = "));
		// Index 0 is the nested LotMove run, the one that failed.
		assertEquals("false", bed.monitored(0).getChild("body").getChildText("success"));

		bed.monitorRequester.calls.clear();
		// dispatch now throws before it reaches executeWF, so only the root run reports and
		// holdFailure is never reached.
		bed.lotService.dispatchFailure = new IllegalStateException("no dispatch");
		bed.executor.executeProcess(new Object[] { message("LotMove") });
		assertEquals("dispatching.bpel", bed.monitored(0).getChild("body").getChildText("bpelname"));
		assertEquals("false", bed.monitored(0).getChild("body").getChildText("success"));

		bed.monitorRequester.calls.clear();
		// With autoManaged off, the adaptor sends no report through this monitor, even for a run
		// that fails.
		bed.monitor.setAutoManaged(false);
		bed.executor.executeProcess(new Object[] { message("LotMove") });
		assertTrue(bed.monitorRequester.calls.isEmpty());
	}

	/** Two more auto-managed managers, registered after the bed's, recording their calls into one list. */
	private List<String> registerOrdered() throws Exception {
		final List<String> order = new CopyOnWriteArrayList<String>();
		for (final String name : new String[] { "tx1", "tx2" }) {
			// Registering them under TransactionManager is what puts them among the managers the
			// adaptor begins and ends.
			bed.register(name, new BpelTestBed.Transactions(true) {
				public void beginTransaction() { order.add("begin " + name); }
				public void commitAllTransactions() { order.add("commitAll " + name); }
				public void rollbackAllTransactions() { order.add("rollbackAll " + name); }
			}, TransactionManager.class);
		}
		return order;
	}

	/**
	 * Returns the history activities' names in report order and checks that each elapsetime parses
	 * to a non-negative number.
	 */
	private static List<String> history(Element report) {
		List<String> names = new ArrayList<String>();
		for (Object activity : report.getChild("history").getChildren("activity")) {
			Element element = (Element) activity;
			assertTrue(Long.parseLong(element.getAttributeValue("elapsetime")) >= 0);
			names.add(element.getAttributeValue("name"));
		}
		return names;
	}
}
