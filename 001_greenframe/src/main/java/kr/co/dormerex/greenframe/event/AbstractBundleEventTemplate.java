/*
 * Registers the beans of this concrete class with the bundle message adaptor so that the adaptor
 * can call back their BundleMessageEvent methods, and runs BPEL processes for subclasses.
 * Registration happens when Spring sets the context and again whenever a watched OSGi service
 * binds. Both paths use listenBeanName and ac, so both must be set before registration can do
 * anything. The event callbacks do nothing here and are left for subclasses to override.
 */
package kr.co.dormerex.greenframe.event;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kr.co.dormerex.greenframe.esb.tibco.DQListener;
import kr.co.dormerex.greenframe.fos.greenflow.BpelExecutorService;
import kr.co.dormerex.greenframe.util.bundle.BundleUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.osgi.service.importer.OsgiServiceLifecycleListener;

/**
 * OSGi spring context event template
 */
public abstract class AbstractBundleEventTemplate implements ApplicationContextAware, BundleMessageEvent, OsgiServiceLifecycleListener {
    
	/**
	 * Null until setApplicationContext runs, so init must not be reached through bind before then.
	 */
	public ApplicationContext ac;
	private static Log log = LogFactory.getLog(AbstractBundleEventTemplate.class);
	
	/**
	 * Each name becomes a classId key in the adaptor, and every bean of this class is listed under
	 * it.
	 */
	private List<String> listenBeanName;
	
	public List<String> getListenBeanName() {
		return listenBeanName;
	}
	
	public void setListenBeanName(List<String> beanNames) {
		listenBeanName = beanNames;
	}
	
	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		ac = applicationContext;
		
		init();
	}
	
	@SuppressWarnings("unchecked")
	@Override
    public void bind(Object service, Map properties) throws Exception {
			// Running init again on each bind adds no duplicates, because registerEvent skips bean
			// names already listed.
			init();
    }
	
	@Override
    public void unbind(Object service, Map properties) throws Exception {
    }
	
    @Override
    public void onBundleMessage(String className, Object data) { }
	
	private void init() {
		
		if(listenBeanName == null || listenBeanName.size() == 0){
			log.warn("No registered targetServiceBeans for BundleMessageEvent");
			return;
		}
		
		try {
			
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) (Map) ac.getBeansOfType(this.getClass());
			
			Set<String> set = map.keySet();                 
            Object[] beanNames = set.toArray();
            
            BundleMessageEventAdaptor bundleMessageEventAdaptor = 
				(BundleMessageEventAdaptor) BundleUtil.waitForService(BundleMessageEventAdaptor.class.getName());
            
            // register every bean of this type for every listened adaptor bean
            for (Object key : beanNames) {
            	for (String eventClassName : listenBeanName) {
            		bundleMessageEventAdaptor.registerEvent(key.toString(), eventClassName);
            	}
			}

		} catch (Exception e) {
			// Errors are only logged, so a failed lookup never aborts context startup or the
			// service bind.
			log.error(e, e);
		}
	}
	
    public void execute(Object[] data) {
    	    	
    	try {
    		
			BpelExecutorService bpelExecutorService = 
				(BpelExecutorService) BundleUtil.waitForService(BpelExecutorService.class.getName());
			
			bpelExecutorService.executeProcess(data, null);
			
		} catch (Exception e) {
			// Lookup or process failures are logged and not passed back to the caller.
			log.error(e, e);
		}
	}	
    
	@Override
	public void onUnassignedMessageCount(DQListener dqListener, Long unassignedMessageCount){ }
	
	@Override
	public void onSchedulerActivated(DQListener dqListener,
			boolean isActivated) { }	

	@Override
	public void onDistributedQueueListenerInitialized(DQListener dqListener) { }	
}
