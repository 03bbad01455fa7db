/*
 * Sends String or TibrvMsg payloads over a TIBCO Rendezvous certified-messaging transport, either
 * one-way or as a request that waits for a reply. afterPropertiesSet opens the inherited base
 * transport and wraps it in the CM transport that every send and sendRequest then uses. It also
 * subscribes advisory listeners on the default queue, and a dispatcher drains that queue into
 * onMsg. close tears these down before closing the base adaptor.
 */
package kr.co.dormerex.greenframe.esb.tibco;

import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvCmTransport;
import com.tibco.tibrv.TibrvDispatcher;
import com.tibco.tibrv.TibrvFtMember;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;

import kr.co.dormerex.greenframe.esb.IRequester;
import kr.co.dormerex.greenframe.esb.tibco.adaptor.TibDQAdaptor;
import kr.co.dormerex.greenframe.exception.ErrorSignal;
import kr.co.dormerex.greenframe.exception.greenFrameErrorSignal;
import kr.co.dormerex.greenframe.util.sys.SystemPropHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

/*
 * ledger  기능 및 confirm 기능 제공
 */

public class CMRequester extends TibDQAdaptor implements
		InitializingBean, IRequester, TibrvMsgCallback {

	public static Log log = LogFactory.getLog(CMRequester.class);

	private TibrvCmTransport cmTransport;

	private String cmName = null;

	private boolean requestOld = false;

	private String ledgerName = null;

	private boolean syncLedger = false;

	private String sendSubjectName = null;

	private double timeLimit = 0;

	private int timeOut = 10000;

	private TibrvListener confirmListener;
	
	/**
	 * Advisory subject prefix; the configured send subject is appended so that only advisories
	 * about that subject are received.
	 */
	private String confirmAdvisorySubject = "_RV.INFO.RVCM.DELIVERY.CONFIRM.";
	
	private TibrvListener failListener;

	private String failAdvisorySubject = "_RV.ERROR.RVCM.DELIVERY.FAILED.";

	private TibrvDispatcher dispatcher;
	
	public TibrvCmTransport getCmTransport() {
		return cmTransport;
	}

	public void setCmTransport(TibrvCmTransport cmTransport) {
		this.cmTransport = cmTransport;
	}

	public String getCmName() {
		return cmName;
	}

	public void setCmName(String cmName) {
		this.cmName = cmName;
	}

	public boolean isRequestOld() {
		return requestOld;
	}

	public void setRequestOld(boolean requestOld) {
		this.requestOld = requestOld;
	}

	public String getLedgerName() {
		return ledgerName;
	}

	public void setLedgerName(String ledgerName) {
		this.ledgerName = ledgerName;
	}

	public boolean isSyncLedger() {
		return syncLedger;
	}

	public void setSyncLedger(boolean syncLedger) {
		this.syncLedger = syncLedger;
	}

	public String getSendSubjectName() {
		return sendSubjectName;
	}

	public void setSendSubjectName(String sendSubjectName) {
		this.sendSubjectName = sendSubjectName;
	}

	public double getTimeLimit() {
		return timeLimit;
	}

	public void setTimeLimit(double timeLimit) {
		this.timeLimit = timeLimit;
	}

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	/**
	 * super.open() must come first because the CM transport is built on super.getTransport().
	 * cmName, requestOld, ledgerName and syncLedger go straight to the TibrvCmTransport
	 * constructor, so they have to be set before this runs.
	 */
	public void afterPropertiesSet() throws Exception {

		super.open();

		cmTransport = new TibrvCmTransport(super.getTransport(), cmName,
				requestOld, ledgerName, syncLedger);
		
		// A zero or negative timeLimit leaves the transport's default time limit untouched.
		if (timeLimit > 0) {
			this.cmTransport.setDefaultTimeLimit(timeLimit);
		}

		// Delivery-confirm advisories are subscribed only if trace logging is on at startup; with
		// trace off, confirmListener stays null.
		if (log.isTraceEnabled()) {

			confirmListener = new TibrvListener(Tibrv.defaultQueue(), this,
					super.getTransport(), confirmAdvisorySubject + sendSubjectName,
					null);

		}

		// Delivery-failure advisories are subscribed regardless of log level.
		failListener = new TibrvListener(Tibrv.defaultQueue(), this,
				super.getTransport(), failAdvisorySubject + sendSubjectName,
				null);

		// Delivers events from the default queue, where both advisory listeners were created, to
		// onMsg.
		dispatcher = new TibrvDispatcher(Tibrv.defaultQueue());
	}

	/**
	 * A listener whose subject contains the confirm prefix is logged at trace level; anything
	 * else, such as a delivery-failure advisory, is logged as an error.
	 */
	public void onMsg(TibrvListener listener, TibrvMsg msg) {

		if (listener.getSubject().contains(confirmAdvisorySubject)) {

			if (log.isTraceEnabled()) {
				log.trace("[RV ADVISORY] " + msg.toString());
			}
		} else {
		
			log.error("[RV ADVISORY] " + msg.toString());
		}
		
	}

	public synchronized void send(Object message) {

		send(sendSubjectName, message);

	}

	/**
	 * A String is wrapped in a new TibrvMsg under the field named by getDataField(). A TibrvMsg is
	 * sent after its send subject is overwritten, so the caller's object is changed. Any other
	 * type, and any failure while sending, passes through ErrorSignal.getNotifyException and the
	 * result is thrown; the log lines run only after a successful send.
	 */
	public synchronized void send(String subjectName, Object message) throws greenFrameErrorSignal {

		TibrvMsg tibrvMsg = null;

		try {

			if (message instanceof String) {

				tibrvMsg = new TibrvMsg();
				tibrvMsg.setSendSubject(subjectName);
				tibrvMsg.add(getDataField(), message);

			} else if (message instanceof TibrvMsg) {

				tibrvMsg = (TibrvMsg)message;
				tibrvMsg.setSendSubject(subjectName);

			} else {

				throw new greenFrameErrorSignal("InvalidMessageType", "Message class does not match [String or TibrvMsg]");

			}

			getCmTransport().send(tibrvMsg);
			
		} catch (Throwable e) {

			throw ErrorSignal.getNotifyException(e);
		}

		log.info("TIBCO Message Completed" + SystemPropHelper.CR
				+ ">> SubjectName = " + subjectName);
		log.debug("TIBCO MessageData = " + message);

	}

	public void reply(String replySubjectName, Object message) {
		send(replySubjectName, message);
	}

	public synchronized Object sendRequest(Object message) {

		return sendRequest(this.getSendSubjectName(), message);

	}

	public synchronized Object sendRequest(Object msg, int timeout) {

		return sendRequest(this.sendSubjectName, msg, timeout);

	}

	public synchronized Object sendRequest(String subjectName, Object message) {

		return sendRequest(subjectName, message, this.getTimeOut());	
	
	}

	public synchronized Object sendRequest(String subjectName, Object message, int timeout) throws greenFrameErrorSignal {

		try {

			TibrvMsg tibrvMsg;

			if (message instanceof String) {

				tibrvMsg = new TibrvMsg();
				tibrvMsg.setSendSubject(subjectName);
				tibrvMsg.add(getDataField(), message);

			} else if (message instanceof TibrvMsg) {

				tibrvMsg = (TibrvMsg) message;
				tibrvMsg.setSendSubject(subjectName);

			} else {

				throw new greenFrameErrorSignal("InvalidMessageType", "Message class does not match [String or TibrvMsg]");
			}
			
			// The timeout in milliseconds becomes whole seconds. Zero or negative uses timeOut
			// (10000 gives 10), anything up to 1000 is raised to 1000 and gives 1, and 2500
			// truncates to 2.
			if (timeout <= 0) {
				
				timeout = timeOut;

			} else if (timeout <= 1000) {
			
				timeout = 1000;
			}
			
			timeout = timeout / 1000;
			
			TibrvMsg replyMsg = getCmTransport().sendRequest(tibrvMsg, timeout);
			
			log.info("TIBCO Message Completed" + SystemPropHelper.CR
					+ ">> SubjectName = " + subjectName);
			
			log.debug("TIBCO MessageData = " + message);

			// A TibrvMsg request gets the raw reply back; a String request gets the first reply
			// field's data cast to String, or null when there is no reply.
			if (message instanceof TibrvMsg) {

				return replyMsg;

			} else {
				return (replyMsg == null) ? null : (String) replyMsg.getFieldByIndex(0).data;
			}


		} catch (Throwable e) {

			throw ErrorSignal.getNotifyException(e);

		}
	}

	public void onFtAction(TibrvFtMember ftMember, String groupName, int action) {

	}
	
	/**
	 * Each resource is destroyed in its own try, so a failure, or a confirmListener left null,
	 * does not stop the rest. super.close() runs last, after the CM transport built on the base
	 * transport is gone.
	 */
	public void close() {
	
		try {

			confirmListener.destroy();
			
		} catch (Exception ignore) {}
		
		try {
			
			failListener.destroy();			
			
		} catch (Exception ignore) {}

		try {
			
			dispatcher.destroy();			
			
		} catch (Exception ignore) {}

		try {
			
			cmTransport.destroy();			
			
		} catch (Exception ignore) {}

		super.close();
	}

}
