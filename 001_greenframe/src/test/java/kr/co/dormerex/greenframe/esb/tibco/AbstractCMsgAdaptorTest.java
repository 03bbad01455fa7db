/*
 * Builds adaptors as subclasses of a recording Probe, one class per role, binds each to service r9
 * and a subject, and closes every adaptor made after each test. setUpByClassName starts two FT
 * listeners on a copied FT configuration, a DQ-named adaptor on the same file, a DQ listener, a
 * subscriber and a requester, then sends through the requester's cmsg and checks which adaptor
 * answered by the reply's name prefix. The second test feeds CMessageConfUtil a small XML document
 * and checks the session lists and requester ids it derives.
 */
package kr.co.dormerex.greenframe.esb.tibco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kr.co.dormerex.greenframe.esb.tibco.cmessage.adaptor.CMessageFTCallback;
import kr.co.dormerex.greenframe.esb.tibco.cmessage.adaptor.CMessageTest;
import kr.co.dormerex.greenframe.util.file.FileUtil;
import kr.co.dormerex.greenframe.util.xml.JdomUtils;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.junit.After;
import org.junit.Test;

import com.tibco.tibrv.TibrvMsg;

/**
 * AbstractCMsgAdaptor subclasses take their role from their class name (FTListener, DQListener,
 * SubscribeListener, ...Requester) and CMessageConfUtil reads the service configuration.
 */
public class AbstractCMsgAdaptorTest {
	private static final String HOME = CMessageTest.HOME;

	private final List<Probe> adaptors = new ArrayList<Probe>();

	/** The application's adaptor: records what it hears and answers requests with its name and the text. */
	public abstract static class Probe extends AbstractCMsgAdaptor {
		/**
		 * Synchronized because messages are added from messaging callback threads while the test
		 * reads.
		 */
		final List<String> got = Collections.synchronizedList(new ArrayList<String>());

		public void onMessage(int reason, TibrvMsg msg) {
			try {
				String text = (String) msg.get("xmlData");
				got.add(text);
				// Only requests carry a reply subject; the answer name:text tells the test which
				// adaptor handled it, for example dq:q.
				if (msg.getReplySubject() != null)
					sendReply(msg.getReplySubject(), getName() + ":" + text);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		public void onMessage(int reason, String msgtype, String message) {
		}
	}

	/**
	 * These subclasses differ only in their class names, which give the adaptors their roles.
	 */
	public static class FtListener extends Probe {
	}

	public static class DqListener extends Probe {
	}

	public static class SubscribeListener extends Probe {
	}

	public static class CmRequester extends Probe {
	}

	/**
	 * Every adaptor uses service r9 and CMessageTest's home; ftConfig is set only when given, and
	 * each adaptor is kept for close.
	 */
	private <T extends Probe> T adaptor(T adaptor, String name, String subject, String ftConfig) {
		adaptor.setName(name);
		adaptor.setService("r9");
		adaptor.setSubjectName(subject);
		adaptor.setMsgHome(HOME);
		if (ftConfig != null)
			adaptor.setFtConfig(ftConfig);
		adaptors.add(adaptor);
		return adaptor;
	}

	@After
	public void close() {
		for (Probe adaptor : adaptors)
			adaptor.close();
		// Clears the Process property set by setUpByClassName so it does not affect other tests.
		System.clearProperty("Process");
	}

	@Test
	public void setUpByClassName() throws Exception {
		System.setProperty("Process", "R9P");
		// The adaptors use a temporary copy of the home's FT configuration, made by parsing and
		// reserializing it through JdomUtils.
		File ft = File.createTempFile("FT_CONFIG", ".xml");
		ft.deleteOnExit();
		FileUtil.writeStringToFile(ft, JdomUtils.toString(JdomUtils.loadFile(HOME + "/cfg/FT_CONFIG.xml")), null);
		// light and heavy share subject R9.FT and the FT file; heavy is expected to become active
		// and answer while light hears nothing.
		FtListener light = adaptor(new FtListener(), "light", "R9.FT", ft.getPath());
		FtListener heavy = adaptor(new FtListener(), "heavy", "R9.FT", ft.getPath());
		DqListener asFt = adaptor(new DqListener(), "asFt", "R9.DQ", ft.getPath());
		assertEquals("3", JdomUtils.getNode(JdomUtils.loadFile(ft.getPath()), "//applist/app").getAttributeValue("weight"));
		light.setUp();
		heavy.setUp();
		// The callback on heavy's cmsg counts down once it reports active, so the test can wait
		// before publishing on R9.FT.
		final CountDownLatch active = new CountDownLatch(1);
		heavy.cmsg.addFTCallback(new CMessageFTCallback() {
			public void onFTMessage(boolean isActive) {
				if (isActive)
					active.countDown();
			}
		});
		asFt.setUp();
		// Though its class is DqListener, the adaptor given an FT config is not set up as a DQ
		// listener.
		assertFalse(asFt.isDqListener());

		adaptor(new DqListener(), "dq", "R9.DQ", null).setUp();
		adaptor(new SubscribeListener(), "sub", null, null).setUp();
		CmRequester req = adaptor(new CmRequester(), "req", null, null);
		req.setUp();
		// A publish on R9.DQ is answered by the dq adaptor and a request to process R9P by the
		// subscriber, as the name prefix in each reply shows.
		assertEquals("dq:q", req.cmsg.CMessage_publish_reply(-1, "R9.DQ", "q", 0, 0, 2).replyMessage);
		assertEquals("sub:s", req.cmsg.CMessage_request_reply(-1, 0, "R9P", "D", "s", 0, 0, 2).replyMessage);
		// Waits up to 15 seconds for heavy to report active before the FT publish.
		assertTrue(active.await(15, TimeUnit.SECONDS));
		assertEquals("heavy:f", req.cmsg.CMessage_publish_reply(-1, "R9.FT", "f", 0, 0, 2).replyMessage);
		// Only the active FT member received, so light's list stays empty.
		assertTrue(light.got.isEmpty());
	}

	@Test
	public void confUtilReadsListenSessionsAndRequesterIds() throws Exception {
		Document doc = new SAXBuilder().build(new StringReader("<service><multicastgroup><apps>"
				+ "<MES>3<Listen>01,04</Listen></MES><EAP>5</EAP><FDC>3</FDC></apps></multicastgroup></service>"));
		// MES gives the sessions from its Listen element; EAP has none, and the expected result
		// then is 01 and 02.
		assertEquals(Arrays.asList("01", "04"), CMessageConfUtil.getListenSessionList(doc, "MES"));
		assertEquals(Arrays.asList("01", "02"), CMessageConfUtil.getListenSessionList(doc, "EAP"));
		// eap is matched to EAP despite case and gives its value 5; RMS, which is not listed,
		// gives NoDefineGID.
		assertEquals(5, CMessageConfUtil.getRequesterSessionId(doc, "eap"));
		assertEquals(CMessageConfUtil.NoDefineGID, CMessageConfUtil.getRequesterSessionId(doc, "RMS"));
		// Without a name the ids of MES, EAP and FDC come back as strings 3 and 5, so the repeated
		// 3 appears once.
		assertEquals(Arrays.asList("3", "5"), CMessageConfUtil.getRequesterSessionId(doc));
	}
}
