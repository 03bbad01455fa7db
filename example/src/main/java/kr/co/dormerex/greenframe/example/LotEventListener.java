/*
 * Bridges Rendezvous certified messages into the bundle event adaptor. listen sets up the
 * inherited connection and registers this object under its name. Each received message's "xmlData"
 * field then goes to notifyEvent under that same name, and unListen closes the connection once.
 */
package kr.co.dormerex.greenframe.example;

import kr.co.dormerex.greenframe.esb.IListener;
import kr.co.dormerex.greenframe.esb.tibco.AbstractCMsgAdaptor;
import kr.co.dormerex.greenframe.event.BundleMessageEventAdaptor;
import kr.co.dormerex.greenframe.util.bundle.BundleUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.tibco.tibrv.TibrvMsg;

/**
 * The example's CMessage listener: hands the XML text of every message it receives to the handlers registered
 * for its name. It registers with the adaptor, so closeListeners closes it.
 */
public class LotEventListener extends AbstractCMsgAdaptor implements IListener {
	private static Log log = LogFactory.getLog(LotEventListener.class);

	/**
	 * Guards unListen so that close runs only after a listen, and only once.
	 */
	private boolean listening = false;

	public synchronized void listen() {
		setUp();
		listening = true;
		getAdaptor().registerListener(getName(), this);
	}

	public synchronized void unListen() {
		if (listening) {
			listening = false;
			close();
		}
	}

	/**
	 * Any failure, such as a missing or non-String xmlData field, is logged and swallowed, so this
	 * callback never throws to its caller.
	 */
	public void onMessage(int reason, TibrvMsg message) {
		try {
			// An RV message carries no known message type here, so null is passed.
			onMessage(reason, null, (String) message.get("xmlData"));
		} catch (Exception e) {
			log.error(e, e);
		}
	}

	public void onMessage(int reason, String msgtype, String message) {
		getAdaptor().notifyEvent(getName(), message);
	}

	private BundleMessageEventAdaptor getAdaptor() {
		// The adaptor is looked up anew on every call rather than cached.
		return (BundleMessageEventAdaptor) BundleUtil.waitForService(BundleMessageEventAdaptor.class.getName());
	}
}
