/*
 * Defines the callbacks that BundleMessageEventAdaptor makes on each bean it looks up by name,
 * choosing the count or activation callback by whether the data is a Long or a Boolean.
 */
package kr.co.dormerex.greenframe.event;

import kr.co.dormerex.greenframe.esb.tibco.DQListener;

/**
 * OSGi spring context event interface
 */
public interface BundleMessageEvent {
	
    public void onBundleMessage(String className, Object data);
    public void onUnassignedMessageCount(DQListener dqListener, Long unassignedMessageCount);
    public void onSchedulerActivated(DQListener dqListener, boolean isActivated);
    public void onDistributedQueueListenerInitialized(DQListener dqListener);
}
