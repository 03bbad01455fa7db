/*
 * Receives Rendezvous messages for one fault-tolerant group member and hands them to the bundle's
 * BundleMessageEventAdaptor, but only while this member is active. Startup, through Spring's
 * afterPropertiesSet or listen, registers the bean with the adaptor service under its bean name,
 * registers itself with the inherited adaptor, then opens it. onFtAction sets the isActivated flag
 * that onMessage reads, and on activation or deactivation tells each named FTActionEvent bean.
 * unListen closes the inherited adaptor.
 */
package kr.co.dormerex.greenframe.esb.tibco;

import com.tibco.tibrv.TibrvFtMember;
import com.tibco.tibrv.TibrvFtMemberCallback;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kr.co.dormerex.greenframe.esb.IListener;
import kr.co.dormerex.greenframe.esb.tibco.adaptor.FTActionEvent;
import kr.co.dormerex.greenframe.esb.tibco.adaptor.MessageCallBack;
import kr.co.dormerex.greenframe.esb.tibco.adaptor.TibDQAdaptor;
import kr.co.dormerex.greenframe.event.BundleMessageEventAdaptor;
import kr.co.dormerex.greenframe.util.bundle.BundleUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

public class FTListener extends TibDQAdaptor implements MessageCallBack, TibrvFtMemberCallback, InitializingBean, IListener {
	public static Log log = LogFactory.getLog( FTListener.class );
	
	/**
	 * Bean names looked up on ACTIVATE and DEACTIVATE; each must be an FTActionEvent or the cast
	 * fails, and null means no bean is told.
	 */
	private List<String> actionBean;
	/**
	 * Starts false, so every message is dropped until an ACTIVATE action arrives.
	 */
	private boolean isActivated = false;
	
	public void listen() throws Exception {
		afterPropertiesSet();
	}
	
	public void unListen() throws Exception {
		super.close();
	}
	
	public void afterPropertiesSet() throws Exception {
		setBeanName();
		
		try {
			BundleMessageEventAdaptor bundleMessageEventAdaptor = (BundleMessageEventAdaptor)BundleUtil.waitForService(BundleMessageEventAdaptor.class.getName());
			bundleMessageEventAdaptor.registerListener(this.beanName, this);
		}
		catch(Exception ex) {
			ex.printStackTrace();
			log.error(ex);
			log.info("Cannot reference BundleMessageEventAdaptor, so system will be Exit.");
			// Any failure here, including a null service reaching registerListener, ends the JVM
			// with status 0 before register or open run.
			System.exit(0);
		}
		
		super.register(this);
		
		log.info("***********************************************************************************************");
		log.info("<" + beanName + ">" + " SubjectName=" + this.getSubjectName() + " Service=" + this.getService() 
				+", Network=" + this.getNetwork() + ", Daemon=" + this.getDaemon() + ", WeightValue=" + super.getWeightValue());
		log.info("***********************************************************************************************");
		
		super.open();
	}
	
	public boolean isActivated() {
		return isActivated;
	}
	public void setActivated(boolean isActivated) {
		this.isActivated = isActivated;
	}
	public List<String> getActionBean() {
		return actionBean;
	}
	public void setActionBean(List<String> actionBean) {
		this.actionBean = actionBean;
	}
	
	public void onMessage(Object tibrvMsg) {
		try {
			if(!isActivated) {
				log.debug("Ignoring message because tibrvlistener deactivated");
				return;
			}
			
			Map map = getApplicationContext().getBeansOfType(this.getClass());
			
			Set set = map.keySet();
			Object[] hmKeys = set.toArray();
			
			BundleMessageEventAdaptor bundleMessageEventAdaptor  = (BundleMessageEventAdaptor)BundleUtil.waitForService(BundleMessageEventAdaptor.class.getName());
			if (bundleMessageEventAdaptor != null) {
				for(int i = 0 ; i < hmKeys.length ; ++i){
					String key = (String)hmKeys[i];
					try{
						Object bean = getApplicationContext().getBean(key);
						// Only keys whose bean equals this instance are notified, so the message
						// goes out under each of this listener's own bean names and not under
						// those of other beans of the same class.
						if(bean.equals(this)) {
							bundleMessageEventAdaptor.notifyEvent(key, tibrvMsg);
						}
					}
					catch(Exception e) {
						// A failure on one key is logged and the loop goes on to the next key.
						log.error(e, e);
					}
				}
			}
		}
		catch(Exception ex) {
			log.error(ex, ex);
		}
	}
	
	public void onFtAction(TibrvFtMember member, String ftgroupName, int action) {
		switch (action) {
		case TibrvFtMember.PREPARE_TO_ACTIVATE:
			log.info(">>> PREPARE_TO_ACTIVATE <<< " + ftgroupName);
			// Preparing only stops delivery; action beans are not told until ACTIVATE.
			isActivated = false;
			break;
		case TibrvFtMember.ACTIVATE:
			log.info(">>> ACTIVATE <<< " + ftgroupName);
			isActivated = true;
			if(actionBean != null) {
				// Beans are called in list order; an exception from one skips the rest and leaves
				// the callback with isActivated already true.
				for(int i = 0 ; i < actionBean.size() ; ++i) {
					 ((FTActionEvent)getApplicationContext().getBean(actionBean.get(i))).onFTAction(true);
				}
			}
			break;
		case TibrvFtMember.DEACTIVATE:
			log.info(">>> DEACTIVATE <<< " + ftgroupName);
			isActivated = false;
			if(actionBean != null) {
				for(int i = 0 ; i < actionBean.size() ; ++i) {
					((FTActionEvent)getApplicationContext().getBean(actionBean.get(i))).onFTAction(false);
				}
			}
		}
	}
}
