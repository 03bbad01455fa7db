/*
 * Tracks Rendezvous distributed-queue scheduler advisories for one DQListener: an ACTIVE subject
 * marks it the scheduler and calls onSchedulerActivated(true) on the owner, an INACTIVE subject
 * does the reverse with false. The resulting flags can be polled through the getters.
 */
package kr.co.dormerex.greenframe.esb.tibco.adaptor;

import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;

import kr.co.dormerex.greenframe.esb.IScheduler;
import kr.co.dormerex.greenframe.esb.tibco.DQListener;

public class SchedulerAdvisoryListener implements IScheduler, TibrvMsgCallback {
	/**
	 * Becomes true on the first message of any subject and never resets.
	 */
	private boolean isAssignedAlready = false;
	private boolean isActivated = false;
	private String listenerBeanName;
	private DQListener ownerListener;
		
	public SchedulerAdvisoryListener(DQListener ownerListner) {
		ownerListener = ownerListner;
	}

	public void Activate() {
		System.out.println(String.format("Scheduler[%s] Activated", ownerListener.getBeanName()));
		
		ownerListener.onSchedulerActivated(true);
	}
	
	public void InActivate() {
		System.out.println(String.format("Scheduler[%s] Deactivated", ownerListener.getBeanName()));
		
		ownerListener.onSchedulerActivated(false);
	}
		
	public void onMsg(TibrvListener listener, TibrvMsg msg) {
		if(!isAssignedAlready)
			isAssignedAlready = true;
			
		try {
			listener.getTransport().getDescription();
			String subject = msg.getSendSubject();

			// The INACTIVE prefix never matches this ACTIVE one, so test order does not matter;
			// other subjects only set the assigned flag.
			if(subject.startsWith("_RV.INFO.RVCM.QUEUE.SCHEDULER.ACTIVE")) {
				isActivated = true;
				Activate();
			}
			else if(subject.startsWith("_RV.INFO.RVCM.QUEUE.SCHEDULER.INACTIVE")) {
				isActivated = false;
				InActivate();
			}
		}
		catch(Exception ex) {
			// Failures go to standard output, and isActivated may already have been changed before
			// the owner call threw.
			System.out.println(ex);
		}
	}
	
	public boolean isActivated() {
		return isActivated;
	}
	
	public boolean isAssignedAlready() {
		return isAssignedAlready;
	}

	public String getListenerBeanName() {
		return listenerBeanName;
	}

	public void setListenerBeanName(String beanName) {
		this.listenerBeanName = beanName;
	}
}
