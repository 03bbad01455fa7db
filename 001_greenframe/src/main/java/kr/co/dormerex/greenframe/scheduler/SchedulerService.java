/*
 * Lets Quartz run a ready-made Job object. afterPropertiesSet runs once the setters are done; it
 * puts the object in a JobDetail's data map under "job" and hands that detail with a SimpleTrigger
 * to the process-wide default scheduler. InstanceJob is the class Quartz instantiates, and on each
 * firing it pulls the object back out and delegates to it.
 */
package kr.co.dormerex.greenframe.scheduler;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * Runs one given Job instance on Quartz's default scheduler with a simple trigger.
 */
public class SchedulerService implements InitializingBean {
	private static final String JOB_KEY = "job";

	private Job job;
	private int repeatCount;
	private long repeatInterval;

	/**
	 * The instance itself is scheduled, not a new object of its class.
	 */
	public void setJobClass(Job job) {
		this.job = job;
	}

	/**
	 * 0 (or SimpleTrigger.REPEAT_INDEFINITELY, -1) repeats without end; n > 0 fires n + 1 times, as in Quartz.
	 */
	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}

	/**
	 * In seconds.
	 */
	public void setRepeatInterval(long repeatInterval) {
		this.repeatInterval = repeatInterval;
	}

	/**
	 * Schedules the job from now and starts the scheduler.
	 */
	public void afterPropertiesSet() throws Exception {
		// Class name plus identity hash, for example "pkg.MyJob@1b6d3586". It serves as both the
		// job name and the trigger name in the default group.
		String name = job.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(job));
		JobDetail jobDetail = new JobDetail(name, Scheduler.DEFAULT_GROUP, InstanceJob.class);
		jobDetail.getJobDataMap().put(JOB_KEY, job);
		SimpleTrigger trigger = new SimpleTrigger(name, Scheduler.DEFAULT_GROUP,
				repeatCount == 0 ? SimpleTrigger.REPEAT_INDEFINITELY : repeatCount, repeatInterval * 1000L);

		Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
		scheduler.scheduleJob(jobDetail, trigger);
		scheduler.start();
	}

	/**
	 * Quartz creates a new job object per run; this one hands the run to the instance kept in
	 * the JobDataMap.
	 */
	public static class InstanceJob implements Job {
		/**
		 * Quartz creates this class itself, so it must stay public and static with a no-argument
		 * constructor.
		 */
		public void execute(JobExecutionContext context) throws JobExecutionException {
			((Job) context.getJobDetail().getJobDataMap().get(JOB_KEY)).execute(context);
		}
	}
}
