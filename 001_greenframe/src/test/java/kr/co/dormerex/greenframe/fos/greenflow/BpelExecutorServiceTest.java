/*
 * Calls BpelExecutorService.executeProcess with a null flow name, so the message's name picks the
 * flow directly instead of the root dispatching flow. Each test gets a fresh BpelTestBed, so the
 * "Modeler" listener registered in the first test is gone by the next.
 */
package kr.co.dormerex.greenframe.fos.greenflow;

import static kr.co.dormerex.greenframe.fos.greenflow.BpelTestBed.message;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.co.dormerex.greenflow.core.BpelActivityListener;
import kr.co.dormerex.greenflow.core.activity.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BpelExecutorServiceTest {
	private BpelTestBed bed;

	@Before
	public void setUp() throws Exception {
		bed = new BpelTestBed();
	}

	@After
	public void tearDown() {
		bed.close();
	}

	/**
	 * With no name the flow the message names runs (".bpel" added), heard by the event adaptor or, when a
	 * "Modeler" service is there, by the Modeler alone. (The root run and executeWF: BpelExecutionEventAdaptorTest.)
	 */
	@Test
	public void runsTheNamedFlowHeardByAdaptorOrModeler() throws Exception {
		bed.executor.executeProcess(new Object[] { message("LotMove") }, null);
		// Only moveLot is called: the root flow and its dispatch are not involved in this run.
		assertEquals(Arrays.asList("moveLot"), bed.lotService.calls);
		assertEquals("LotMove.bpel", bed.monitored(0).getChild("body").getChildText("bpelname"));

		final List<String> heard = new CopyOnWriteArrayList<String>();
		bed.register("Modeler", new BpelActivityListener() {
			public void onStart(Activity activity) {
				heard.add("start " + activity.getName());
			}

			public void onEnd(Activity activity) {
				heard.add("end " + activity.getName());
			}

			public void onException(Activity activity, Exception exception) {
			}
		}, BpelActivityListener.class);
		bed.executor.executeProcess(new Object[] { message("LotMove") }, null);
		assertEquals("start LotMove.bpel", heard.get(0));
		assertEquals("end LotMove.bpel", heard.get(heard.size() - 1));
		// Still one report, the first run's: the second run was heard by the Modeler, not by the
		// adaptor.
		assertEquals(1, bed.monitorRequester.calls.size());
	}

	/** A flow that cannot be run reaches the event adaptor's onException, which rolls back. */
	@Test
	public void failureReachesTheEventAdaptor() {
		// The bed's folder has no NoSuchFlow.bpel, so the run fails before any activity.
		bed.executor.executeProcess(new Object[] { message("NoSuchFlow") }, null);
		// Nothing began, yet rollbackAll still reaches the auto-managed manager and skips the
		// other one.
		assertEquals(Arrays.asList("rollbackAll"), bed.autoManaged.calls);
		assertTrue(bed.notManaged.calls.isEmpty());
	}
}
