/*
 * Builds BpelMonitor's control documents directly, with no requester set, and reads them back as
 * JDOM elements.
 */
package kr.co.dormerex.greenframe.fos.greenflow;

import static org.junit.Assert.*;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.Test;

public class BpelMonitorTest {

	/** bootcompleted, shutdown (started at the boot time) and reload documents; bpelexecuted: see BpelExecutionEventAdaptorTest. */
	@Test
	public void buildsTheControlDocuments() {
		BpelMonitor monitor = new BpelMonitor();
		// The arguments map in order to listenmode, nt.autocommit, jdbc.autocommit and threadmode.
		Element boot = monitor.createBootCompleted("DQ", true, false, "parallel").getRootElement();
		assertEquals("bootcompleted", boot.getChild("header").getChildText("command"));
		Element body = boot.getChild("body");
		assertEquals("DQ", body.getChildText("listenmode"));
		assertEquals("parallel", body.getChildText("threadmode"));
		assertEquals("true", body.getChildText("nt.autocommit"));
		assertEquals("false", body.getChildText("jdbc.autocommit"));
		Document shutdown = monitor.createShutdown();
		assertEquals("shutdown", command(shutdown));
		// The starttime matches only because both documents come from the same monitor instance,
		// so a maintainer must not build them on separate monitors.
		assertEquals(body.getChildText("starttime"), shutdown.getRootElement().getChild("body").getChildText("starttime"));
		assertEquals("reloadbpels", command(monitor.createReloadBpel()));
		assertEquals("reloadsql", command(monitor.createReloadSql()));
		assertEquals("reloadall", command(monitor.createReloadAll()));
	}

	private static String command(Document document) {
		return document.getRootElement().getChild("header").getChildText("command");
	}
}
