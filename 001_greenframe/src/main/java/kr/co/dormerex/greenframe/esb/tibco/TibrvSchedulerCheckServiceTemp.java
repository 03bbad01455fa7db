/*
 * Quartz job doing the same pass as the thread-based checker: for each named DQListener that
 * reports itself a scheduler listener, it fires the unassigned message count. afterPropertiesSet
 * schedules it through SchedulerService only when doAction is TRUE.
 */
package kr.co.dormerex.greenframe.esb.tibco;

import java.util.List;

import kr.co.dormerex.greenframe.scheduler.SchedulerService;
import kr.co.dormerex.greenframe.util.bundle.BundleUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.helpers.OptionConverter;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.InitializingBean;

public class TibrvSchedulerCheckServiceTemp implements Job, InitializingBean  {
	private static Log log = LogFactory.getLog(TibrvSchedulerCheckServiceTemp.class);
	
	/**
	 * Only the exact, case-sensitive string TRUE turns scheduling on.
	 */
	private String doAction = "FALSE";
	private SchedulerService schedulerService = new SchedulerService();
	
	private List<String> listenBeanNameList;
	
	public String getDoAction() {
		return doAction;
	}

	public void setDoAction(String doAction) {
		// Replaces ${...} references with system property values before storing, so configuration
		// can set TRUE indirectly.
		this.doAction = OptionConverter.substVars(doAction, null);
	}

	public void afterPropertiesSet() throws Exception {
		if(doAction.equals("TRUE")) {
			schedulerService.setJobClass(this);
			schedulerService.setRepeatCount(0);
			schedulerService.setRepeatInterval(2L);
			schedulerService.afterPropertiesSet();
		}
	}
	
	public void execute(JobExecutionContext context) throws JobExecutionException {
		try {
			for(String listenerBeanName : listenBeanNameList) {
				DQListener thisListener = (DQListener)BundleUtil.getServiceByBeanName(listenerBeanName);
				// Names with no registered service are skipped.
				if(thisListener != null) {
					if(thisListener.isSchedulerListener()) {
						thisListener.onFireUnassignedMessageCount();						
					}
				}
			}
		}
		catch(Exception ex) {
			// Failures are only logged, no JobExecutionException reaches Quartz, and one failure
			// stops the remaining names for this run.
			log.warn(ex);
		}
	}

	public List<String> getListenBeanNameList() {
		return listenBeanNameList;
	}

	public void setListenBeanNameList(List<String> listenBeanNameList) {
		this.listenBeanNameList = listenBeanNameList;
	}
}
