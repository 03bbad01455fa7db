package kr.co.dormerex.greenframe.fos.greenflow;

import static kr.co.dormerex.greenframe.fos.greenflow.BpelTestBed.message;
import static org.junit.Assert.*;

import kr.co.dormerex.greenflow.core.BpelActivityListener;
import kr.co.dormerex.greenflow.core.activity.Activity;
import kr.co.dormerex.greenflow.core.activity.BpelProcess;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.Test;

public class BpelMonitorTest {

	/** B4: bootcompleted, shutdown (with the boot time as its start) and reload documents under one header. */
	@Test
	public void buildsTheControlDocuments() {
		String process = System.setProperty("Process", "gfTestApp");
		String processType = System.setProperty("ProcessType", "gfTestGroup");
		BpelMonitor monitor = new BpelMonitor();
		Element boot;
		try {
			boot = monitor.createBootCompleted("DQ", true, false, "parallel").getRootElement();
		} finally {
			restore("Process", process);
			restore("ProcessType", processType);
		}
		Element header = boot.getChild("header");
		assertEquals("bootcompleted", header.getChildText("command"));
		assertEquals("gfTestApp", header.getChildText("appname"));
		assertEquals("gfTestGroup", header.getChildText("appgroup"));
		Element body = boot.getChild("body");
		assertEquals("DQ", body.getChildText("listenmode"));
		assertEquals("parallel", body.getChildText("threadmode"));
		assertEquals("true", body.getChildText("nt.autocommit"));
		assertEquals("false", body.getChildText("jdbc.autocommit"));

		Element shutdown = monitor.createShutdown().getRootElement();
		assertEquals("shutdown", shutdown.getChild("header").getChildText("command"));
		assertEquals(body.getChildText("starttime"), shutdown.getChild("body").getChildText("starttime"));
		assertEquals("reloadbpels", command(monitor.createReloadBpel()));
		assertEquals("reloadsql", command(monitor.createReloadSql()));
		assertEquals("reloadall", command(monitor.createReloadAll()));
	}

	/** B4: a bpelexecuted report of an ended run goes through the requester; without a requester nothing fails. */
	@Test
	public void sendsTheExecutedReport() throws Exception {
		BpelTestBed bed = new BpelTestBed();
		try {
			final BpelProcess[] ended = new BpelProcess[1];
			bed.register("Modeler", new BpelActivityListener() {
				public void onStart(Activity activity) {
				}

				public void onEnd(Activity activity) {
					if (activity instanceof BpelProcess)
						ended[0] = (BpelProcess) activity;
				}

				public void onException(Activity activity, Exception exception) {
				}
			}, BpelActivityListener.class);
			Document message = message("LotMove");
			bed.executor.executeProcess(new Object[] { message }, null);
			bed.monitor.sendMonitorData(ended[0], message, false);
			Element report = bed.monitored(0);
			assertEquals("bpelexecuted", report.getChild("header").getChildText("command"));
			Element body = report.getChild("body");
			assertEquals("LotMove.bpel", body.getChildText("bpelname"));
			assertEquals(ended[0].getId(), body.getChild("bpelname").getAttributeValue("procid"));
			assertEquals("false", body.getChildText("success"));
			assertEquals(String.valueOf(ended[0].getEndTime().getTime() - ended[0].getStartTime().getTime()), body.getChildText("elapsedtime"));
			assertEquals("0", body.getChildText("errorcode"));
			assertEquals("done", body.getChildText("errormessage"));
			assertNull(report.getChild("history"));

			bed.monitor.setBpelMonitorRequester(null);
			bed.monitor.sendMonitorData(ended[0], message, true);
		} finally {
			bed.close();
		}
	}

	private static void restore(String name, String value) {
		if (value == null)
			System.clearProperty(name);
		else
			System.setProperty(name, value);
	}

	private static String command(Document document) {
		return document.getRootElement().getChild("header").getChildText("command");
	}
}
