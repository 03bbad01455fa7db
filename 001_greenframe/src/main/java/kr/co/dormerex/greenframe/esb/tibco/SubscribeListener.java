/*
 * Receives Rendezvous messages and forwards each one to the bundle's BundleMessageEventAdaptor
 * under every bean name that maps to this instance, with no activation check. listen or Spring's
 * afterPropertiesSet registers it with the adaptor service, registers it with the inherited
 * adaptor and opens it; unListen closes it.
 */
package kr.co.dormerex.greenframe.esb.tibco;

import com.tibco.tibrv.TibrvFtMember;

import java.util.Map;
import java.util.Set;

import kr.co.dormerex.greenframe.esb.IListener;
import kr.co.dormerex.greenframe.esb.tibco.adaptor.MessageCallBack;
import kr.co.dormerex.greenframe.esb.tibco.adaptor.TibDQAdaptor;
import kr.co.dormerex.greenframe.event.BundleMessageEventAdaptor;
import kr.co.dormerex.greenframe.util.bundle.BundleUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

public class SubscribeListener extends TibDQAdaptor implements MessageCallBack, InitializingBean, IListener
{
	private static Log log = LogFactory.getLog( SubscribeListener.class );
	
	/**
	 * Fault-tolerance actions are ignored, so delivery never pauses.
	 */
	public void onFtAction(TibrvFtMember member, String ftgroupName, int action) {
	}
	
	public void onMessage(Object tibrvMsg) {
		try {
			Map map = getApplicationContext().getBeansOfType(this.getClass());
			
			Set set = map.keySet();
			Object[] hmKeys = set.toArray();
			
			BundleMessageEventAdaptor bundleMessageEventAdaptor  = (BundleMessageEventAdaptor)BundleUtil.waitForService(BundleMessageEventAdaptor.class.getName());
			// A null service drops the message without a log entry.
			if (bundleMessageEventAdaptor != null) {
				for(int i = 0 ; i < hmKeys.length ; ++i){
					String key = (String)hmKeys[i];
					try{
						Object bean = getApplicationContext().getBean(key);
						// Matching by equality keeps each instance to its own names, e.g. two
						// beans of this class each forward only under their own names.
						if(bean.equals(this)) {
							bundleMessageEventAdaptor.notifyEvent(key, tibrvMsg);
						}
					}
					catch(Exception e) {
						// One failing key is logged and the remaining keys still get the message.
						log.error(e, e);
					}
				}
			}
		}
		catch(Exception e) {
			log.error(e, e);
		}
	}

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
			// Any failure here, including a null service, stops the JVM with status 0 before
			// register and open.
			System.exit(0);
		}
		
		super.register(this);
		
		log.info("***********************************************************************************************");
		log.info("<" + beanName + ">" + " SubjectName=" + this.getSubjectName() + " Service=" + this.getService() 
				+", Network=" + this.getNetwork() + ", Daemon=" + this.getDaemon());
		log.info("***********************************************************************************************");
		
		super.open();
	}
}
