/*
 * Handles bundle messages for the LotMove example. A Rendezvous request is answered at once. A JMS
 * message or plain XML string is parsed into a JDOM document and passed to execute, which fills in
 * the document; the document is sent back when the JMS message carries a reply subject. shutdown
 * only raises a flag that makes later messages be dropped.
 */
package kr.co.dormerex.greenframe.example;

import java.io.StringReader;

import javax.jms.Message;

import kr.co.dormerex.greenframe.esb.jms.DefaultListener;
import kr.co.dormerex.greenframe.esb.jms.JMSUtil;
import kr.co.dormerex.greenframe.esb.tibco.DQListener;
import kr.co.dormerex.greenframe.event.AbstractBundleEventTemplate;
import kr.co.dormerex.greenframe.osgi.Shutdownable;
import kr.co.dormerex.greenframe.util.xml.JdomUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.input.SAXBuilder;

import com.tibco.tibrv.TibrvMsg;

/**
 * The example's message handler: runs the BPEL flow a message names (the executor runs it in this thread) and
 * replies to a JMS request with the document the flow filled in; answers an RV request (rvListener) with the lot's
 * check. Other messages come as XML text. After shutdown it drops messages.
 */
public class LotMoveHandler extends AbstractBundleEventTemplate implements Shutdownable {
	private static Log log = LogFactory.getLog(LotMoveHandler.class);

	private DefaultListener replyListener;
	private DQListener rvListener;
	/**
	 * volatile because shutdown may run on a different thread from the one delivering messages.
	 */
	private volatile boolean closed = false;

	public void setReplyListener(DefaultListener replyListener) {
		this.replyListener = replyListener;
	}

	public void setRvListener(DQListener rvListener) {
		this.rvListener = rvListener;
	}

	@Override
	public void onBundleMessage(String className, Object data) {
		if (closed) {
			log.warn("Shut down, message from " + className + " dropped");
			return;
		}
		try {
			// RV requests skip the flow: the reply is built from the request's data field alone.
			if (data instanceof TibrvMsg) {
				TibrvMsg rvRequest = (TibrvMsg) data;
				// For example, a data field of "LOT1" and className "X" give the reply "LOT1
				// checked by X".
				rvListener.sendReply(rvRequest.getReplySubject(), rvRequest.get(rvListener.getDataField()) + " checked by " + className);
				return;
			}
			// Anything other than a Message is taken to be the XML text itself. Any other type
			// fails the cast below, and the failure is logged.
			Message request = data instanceof Message ? (Message) data : null;
			String text = (String) (request != null ? JMSUtil.getMessageBody(request) : data);
			Document doc = new SAXBuilder().build(new StringReader(text));
			// The document is the flow's only argument and is changed in place. That changed
			// document is what the reply below sends.
			execute(new Object[] { doc });
			// Plain strings and JMS messages without a reply subject get no answer.
			String replySubject = request != null ? JMSUtil.getReplySubjectName(request) : null;
			if (replySubject != null)
				replyListener.reply(replySubject, JdomUtils.toString(doc));
		} catch (Exception e) {
			// Parse, flow and reply failures are all logged here, and the sender then gets no
			// reply.
			log.error(e, e);
		}
	}

	public String getName() {
		return "lotMoveHandler";
	}

	/**
	 * The seconds argument is ignored. Messages already running continue, and only later ones are
	 * dropped.
	 */
	public void shutdown(int second) {
		closed = true;
		log.info("lotMoveHandler takes no more requests");
	}
}
