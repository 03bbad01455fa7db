package kr.co.dormerex.greenframe.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kr.co.dormerex.greenframe.esb.IListener;
import kr.co.dormerex.greenframe.esb.tibco.DQListener;
import kr.co.dormerex.greenframe.util.bundle.BundleUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * IListener Adaptor 
 * Keeps a hashtable(eventList) of event listener bean names per adaptor bean name.
 * 
 */
public class BundleMessageEventAdaptor {
	/**
	 * Static, so registrations are shared by every adaptor instance; Hashtable synchronizes get
	 * and put, but the lists inside are plain ArrayLists.
	 */
	private static Hashtable<String, List<String>> eventList = new Hashtable<String, List<String>>();
	private static Log log = LogFactory.getLog(BundleMessageEventAdaptor.class);
	
	/**
	 * Per instance, unlike eventList; only terminate reads it.
	 */
	private Map<String,IListener> listeners = new HashMap<String,IListener>();
	
	/**
	 *This method registers given eventBeanName under classId in eventList's hashtable.
	 * @param eventBeanName 
	 * @param classId 
	 */
	public void registerEvent(String eventBeanName, String classId) {
		// classId is the notifying bean's name; eventBeanName is the listener bean looked up on
		// notify.
		List<String> listenerList = eventList.get(classId);
		
		if(listenerList == null){
			
			listenerList = new ArrayList<String>();
			eventList.put(classId, listenerList);
		}
		
		// Duplicates are skipped, so the same pair registered twice is notified once.
		if(!listenerList.contains(eventBeanName)){
			listenerList.add(eventBeanName);
		}
	}
	
	public void registerListener(String name,IListener listener){
		listeners.put(name,listener);
	}
	
	/**
	 *This method looks up each listener bean registered for classId by its bean name  
	 *and calls its onBundleMessage method. 
	 * @param classId
	 * @param data
	 */
	public void notifyEvent(String classId, Object data) {
		List<String> listenerList = eventList.get(classId);
		
		if (listenerList == null || listenerList.size() == 0) {
			log.warn("No registered EventListener [" + classId + "], please check formatter bundle xml files.");
			return;
		}
		
		// Each listener is looked up on every notification; a failure in one is logged and the
		// rest are still notified.
		for (String listenerBeanName : listenerList) {
			Object listener = null;
			try {
				listener = BundleUtil.waitForServiceByBeanName(listenerBeanName);
				((BundleMessageEvent) listener).onBundleMessage(classId, data);
			} catch (Exception e) {
				log.error(e, e);
			}
		}
	}
	
	/**
	 *This method looks up each listener bean registered for classId by its bean name  
	 *and calls its onDistributedQueueListenerInitialized method.  
	 * @param classId 
	 * @param dqListener 
	 */
	public void notifyDistributedQueueListenerInitialzedEvent(String classId, DQListener dqListener) {
		Object listener;
		
		List<String> listenerList = eventList.get(classId);
		
		if (listenerList == null || listenerList.size() == 0) {
			log.warn("No registered EventListener [" + classId + "], please check formatter bundle xml files.");
			return;
		}
		
		for (String listenerBeanName : listenerList) {
			 listener = null;
			try {
				listener = BundleUtil.waitForServiceByBeanName(listenerBeanName);
				((BundleMessageEvent) listener).onDistributedQueueListenerInitialized(dqListener);
			} catch (Exception e) {
				log.error(e, e);
			}
		}
	}	
	
	/**
	 * This method notifies the listener beans registered for the dqListener's bean name
	 * And then, executes a different method depending on the Object type
	 * @param dqListener 
	 * @param data 
	 */
	public void notifySchedulerEvent(DQListener dqListener, Object data) {
		// Listeners must be registered under the DQListener's bean name to receive scheduler
		// events.
		String classId = dqListener.getBeanName();
			
		Object listener;
		
		List<String> listenerList = eventList.get(classId);
		
		if (listenerList == null || listenerList.size() == 0) {
			log.warn("No registered EventListener [" + classId + "], please check formatter bundle xml files.");
			return;
		}
		
		for (String listenerBeanName : listenerList) {
			listener = null;
			try {
				// Long goes to onUnassignedMessageCount and Boolean to onSchedulerActivated; any
				// other type, including null, only logs a warning, once per listener.
				if (data instanceof Long){
					listener = BundleUtil.waitForServiceByBeanName(listenerBeanName);
					((BundleMessageEvent) listener).onUnassignedMessageCount(dqListener, (Long) data);
				}else if (data instanceof Boolean) {
					listener = BundleUtil.waitForServiceByBeanName(listenerBeanName);
					((BundleMessageEvent) listener).onSchedulerActivated(dqListener,(Boolean) data);
				}else{
					log.warn("No registered Event type data [" + classId + "].");
				}
			} catch (Exception e) {
				log.error(e, e);
			}
		}
	}
	
	/**
	 * Calls unListen on every registered listener; entries stay in the map afterwards.
	 */
	public void terminate(){		
		Iterator<Map.Entry<String,IListener>> iter = listeners.entrySet().iterator();
		
		while(iter.hasNext()){
			Map.Entry<String,IListener> entry = iter.next();
			
			// Exceptions are swallowed, so one failing close does not stop the others.
			try {
				log.info("Closing listener ["+entry.getKey()+"]");
				entry.getValue().unListen();
			} catch (Exception e) {				
			}
		}
	}
}
