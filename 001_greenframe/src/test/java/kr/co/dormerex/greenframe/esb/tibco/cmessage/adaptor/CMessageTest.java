/*
 * Runs CMessage servers and clients against the AIM/REAL configuration and checks the result codes
 * and replies each call returns. init initializes an instance with a node, device and protype,
 * asserts code 0 and records it so that @After terminates it. Server callbacks put "gid:text"
 * strings on one shared queue and echo requests back with the same text. Each test then reads the
 * queue in arrival order through next. Group ids -1 on clients and 1 to 3 on servers select
 * configured groups, and the reply prefix shows which server group answered.
 */
package kr.co.dormerex.greenframe.esb.tibco.cmessage.adaptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvTimer;

/**
 * CMessage servers and clients on the stand-in bus, configured by cfg/CMESSAGE_AIM_REAL.xml (groups 0-3).
 */
public class CMessageTest {
	/**
	 * The parent of the cfg directory holding CMESSAGE_AIM_REAL.xml, passed to every initialize as
	 * the configuration home.
	 */
	public static final String HOME = home();

	private final List<CMessage> opened = new ArrayList<CMessage>();

	private final BlockingQueue<String> got = new LinkedBlockingQueue<String>();

	static String home() {
		try {
			// File(URI) needs a file: URI, so this works only while the resource sits in a
			// directory, not inside a jar.
			return new File(CMessageTest.class.getResource("/cmessage/cfg/CMESSAGE_AIM_REAL.xml").toURI()).getParentFile().getParent();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private CMessage init(String node, String device, String command, int protype) {
		CMessage cmsg = new CMessage();
		assertEquals(0, cmsg.CMessage_initialize("AIM", "REAL", node, device, command, null, "r8", null, protype, HOME).code);
		opened.add(cmsg);
		return cmsg;
	}

	@After
	public void terminate() {
		for (CMessage cmsg : opened)
			cmsg.CMessage_terminate();
	}

	private String next() throws InterruptedException {
		// Returns null after 5 s, so a missing message fails the equality assert instead of
		// hanging.
		return got.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void serverGroupsAndClientCalls() throws Exception {
		CMessage srv = init("N1", "EQP1", "MES", 0);
		// Initializing an already initialized instance again is refused with this message.
		assertEquals("CE8000", srv.CMessage_initialize("AIM", "REAL", "N1", "EQP1", "MES", null, "r8", null, 0, HOME).message);
		for (int gid = 1; gid <= 3; gid++) {
			assertEquals(0, srv.CMessage_initialize_group(gid).code);
			srv.addCallback(gid, new Server(srv, "xmlData"));
		}
		// Group 1 is already initialized and group 4 is outside the configuration, so both get 99.
		assertEquals(99, srv.CMessage_initialize_group(1).code);
		assertEquals(99, srv.CMessage_initialize_group(4).code);
		assertEquals(0, srv.CMessage_create_server(1, 1, null).code);
		// A second server on the same group gets 2; group 3 with type 2 gets 2 without a subject
		// and 0 once R8.ANY.> is given.
		assertEquals(2, srv.CMessage_create_server(1, 1, null).code);
		assertEquals(0, srv.CMessage_create_server(2, 0, null).code);
		assertEquals(2, srv.CMessage_create_server(3, 2, null).code);
		assertEquals(0, srv.CMessage_create_server(3, 2, "R8.ANY.>").code);

		CMessage cli = init("N2", "EQP2", "EES", 0);
		assertEquals(0, cli.CMessage_initialize_group(-1).code);
		// The reply prefixes show the routing: device requests reach groups 1 and 2, while R8.ANY
		// subjects reach group 3 through its wildcard server.
		assertEquals("1:ping", cli.CMessage_request_reply(-1, 0, "EQP1", "MES", "ping", 0, 0, 2).replyMessage);
		assertEquals(0, cli.CMessage_request_noreply(-1, 1, "EQP1", "MES", "local", 0, 0).code);
		assertEquals(0, cli.CMessage_publish(-1, "R8.ANY.pub", "pub", 0, 0).code);
		assertEquals("3:pr", cli.CMessage_publish_reply(-1, "R8.ANY.req", "pr", 0, 0, 2).replyMessage);
		assertEquals("1:ping 2:local 3:pub 3:pr", next() + " " + next() + " " + next() + " " + next());
	}

	@Test
	public void serverProtypesFtGateAndSubscribe() throws Exception {
		CMessage cli = init("N2", "EQP2", "EES", 0);
		cli.CMessage_initialize_group(-1);
		// Protypes 2 and 3 build DQ and CM servers; their replies still carry group prefix 1.
		CMessage dq = server(init("N3", "EQP3", "DQ", 2), "R8.DQ");
		assertEquals("1:dq", cli.CMessage_publish_reply(-1, "R8.DQ", "dq", 0, 0, 2).replyMessage);
		server(init("N4", "EQP4", "CM", 3), "R8.CM");
		CMessage cmCli = init("N5", "EQP5", "CMC", 3);
		cmCli.CMessage_initialize_group(-1);
		assertEquals(0, cmCli.CMessage_publish(-1, "R8.CM", "cm", 0, 0).code);
		assertEquals("1:cmreq", cmCli.CMessage_publish_reply(-1, "R8.CM", "cmreq", 0, 0, 2).replyMessage);
		assertEquals("1:dq 1:cm 1:cmreq", next() + " " + next() + " " + next());

		CMessage ft = init("N6", "EQP6", "FT", 1);
		ft.CMessage_initialize_group(1);
		ft.addCallback(1, new Server(ft, "xmlData"));
		// The FT instance cannot create its server before initialize_FT, and that call gets 1 on
		// the client, 0 on the first FT call and 1 when repeated.
		assertEquals(2, ft.CMessage_create_server(1, 2, "R8.FT").code);
		assertEquals(1, cli.CMessage_initialize_FT(1).code);
		assertEquals(0, ft.CMessage_initialize_FT(-5).code);
		assertEquals(1, ft.CMessage_initialize_FT(1).code);
		assertEquals(0, ft.CMessage_create_server(1, 2, "R8.FT").code);
		assertEquals("CE0150", cli.CMessage_publish_reply(-1, "R8.FT", "ft", 0, 0, 1).message);

		CMessage sub = init("N7", "EQP7", "SUB", 4);
		sub.CMessage_initialize_group(1);
		sub.addCallback(1, new Server(sub, "STATUS"));
		// Creating a server on the protype 4 instance gets 2, as does subscribing on the DQ
		// server; 101 subjects get 1 while two subjects succeed.
		assertEquals(2, sub.CMessage_create_server(1, 2, "R8.X").code);
		assertEquals(2, dq.CMessage_create_subscribe(1, new String[] { "R8.X" }).code);
		assertEquals(1, sub.CMessage_create_subscribe(1, new String[101]).code);
		assertEquals(0, sub.CMessage_create_subscribe(1, new String[] { "_LOCAL.EPO.MON.QUEUECOUNT", "R8.SUB.>" }).code);
		// The 3600 interval keeps the timer from firing by itself; the tick is delivered by hand.
		// Only sub's callback reads STATUS, so "1:INACTIVE" is that tick's status message received
		// through sub's subscription.
		TibrvTimer tick = new TibrvTimer(new TibrvQueue(), ft, 3600, null);
		ft.onTimer(tick);
		tick.destroy();
		assertEquals("1:INACTIVE", next());
	}

	private CMessage server(CMessage cmsg, String subject) {
		cmsg.CMessage_initialize_group(1);
		cmsg.addCallback(1, new Server(cmsg, "xmlData"));
		assertEquals(0, cmsg.CMessage_create_server(1, 2, subject).code);
		return cmsg;
	}

	@Test
	public void stateAndInputErrorsAndTimers() throws Exception {
		// Uninitialized: terminate and add_timer both return 1.
		CMessage cmsg = new CMessage();
		Server timers = new Server(cmsg, null);
		assertEquals(1, cmsg.CMessage_terminate().code);
		assertEquals(1, cmsg.CMessage_add_timer(1, 1, false, timers).code);
		// Environment NONE yields no result at all, while DUP yields an error message.
		assertNull(cmsg.CMessage_initialize("AIM", "NONE", "N8", "EQP8", "ERR", null, "r8", null, 0, HOME));
		assertEquals("CE0200", cmsg.CMessage_initialize("AIM", "DUP", "N8", "EQP8", "ERR", null, "r8", null, 0, HOME).message);
		cmsg = init("N8", "EQP8", "ERR", 0);
		// Groups not yet initialized give 99; null subjects, devices, reply subjects or callbacks
		// give 1.
		assertEquals(99, cmsg.CMessage_publish(0, "R8.E", "m", 0, 0).code);
		assertEquals(99, cmsg.CMessage_publish(1, "R8.E", "m", 0, 0).code);
		cmsg.CMessage_initialize_group(-1);
		assertEquals("CE0100", cmsg.CMessage_publish(-1, null, "m", 0, 0).message);
		assertEquals(1, cmsg.CMessage_request_noreply(-1, 0, null, "C", "m", 0, 0).code);
		assertEquals(1, cmsg.CMessage_reply(-1, "m", null, 0, 0).code);
		assertEquals(1, cmsg.CMessage_add_timer(1, 1, false, null).code);
		assertEquals(1, cmsg.CMessage_cancel_timer().code);

		// Baseline count of dispatcher threads before any timer is added.
		int dispatchers = dispatchers();
		assertEquals(0, cmsg.CMessage_add_timer(1, 7, false, timers).code);
		// Only one timer at a time: adding while timer 7 is pending returns 1. The boolean passed
		// reaches onTimer as isCancel.
		assertEquals(1, cmsg.CMessage_add_timer(1, 8, true, timers).code);
		assertEquals("7:false", next());
		// A timer added with false is gone once it has fired, so cancel returns 1; one added with
		// true is still there to cancel, so it returns 0.
		assertEquals(1, cmsg.CMessage_cancel_timer().code);
		assertEquals(0, cmsg.CMessage_add_timer(1, 8, true, timers).code);
		assertEquals("8:true", next());
		assertEquals(0, cmsg.CMessage_cancel_timer().code);
		// each timer's dispatcher thread ends when the timer is cancelled
		for (long end = System.currentTimeMillis() + 2000; dispatchers() > dispatchers && System.currentTimeMillis() < end;)
			Thread.sleep(20);
		assertTrue(dispatchers() <= dispatchers);

		assertEquals(0, cmsg.CMessage_terminate().code);
		// After terminate, a repeated terminate and a publish both return 1; the instance is
		// removed so @After does not terminate it again.
		assertEquals(1, cmsg.CMessage_terminate().code);
		assertEquals(1, cmsg.CMessage_publish(-1, "R8.E", "m", 0, 0).code);
		opened.remove(cmsg);
	}

	private static int dispatchers() {
		int count = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals("TibrvDispatcher"))
				count++;
		return count;
	}

	/** The application's callback: records "gid:field" and answers requests with the same text. */
	private class Server implements CMessageCallback, CMessageTimerCallback {
		private final CMessage cmsg;

		private final String field;

		/**
		 * field is the message field to record; it stays null for the instance used only for
		 * timers.
		 */
		Server(CMessage cmsg, String field) {
			this.cmsg = cmsg;
			this.field = field;
		}

		public void onMessage(int gid, TibrvMsg msg) {
			try {
				String text = gid + ":" + msg.get(field);
				got.add(text);
				if (msg.getReplySubject() != null)
					cmsg.CMessage_reply(gid, text, msg.getReplySubject(), 0, 0);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		public void onMessage(int gid, String msgtype, String message) {
		}

		public void onTimer(int timerId, boolean isCancel) {
			got.add(timerId + ":" + isCancel);
		}
	}
}
