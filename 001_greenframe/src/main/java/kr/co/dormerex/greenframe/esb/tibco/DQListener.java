/*
 * Listens on a Rendezvous distributed queue through the inherited adaptor and forwards each
 * received message, each scheduler activation change and each unassigned-message count to a
 * BundleMessageEventAdaptor service. Startup first registers with that service under the bean name
 * and registers itself as the adaptor's callback. It then opens the adaptor with the scheduler and
 * system advisory listeners and announces that it is initialized. Each callback looks up the
 * Spring bean names that resolve to this instance and notifies the service once per name.
 */
package kr.co.dormerex.greenframe.esb.tibco;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvFtMember;
import com.tibco.tibrv.TibrvMsg;

import java.util.Map;
import java.util.Set;

import kr.co.dormerex.greenframe.esb.IListener;
import kr.co.dormerex.greenframe.esb.tibco.adaptor.MessageCallBack;
import kr.co.dormerex.greenframe.esb.tibco.adaptor.SchedulerAdvisoryListener;
import kr.co.dormerex.greenframe.esb.tibco.adaptor.SystemAdvisoryListener;
import kr.co.dormerex.greenframe.esb.tibco.adaptor.TibDQAdaptor;
import kr.co.dormerex.greenframe.event.BundleMessageEventAdaptor;
import kr.co.dormerex.greenframe.util.bundle.BundleUtil;
import kr.co.dormerex.greenframe.util.sys.SystemPropHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

public class DQListener extends TibDQAdaptor implements MessageCallBack,
		InitializingBean, IListener {

	private static Log log = LogFactory.getLog(DQListener.class);

	/**
	 * When true, the CM listener is switched to explicit confirmation at startup, and received
	 * messages can then be confirmed through confirmMsg.
	 */
	private boolean explicitConfirm = false;

	private SchedulerAdvisoryListener schedulerAdvisoryListener;

	private SystemAdvisoryListener systemAdvisoryListener;

	public boolean isExplicitConfirm() {
		return explicitConfirm;
	}

	public void setExplicitConfirm(boolean explicitConfirm) {
		this.explicitConfirm = explicitConfirm;
	}

	/**
	 * Starting to listen reruns the whole startup sequence of afterPropertiesSet.
	 */
	public void listen() throws Exception {

		afterPropertiesSet();

	}
	
	public void unListen() throws Exception {
		
		super.close();
	}

	public void afterPropertiesSet() throws Exception {

		// The bean name has to be set first because registerListener and the initialized event are
		// keyed by it.
		super.setBeanName();

		BundleMessageEventAdaptor bundleMessageEventAdaptor = null;

		
		try {
			// If obtaining the adaptor or registering with it throws, the error is logged and the
			// JVM exits with status 0, so the steps below never run.
			bundleMessageEventAdaptor = (BundleMessageEventAdaptor) BundleUtil
					.waitForService(BundleMessageEventAdaptor.class.getName());
			bundleMessageEventAdaptor.registerListener(this.beanName, this);

		} catch (Exception e) {
			e.printStackTrace();
			log.error(e);
			log.info("Cannot reference BundleMessageEventAdaptor, so system will be Exit.");
			System.exit(0);
		}

		super.register(this);

		log.info("***********************************************************************************************");
		log.info("<" + this.beanName
				+ ">" + " SubjectName=" + this.getSubjectName()
				+ " Service=" + this.getService() + ", Network="
				+ this.getNetwork() + ", Daemon=" + this.getDaemon()
				
				+ ", WorkerWeight=" + this.getWorkerWeight()
				+ ", WorkerTasks=" + this.getWorkerTasks()
				+ ", SchedulerWeight=" + this.getSchedulerWeight()
				+ ", SchedulerHeartbeat=" + this.getSchedulerHeartbeat()
				+ ", SchedulerActivation=" + this.getSchedulerActivation());
		log.info("***********************************************************************************************");

		// A new scheduler advisory listener replaces any injected one; the system advisory
		// listener is passed as set through its setter and may be null.
		schedulerAdvisoryListener = new SchedulerAdvisoryListener(this);

		super.open(schedulerAdvisoryListener, systemAdvisoryListener);

		if (bundleMessageEventAdaptor != null) {
			bundleMessageEventAdaptor
					.notifyDistributedQueueListenerInitialzedEvent(
							this.beanName, this);
		}

		// Explicit confirmation is applied to the listener returned by getCmListener() only after
		// open() has run.
		if (explicitConfirm) {

			this.getCmListener().setExplicitConfirm();
		}
	}

	@SuppressWarnings("unchecked")
	public void onMessage(Object tibrvMsg) {
		try {
			Map<String, ?> map = this.getApplicationContext()
					.getBeansOfType(this.getClass());

			Set<String> set = map.keySet();

			Object[] hmKeys = set.toArray();

			BundleMessageEventAdaptor bundleMessageEventAdaptor = (BundleMessageEventAdaptor) BundleUtil
					.waitForService(BundleMessageEventAdaptor.class.getName());
			if (bundleMessageEventAdaptor != null) {

				for (int i = 0; i < hmKeys.length; i++) {

					String key = (String) hmKeys[i];

					try {
						Object bean = this.getApplicationContext().getBean(key);

						if (bean.equals(this)) {
							bundleMessageEventAdaptor.notifyEvent(key, tibrvMsg);
						}
					} catch (Exception e) {
						log.error(e, e);
					}
				}
			}
		} catch (Exception ex) {
			log.error(ex, ex);
		}

	}


	/**
	 * Replies go out on the base transport, not the CM listener, with the text under the field
	 * named by getDataField().
	 */
	public void sendReply(String replySubject, String msg) throws Exception {

		TibrvMsg tibrvMsg = new TibrvMsg();

		tibrvMsg.setSendSubject(replySubject);

		tibrvMsg.add(getDataField(), msg);

		getTransport().send(tibrvMsg);

		log.info("TIBCO Message Completed" + SystemPropHelper.CR
				+ "ReplySubjectName = " + replySubject + SystemPropHelper.CR
				+ "MessageData = " + msg);

	}

	public void onFtAction(TibrvFtMember ftMember, String groupName, int action) {

	}

	/**
	 * Delegates confirmation of the given message to the CM listener; pairs with explicitConfirm.
	 */
	public void confirmMsg(TibrvMsg message) throws TibrvException {
		getCmListener().confirmMsg(message);
	}

	public SchedulerAdvisoryListener getSchedulerAdvisoryListener() {
		return schedulerAdvisoryListener;
	}

	public void setSchedulerAdvisoryListener(
			SchedulerAdvisoryListener schedulerAdvisoryListener) {
		this.schedulerAdvisoryListener = schedulerAdvisoryListener;
	}

	public SystemAdvisoryListener getSystemAdvisoryListener() {
		return systemAdvisoryListener;
	}

	public void setSystemAdvisoryListener(
			SystemAdvisoryListener systemAdvisoryListener) {
		this.systemAdvisoryListener = systemAdvisoryListener;
	}

	/**
	 * True only when a scheduler advisory listener exists and reports itself activated.
	 */
	public boolean isSchedulerListener() {
		if (schedulerAdvisoryListener != null) {
			return schedulerAdvisoryListener.isActivated();
		} else {
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	public void onFireUnassignedMessageCount() {

		try {
			Map<String, ?> map = this.getApplicationContext()
					.getBeansOfType(this.getClass());

			Set<String> set = map.keySet();

			Object[] hmKeys = set.toArray();

			BundleMessageEventAdaptor bundleMessageEventAdaptor = (BundleMessageEventAdaptor) BundleUtil
					.waitForService(BundleMessageEventAdaptor.class.getName());
			if (bundleMessageEventAdaptor != null) {
				for (int i = 0; i < hmKeys.length; i++) {
				
					String key = (String) hmKeys[i];
					
					try {
						Object bean = this.getApplicationContext().getBean(key);

						if (bean.equals(this))
							bundleMessageEventAdaptor.notifySchedulerEvent(this,
									(long) this.getUnassignedMessageCount());
					} catch (Exception e) {
						log.error(e, e);
					}
				}
			}
		} catch (Exception ex) {
			log.error(ex, ex);
		}
	}

	@SuppressWarnings("unchecked")
	public void onSchedulerActivated(boolean isActivated) {

		try {
			Map<String, ?> map = this.getApplicationContext()
					.getBeansOfType(this.getClass());

			Set<String> set = map.keySet();

			Object[] hmKeys = set.toArray();

			BundleMessageEventAdaptor bundleMessageEventAdaptor = (BundleMessageEventAdaptor) BundleUtil
					.waitForService(BundleMessageEventAdaptor.class.getName());

			if (bundleMessageEventAdaptor != null) {
				for (int i = 0; i < hmKeys.length; i++) {
				
					String key = (String) hmKeys[i];
					
					try {
						Object bean = this.getApplicationContext().getBean(key);

						if (bean.equals(this)) {

							bundleMessageEventAdaptor.notifySchedulerEvent(this,
									isActivated);
						}
					} catch (Exception e) {
						log.error(e, e);
					}
				}
			}
		} catch (Exception ex) {
			log.error(ex, ex);
		}

	}

}
