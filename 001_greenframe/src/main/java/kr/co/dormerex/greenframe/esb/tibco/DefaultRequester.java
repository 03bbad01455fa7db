/*
 * Sends String or TibrvMsg payloads over plain Rendezvous daemon transports, one-way or as a
 * request that waits for a reply. With transportSize 1 it uses the inherited transport; with any
 * other size it opens that many transports at startup and hands them out in turn through getTp.
 * The send and request methods are synchronized on the instance, so getTp and the transport call
 * run under the same lock.
 */
package kr.co.dormerex.greenframe.esb.tibco;

import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvFtMember;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvRvdTransport;

import java.util.ArrayList;
import java.util.List;

import kr.co.dormerex.greenframe.esb.IRequester;
import kr.co.dormerex.greenframe.esb.tibco.adaptor.TibDQAdaptor;
import kr.co.dormerex.greenframe.exception.ErrorSignal;
import kr.co.dormerex.greenframe.exception.greenFrameErrorSignal;
import kr.co.dormerex.greenframe.util.sys.SystemPropHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.helpers.OptionConverter;
import org.springframework.beans.factory.InitializingBean;

public class DefaultRequester extends TibDQAdaptor implements InitializingBean,
		IRequester {

	public static Log log = LogFactory.getLog(DefaultRequester.class);

	private int timeOut = 10000;

	private String sendSubjectName;
	
	private List<TibrvRvdTransport> tpList=new ArrayList<TibrvRvdTransport>();
	
	private int transportSize=1;
		

	public int getTransportSize() {
		return transportSize;
	}

	public void setTransportSize(int transportSize) {
		this.transportSize = transportSize;
	}

	public String getSendSubjectName() {
		return sendSubjectName;
	}

	public void setSendSubjectName(String sendSubjectName) {

		// log4j's OptionConverter.substVars replaces ${name} placeholders with system property
		// values; because the properties argument is null, no other source is consulted.
		this.sendSubjectName = OptionConverter.substVars(sendSubjectName, null);

	}



	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	/**
	 * Any transportSize other than 1 takes the loop path, which opens Tibrv and creates one
	 * TibrvRvdTransport per iteration from the inherited service, network and daemon.
	 */
	public void afterPropertiesSet() throws Exception {

		if(transportSize==1) super.open();
		else
		{
			for(int i=0; i<transportSize;i++)
			{
				Tibrv.open(2);
				tpList.add(new TibrvRvdTransport(getService(), getNetwork(), getDaemon()));	
			}
		}
		
	}
	
	/**
	 * Index of the last transport handed out; starting at -1 makes the first call return index 0.
	 */
	int currentidx=-1;
	/**
	 * With transportSize 3, successive calls return indexes 0, 1, 2, 0. Synchronization keeps
	 * concurrent callers from reading or advancing the counter at the same time.
	 */
	public synchronized TibrvRvdTransport getTp()
	{
		if(transportSize==1) return getTransport();
		else
		{
			// round-robin over the opened transports
			currentidx++;
			if (currentidx>=transportSize) currentidx=0;
			return tpList.get(currentidx);
		}
	}

	public void reply(String replySubjectName, Object msg) {

		send(replySubjectName, msg);

	}

	public synchronized void send(Object msg) {

		send(sendSubjectName, msg);

	}

	public synchronized void send(String subjectName, Object msg)
			throws greenFrameErrorSignal {

		TibrvMsg tibrvMsg = null;

		try {

			if (msg instanceof String) {

				tibrvMsg = new TibrvMsg();
				tibrvMsg.setSendSubject(subjectName);
				tibrvMsg.add(getDataField(), msg);

			} else if (msg instanceof TibrvMsg) {

				tibrvMsg = (TibrvMsg) msg;
				tibrvMsg.setSendSubject(subjectName);

			} else {
          
				throw new greenFrameErrorSignal("InvalidMessageType","Message class does not match [String or TibrvMsg]");
						
			}

			// Each send takes the next transport from getTp, so with several transports,
			// consecutive messages are spread across them.
			getTp().send(tibrvMsg);

		} catch (Throwable e) {

			throw ErrorSignal.getNotifyException(e);
		}

		log.info("TIBCO Message Completed" + SystemPropHelper.CR
				+ ">> SubjectName = " + subjectName);
		log.debug("TIBCO MessageData = " + msg);

	}

	public Object sendRequest(Object message) {

		return sendRequest(this.getSendSubjectName(), message);

	}

	public synchronized Object sendRequest(Object msg, int timeout) {

		return sendRequest(this.sendSubjectName, msg, timeout);

	}

	public synchronized Object sendRequest(String subjectName, Object msg) {

		return sendRequest(subjectName, msg, this.getTimeOut());

	}

	public synchronized Object sendRequest(String subjectName, Object msg,
			int timeout) throws greenFrameErrorSignal {

		try {

			TibrvMsg tibrvMsg;

			if (msg instanceof String) {

				tibrvMsg = new TibrvMsg();
				tibrvMsg.setSendSubject(subjectName);
				tibrvMsg.add(getDataField(), msg);

			} else if (msg instanceof TibrvMsg) {

				tibrvMsg = (TibrvMsg) msg;
				tibrvMsg.setSendSubject(subjectName);

			} else {

				throw new greenFrameErrorSignal("InvalidMessageType","Message class does not match [String or TibrvMsg]");

			}

			// The timeout in milliseconds becomes whole seconds for the transport call. Zero or
			// less uses timeOut (10000 gives 10), anything up to 1000 becomes 1, and 1999
			// truncates to 1.
			if (timeout <= 0) {

				timeout = timeOut;

			} else if (timeout <= 1000) {

				timeout = 1000;

			}

			timeout = timeout / 1000;

			TibrvMsg replyMsg = getTp().sendRequest(tibrvMsg, timeout);

			log.info("TIBCO Message Completed" + SystemPropHelper.CR
					+ ">> SubjectName = " + subjectName);
			log.debug("TIBCO MessageData = " + msg);

			// TibrvMsg input returns the raw reply; String input returns the first reply field's
			// data as a String, or null when there is no reply.
			if (msg instanceof TibrvMsg) {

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

}
