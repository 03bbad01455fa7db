/*
 * Logs Rendezvous advisory messages at a level chosen by their ADV_CLASS field, and prints
 * scheduler role changes with the transport's description.
 */
package kr.co.dormerex.greenframe.esb.tibco.adaptor;

import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SystemAdvisoryListener implements TibrvMsgCallback {
	private Log log = LogFactory.getLog(SystemAdvisoryListener.class);

	public void onMsg(TibrvListener listener, TibrvMsg msg) {
		try
		{
			String advClass = (String)msg.get("ADV_CLASS");
			// INFO advisories appear only at trace level; classes other than INFO, ERROR and WARN
			// are not logged.
			if(advClass.equals("INFO")) {
				if(log.isTraceEnabled())
					log.trace("[RV ADVISORY] " + msg.toString());
			}
			else if(advClass.equals("ERROR")) {
				log.error("[RV ADVISORY] " + msg.toString());
			}
			else if(advClass.equals("WARN")) {
				log.warn("[RV ADVISORY] " + msg.toString());
			}
			
			String description = listener.getTransport().getDescription();
			String subject = msg.getSendSubject();
			
			// Subjects containing SYSTEM skip the role printout even if they match a scheduler
			// prefix.
			if(!subject.contains("SYSTEM"))
			{
				if(subject.startsWith("_RV.INFO.RVCM.QUEUE.SCHEDULER.ACTIVE"))
				{
					System.out.println(description + " becomes to the active scheduler.");
				}
				else if(subject.startsWith("_RV.INFO.RVCM.QUEUE.SCHEDULER.INACTIVE"))
				{
					System.out.println(description + " relinquishes the scheduler role, and becomes to a worker.");
				}
			}
		}
		catch(Exception ex) {
			// Any failure, such as a non-string ADV_CLASS, is logged and the message is dropped.
			log.error(ex, ex);
		}
	}
}
