/*
 * Checks Rendezvous requesters and listeners end to end through one shared Handler. setUp exports
 * the adaptor and the Handler as OSGi services, then wires two DQListeners on one subject pattern
 * and a DefaultRequester. Each listener's message is handed to the Handler, which records
 * "bean:text" and "any:text" strings and answers requests through the DQListener named by the
 * bean. Tests send, then block in Handler.await until the expected strings appear. The context,
 * handler and registrations are static and shared by all tests, so bean names and message texts
 * are unique per test, and tearDown undoes everything once at the end.
 */
package kr.co.dormerex.greenframe.esb.tibco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.co.dormerex.greenframe.OsgiTestSupport;
import kr.co.dormerex.greenframe.esb.IListener;
import kr.co.dormerex.greenframe.esb.tibco.adaptor.FTActionEvent;
import kr.co.dormerex.greenframe.esb.tibco.adaptor.SchedulerAdvisoryListener;
import kr.co.dormerex.greenframe.esb.tibco.adaptor.SystemAdvisoryListener;
import kr.co.dormerex.greenframe.esb.tibco.adaptor.TibDQAdaptor;
import kr.co.dormerex.greenframe.event.BundleMessageEvent;
import kr.co.dormerex.greenframe.event.BundleMessageEventAdaptor;
import kr.co.dormerex.greenframe.exception.greenFrameErrorSignal;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.ServiceRegistration;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.context.support.StaticApplicationContext;

import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;

/**
 * Rendezvous messaging on the stand-in bus: requesters and listeners wired as a Spring XML wires them (setters, context,
 * afterPropertiesSet), their messages handed by BundleMessageEventAdaptor to the handler registered for their
 * bean name as an OSGi service.
 */
public class RvMessagingTest {
	/**
	 * Every requester, listener and transport is given this same service so that their requests
	 * and subscriptions reach each other.
	 */
	private static final String SERVICE = "rvtest";

	/**
	 * Listeners become singleton beans here. Handler looks up the replying DQListener by the name
	 * it is handed, and tearDown unListens every IListener bean it finds, including beans added
	 * inside tests.
	 */
	private static final StaticApplicationContext ctx = new StaticApplicationContext();

	/**
	 * One recorder for all tests, so counts build up across tests; that is why each test uses its
	 * own texts and bean names.
	 */
	private static final Handler handler = new Handler();

	/**
	 * Undone in tearDown; the scheduler test adds its own registration here too.
	 */
	private static final List<ServiceRegistration> regs = new ArrayList<ServiceRegistration>();

	private static DefaultRequester requester;

	/**
	 * Kept so later tests can check its scheduler role and feed it advisories.
	 */
	private static DQListener dqA;

	@BeforeClass
	public static void setUp() throws Exception {
		// Set before any Quartz scheduler is created, which happens only in the scheduler test.
		System.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
		regs.add(OsgiTestSupport.register(null, new BundleMessageEventAdaptor()));
		// Exported under "rvHandler", the handler name that wire registers for every listener
		// bean.
		regs.add(OsgiTestSupport.register("rvHandler", handler, BundleMessageEvent.class.getName()));
		// dqA and dqB share the pattern RV.DQ.*, so they compete for the same queued messages; dqB
		// is reached only through the context.
		dqA = dq("dqA", "RV.DQ.*");
		dqA.afterPropertiesSet();
		dq("dqB", "RV.DQ.*").afterPropertiesSet();
		requester = new DefaultRequester();
		requester.setService(SERVICE);
		// The property must exist before afterPropertiesSet so that the placeholder resolves to
		// RV.DQ.req, a subject that both DQ workers match.
		System.setProperty("rvTestSubject", "RV.DQ.req");
		requester.setSendSubjectName("${rvTestSubject}");
		requester.afterPropertiesSet();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// Services go first, then every listener bean is unListened, and the requester is closed
		// last.
		for (ServiceRegistration reg : regs)
			reg.unregister();
		for (Object listener : ctx.getBeansOfType(IListener.class).values())
			((IListener) listener).unListen();
		requester.close();
	}

	/** A listener bean: its properties, the context it is a bean of, and the handler registered for its name. */
	private static <T extends TibDQAdaptor> T wire(String name, T listener, String subject) {
		listener.setService(SERVICE);
		listener.setSubjectName(subject);
		// Spring's registerSingleton refuses a name that is already registered, so each bean name
		// can be wired only once per class run.
		ctx.getBeanFactory().registerSingleton(name, listener);
		listener.setApplicationContext(ctx);
		new BundleMessageEventAdaptor().registerEvent("rvHandler", name);
		return listener;
	}

	private static DQListener dq(String name, String subject) {
		DQListener dq = wire(name, new DQListener(), subject);
		// Heartbeat stays below activation; the dqBad case shows that equal values are rejected at
		// afterPropertiesSet.
		dq.setSchedulerHeartbeat(0.1);
		dq.setSchedulerActivation(0.3);
		return dq;
	}

	@Test
	public void defaultRequesterSendsAndRequests() throws Exception {
		// A one-argument send goes to the configured subject, and either DQ worker may take it,
		// hence the "any:" key.
		requester.send("hello");
		assertTrue(handler.await("any:hello"));
		// The reply is the Handler's "re:" answer sent back through the DQListener that took the
		// request.
		assertEquals("re:ping", requester.sendRequest("ping"));
		TibrvMsg msg = new TibrvMsg();
		msg.add("xmlData", "whole");
		// Passing a TibrvMsg returns the whole reply message rather than its text, so the xmlData
		// field is read from it.
		assertEquals("re:whole", ((TibrvMsg) requester.sendRequest("RV.DQ.msg", msg, 2000)).get("xmlData"));

		DefaultRequester spread = new DefaultRequester();
		spread.setService(SERVICE);
		spread.setTransportSize(2);
		spread.afterPropertiesSet();
		// With transportSize 2, successive getTp calls alternate: the 2nd call returns a different
		// transport and the 3rd returns the first one again.
		TibrvRvdTransport first = spread.getTp();
		assertNotSame(first, spread.getTp());
		assertSame(first, spread.getTp());
		assertEquals("re:spread", spread.sendRequest("RV.DQ.spread", "spread"));
		try {
			// A payload that is neither text nor a TibrvMsg, here an Integer, is refused with
			// error code InvalidMessageType.
			requester.send(Integer.valueOf(1));
			fail();
		} catch (greenFrameErrorSignal e) {
			assertEquals("InvalidMessageType", e.getErrorCode());
		}
	}

	/** Milliseconds: 0 takes timeOut, 1 to 1000 become 1000, then whole seconds; null when no reply came. */
	@Test
	public void requestTimeoutRules() throws Exception {
		DefaultRequester r = new DefaultRequester();
		r.setService(SERVICE);
		// This timeOut value is what a request timeout of 0 falls back to.
		r.setTimeOut(1000);
		r.afterPropertiesSet();
		// Both cases end up waiting about 1000 ms: 0 takes timeOut, and 500 is raised to 1000. The
		// 950 ms floor allows for clock slack.
		for (int timeout : new int[] { 0, 500 }) {
			long start = System.currentTimeMillis();
			// No listener exists on RV.NOBODY, so no reply arrives and sendRequest returns null.
			assertNull(r.sendRequest("RV.NOBODY", "x", timeout));
			assertTrue(System.currentTimeMillis() - start >= 950);
		}
		r.close();
	}

	@Test
	public void cmRequesterCertifiedSendRequestAndFailedAdvisory() throws Exception {
		// The appender is attached before the requester exists, so its advisory logging is
		// captured from the start.
		Capture log = new Capture(CMRequester.class);
		CMRequester cm = new CMRequester();
		cm.setService(SERVICE);
		// The default subject has no listener, so a one-argument send later cannot be delivered.
		cm.setSendSubjectName("RV.NOBODY");
		cm.afterPropertiesSet();
		try {
			cm.send("RV.DQ.cm", "certified");
			assertTrue(handler.await("any:certified"));
			assertEquals("re:cmreq", cm.sendRequest("RV.DQ.cm", "cmreq"));
			cm.send("lost");
			// The undelivered certified message yields an ERROR advisory whose subject names
			// RV.NOBODY; Capture.await polls for it for up to about 5 s.
			assertTrue(log.await("ERROR [RV ADVISORY]", "DELIVERY.FAILED.RV.NOBODY"));
		} finally {
			log.close();
			cm.close();
		}
		// Once the requester is closed, sending throws greenFrameErrorSignal.
		try {
			cm.send("closed");
			fail();
		} catch (greenFrameErrorSignal expected) {
		}
	}

	@Test
	public void dqWorkersTakeEachMessageOnceAndTheSchedulerIsReported() throws Exception {
		// These events come from dqA's startup in setUp and arrive asynchronously, hence await
		// rather than count.
		assertTrue(handler.await("dqA:initialized"));
		assertTrue(handler.await("dqA:scheduler=true"));
		assertTrue(dqA.isSchedulerListener());
		for (int i = 0; i < 6; i++)
			requester.send("RV.DQ.task", "task" + i);
		for (int i = 0; i < 6; i++)
			assertTrue(handler.await("any:task" + i));
		// This short pause lets any duplicate delivery arrive before counting, so a count of
		// exactly 1 is meaningful.
		Thread.sleep(100);
		int a = 0, b = 0;
		for (int i = 0; i < 6; i++) {
			assertEquals(1, handler.count("any:task" + i));
			a += handler.count("dqA:task" + i);
			b += handler.count("dqB:task" + i);
		}
		// Six tasks, each handled exactly once overall, yet both a and b are above zero: the queue
		// split the work between the two workers.
		assertTrue(a > 0 && b > 0);
	}

	@Test
	public void explicitConfirmHoldsTheTaskAndHeartbeatMustStayBelowActivation() throws Exception {
		DQListener dq = dq("dqC", "RV.CONFIRM");
		// With explicit confirm, the worker holds its current task until confirmMsg, so c2 stays
		// queued and the unassigned count is 1.
		dq.setExplicitConfirm(true);
		dq.afterPropertiesSet();
		requester.send("RV.CONFIRM", "c1");
		requester.send("RV.CONFIRM", "c2");
		assertTrue(handler.await("dqC:c1"));
		Thread.sleep(200);
		assertEquals(0, handler.count("dqC:c2"));
		assertEquals(1, dq.getUnassignedMessageCount());
		// handler.last is c1, the latest message delivered; confirming it frees the worker to take
		// c2.
		dq.confirmMsg(handler.last);
		assertTrue(handler.await("dqC:c2"));

		DQListener bad = dq("dqBad", "RV.BAD");
		// Heartbeat 1 is not below activation 1, so afterPropertiesSet is expected to throw
		// InvalidParameter.
		bad.setSchedulerHeartbeat(1);
		bad.setSchedulerActivation(1);
		try {
			bad.afterPropertiesSet();
			fail();
		} catch (greenFrameErrorSignal e) {
			assertEquals("InvalidParameter", e.getErrorCode());
		}
	}

	@Test
	public void subscribeListenerForwardsEveryMessage() throws Exception {
		// ">" matches one or more trailing elements, so RV.SUB.b.c is received too, and every
		// message reaches this single subscriber.
		wire("sub", new SubscribeListener(), "RV.SUB.>").afterPropertiesSet();
		requester.send("RV.SUB.a", "s1");
		requester.send("RV.SUB.b.c", "s2");
		requester.send("RV.SUB.a", "s3");
		assertTrue(handler.await("sub:s1") && handler.await("sub:s2") && handler.await("sub:s3"));
	}

	/**
	 * Both checks hand the unassigned count of a scheduler DQListener to its handlers; "TRUE" alone schedules Quartz,
	 * which repeats the check every 2 s.
	 */
	@Test
	public void schedulerChecksReportTheUnassignedCount() throws Exception {
		DQListener dq = dq("dqS", "RV.SCHED");
		// With no worker tasks, both messages sent below stay unassigned, and that is the count=2
		// the checks report.
		dq.setWorkerTasks(0);
		dq.afterPropertiesSet();
		// Exported under the bean name listed in listenBeanNameList below.
		regs.add(OsgiTestSupport.register("dqS", dq, DQListener.class.getName()));
		assertTrue(handler.await("dqS:scheduler=true"));
		requester.send("RV.SCHED", "u1");
		requester.send("RV.SCHED", "u2");
		List<String> names = Collections.singletonList("dqS");
		TibrvSchedulerCheckServiceTemp off = new TibrvSchedulerCheckServiceTemp();
		off.setDoAction("true");
		off.setListenBeanNameList(names);
		off.afterPropertiesSet();
		// The placeholder resolves to upper-case "TRUE", the only value that schedules Quartz.
		System.setProperty("rvTestDoAction", "TRUE");
		TibrvSchedulerCheckServiceTemp quartz = new TibrvSchedulerCheckServiceTemp();
		quartz.setDoAction("${rvTestDoAction}");
		quartz.setListenBeanNameList(names);
		quartz.afterPropertiesSet();
		// Two reports within 5 s fit Quartz's 2 s repeat.
		assertTrue(handler.await("dqS:count=2", 2, 5000));
		// Waits for running jobs and stops Quartz so that no more reports land; quartzCount is
		// then a fixed baseline.
		StdSchedulerFactory.getDefaultScheduler().shutdown(true);
		int quartzCount = handler.count("dqS:count=2");

		TibrvSchedulerCheckService thread = new TibrvSchedulerCheckService();
		// With interval 1, the first report of this thread is expected no sooner than about 9.5 s
		// and exactly once within 12 s.
		thread.setInterval(1);
		thread.setListenBeanNameList(names);
		long start = System.currentTimeMillis();
		thread.afterPropertiesSet();
		try {
			assertTrue(handler.await("dqS:count=2", quartzCount + 1, 12000));
			assertTrue(System.currentTimeMillis() - start >= 9500);
			assertEquals(quartzCount + 1, handler.count("dqS:count=2"));
		} finally {
			// Stopped in finally so the checker thread does not outlive the test.
			thread.stop();
		}
	}

	@Test
	public void advisoriesByClassAndSubject() throws Exception {
		TibrvRvdTransport transport = new TibrvRvdTransport(SERVICE, null, null);
		// HOST1 is the description the printed scheduler messages quote.
		transport.setDescription("HOST1");
		SystemAdvisoryListener system = new SystemAdvisoryListener();
		// Used only as the argument to onMsg; the advisories are passed in directly, not received
		// from the bus.
		TibrvListener listener = new TibrvListener(new TibrvQueue(), system, transport, "_RV.>", null);
		SchedulerAdvisoryListener scheduler = new SchedulerAdvisoryListener(dqA);
		Capture log = new Capture(SystemAdvisoryListener.class);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Console output is redirected so the INFO scheduler messages can be checked, and restored
		// in finally.
		System.setOut(new PrintStream(printed, true));
		try {
			// ERROR and WARN classes go to the log, while the two INFO scheduler advisories are
			// printed to the console; the asserts below check this split.
			system.onMsg(listener, advisory("ERROR", "_RV.ERROR.SYSTEM.CLIENT.SLOWCONSUMER"));
			system.onMsg(listener, advisory("WARN", "_RV.WARN.SYSTEM.LICENSE.EXPIRE"));
			system.onMsg(listener, advisory("INFO", "_RV.INFO.RVCM.QUEUE.SCHEDULER.ACTIVE.Q"));
			system.onMsg(listener, advisory("INFO", "_RV.INFO.RVCM.QUEUE.SCHEDULER.INACTIVE.Q"));
			scheduler.onMsg(listener, advisory("INFO", "_RV.INFO.RVCM.QUEUE.SCHEDULER.ACTIVE.Q"));
			assertTrue(scheduler.isActivated() && scheduler.isAssignedAlready());
			// A WARN INACTIVE leaves the scheduler active; only the INFO INACTIVE that follows
			// clears it.
			scheduler.onMsg(listener, advisory("WARN", "_RV.WARN.RVCM.QUEUE.SCHEDULER.INACTIVE.Q"));
			assertTrue(scheduler.isActivated());
			scheduler.onMsg(listener, advisory("INFO", "_RV.INFO.RVCM.QUEUE.SCHEDULER.INACTIVE.Q"));
			assertFalse(scheduler.isActivated());
		} finally {
			System.setOut(out);
			log.close();
			transport.destroy();
		}
		List<String> logged = log.lines();
		assertTrue(logged.size() == 2 && logged.get(0).startsWith("ERROR [RV") && logged.get(1).startsWith("WARN [RV"));
		String text = printed.toString();
		assertTrue(text.contains("HOST1 becomes to the active scheduler."));
		assertTrue(text.contains("HOST1 relinquishes the scheduler role"));
		// Deactivation is also reported to dqA's handler. dqA stays in this state afterwards.
		assertTrue(handler.await("dqA:scheduler=false"));
	}

	/**
	 * Listeners classify an advisory by its ADV_CLASS field and its send subject, so these two are
	 * all it needs.
	 */
	private static TibrvMsg advisory(String advClass, String subject) throws Exception {
		TibrvMsg msg = new TibrvMsg();
		msg.add("ADV_CLASS", advClass);
		msg.setSendSubject(subject);
		return msg;
	}

	/** Of two FT members the heavier forwards; joining deactivates, ACTIVATE reaches the action beans, the other takes over. */
	@Test
	public void ftListenerOnlyTheActiveMemberForwards() throws Exception {
		// Weights 1 and 2 make heavy the member that becomes active.
		FTListener light = ft("ftLight", 1), heavy = ft("ftHeavy", 2);
		light.afterPropertiesSet();
		heavy.afterPropertiesSet();
		// On joining, each member first reports its action as false (deactivated).
		assertTrue(handler.await("ftLightAction=false") && handler.await("ftHeavyAction=false"));
		assertTrue(handler.await("ftHeavyAction=true", 1, 7000));
		requester.send("RV.FT", "ft1");
		assertTrue(handler.await("ftHeavy:ft1"));
		// Leaving the group lets light take over within the 7 s wait, which is why ft2 may reach
		// only light.
		heavy.unListen();
		assertTrue(handler.await("ftLightAction=true", 1, 7000));
		requester.send("RV.FT", "ft2");
		assertTrue(handler.await("ftLight:ft2"));
		assertEquals(0, handler.count("ftLight:ft1") + handler.count("ftHeavy:ft2"));
	}

	private static FTListener ft(final String name, int weight) {
		FTListener ft = wire(name, new FTListener(), "RV.FT");
		ft.setWeightValue(weight);
		// The FT listener finds its action beans by name in the context, so the bean registered
		// below must use this same name.
		ft.setActionBean(Collections.singletonList(name + "Action"));
		ctx.getBeanFactory().registerSingleton(name + "Action", new FTActionEvent() {
			public void onFTAction(boolean activate) {
				handler.add(name + "Action=" + activate);
			}
		});
		return ft;
	}

	/** The application's handler: records what it is handed and answers requests through the DQListener it came from. */
	public static class Handler implements BundleMessageEvent {
		/**
		 * Guarded by the Handler's monitor; add, count and await all synchronize on it.
		 */
		private final List<String> events = new ArrayList<String>();

		/**
		 * Volatile because the test thread reads it without taking the monitor.
		 */
		private volatile TibrvMsg last;

		public void onBundleMessage(String className, Object data) {
			TibrvMsg msg = (TibrvMsg) data;
			try {
				String text = (String) msg.get("xmlData");
				last = msg;
				add(className + ":" + text);
				add("any:" + text);
				// Requests are answered through the DQListener bean named by className, with the
				// text prefixed "re:".
				if (msg.getReplySubject() != null)
					((DQListener) ctx.getBean(className)).sendReply(msg.getReplySubject(), "re:" + text);
			} catch (Exception e) {
				// The interface declares no checked exceptions, so failures are rethrown
				// unchecked.
				throw new IllegalStateException(e);
			}
		}

		public void onUnassignedMessageCount(DQListener dqListener, Long count) {
			add(dqListener.getBeanName() + ":count=" + count);
		}

		public void onSchedulerActivated(DQListener dqListener, boolean isActivated) {
			add(dqListener.getBeanName() + ":scheduler=" + isActivated);
		}

		public void onDistributedQueueListenerInitialized(DQListener dqListener) {
			add(dqListener.getBeanName() + ":initialized");
		}

		synchronized void add(String event) {
			events.add(event);
			// Wakes every thread blocked in await so it rechecks its count.
			notifyAll();
		}

		synchronized int count(String event) {
			return Collections.frequency(events, event);
		}

		boolean await(String event) throws InterruptedException {
			return await(event, 1, 5000);
		}

		/**
		 * Loops against one deadline because wakeups come for any event. wait gets at least 1 ms,
		 * since wait(0) would block with no limit once end minus now reaches 0.
		 */
		synchronized boolean await(String event, int times, long millis) throws InterruptedException {
			long end = System.currentTimeMillis() + millis;
			while (count(event) < times && System.currentTimeMillis() < end)
				wait(Math.max(1, end - System.currentTimeMillis()));
			// Rechecked after the loop, so a deadline that passes without enough events returns
			// false.
			return count(event) >= times;
		}
	}

	/** Collects the log lines of one class at INFO and above ("LEVEL message"). */
	static class Capture extends AppenderSkeleton {
		private final List<String> lines = new ArrayList<String>();

		private final Logger logger;

		/**
		 * Logger instances are global, so the appender stays attached until close removes it.
		 */
		Capture(Class<?> clazz) {
			logger = Logger.getLogger(clazz);
			logger.addAppender(this);
		}

		protected synchronized void append(LoggingEvent event) {
			if (event.getLevel().isGreaterOrEqual(Level.INFO))
				lines.add(event.getLevel() + " " + event.getRenderedMessage());
		}

		/**
		 * Returns a copy so callers can iterate while appends go on.
		 */
		synchronized List<String> lines() {
			return new ArrayList<String>(lines);
		}

		boolean await(String start, String part) throws InterruptedException {
			// 100 polls of 50 ms give about 5 s before giving up.
			for (int i = 0; i < 100; i++) {
				for (String line : lines())
					if (line.startsWith(start) && line.contains(part))
						return true;
				Thread.sleep(50);
			}
			return false;
		}

		public void close() {
			logger.removeAppender(this);
		}

		/**
		 * No layout is needed because lines are built from the rendered message.
		 */
		public boolean requiresLayout() {
			return false;
		}
	}
}
