package kr.co.dormerex.greenframe.fos.greenflow;

import static kr.co.dormerex.greenframe.fos.greenflow.BpelTestBed.message;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.co.dormerex.greenflow.core.BpelActivityListener;
import kr.co.dormerex.greenflow.core.activity.Activity;

import org.jdom.Element;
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
	 * B2: with no name the flow the message names runs (".bpel" added); the root flow's activity runs the same
	 * flow nested through executeWF, as part of the root run.
	 */
	@Test
	public void runsTheNamedFlowOrTheRootWithANestedFlow() throws Exception {
		bed.executor.executeProcess(new Object[] { message("LotMove") }, null);
		assertEquals(Arrays.asList("moveLot"), bed.lotService.calls);

		bed.lotService.calls.clear();
		bed.monitorRequester.calls.clear();
		bed.executor.executeProcess(new Object[] { message("LotMove") });
		assertEquals(Arrays.asList("dispatch", "moveLot"), bed.lotService.calls);
		Element nested = bed.monitored(0).getChild("body").getChild("bpelname");
		Element root = bed.monitored(1).getChild("body").getChild("bpelname");
		assertEquals("LotMove.bpel", nested.getText());
		assertEquals("dispatching.bpel", root.getText());
		assertEquals(root.getAttributeValue("id"), nested.getAttributeValue("procid"));
	}

	/** B2: a "Modeler" service hears the run in place of the event adaptor. */
	@Test
	public void modelerReplacesTheEventAdaptor() throws Exception {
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
		assertTrue(bed.monitorRequester.calls.isEmpty());
	}

	/** B2: a flow that cannot be run reaches the event adaptor's onException, which rolls back. */
	@Test
	public void failureReachesTheEventAdaptor() {
		bed.executor.executeProcess(new Object[] { message("NoSuchFlow") }, null);
		assertEquals(Arrays.asList("rollbackAll"), bed.autoManaged.calls);
		assertTrue(bed.notManaged.calls.isEmpty());
	}
}
