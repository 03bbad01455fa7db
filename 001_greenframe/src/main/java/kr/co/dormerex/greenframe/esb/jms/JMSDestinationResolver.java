/*
 * Resolves queue and topic names like Spring's DynamicDestinationResolver, but when a lookup fails
 * it asks the ServerPeerClient to deploy a destination of that name and tries once more. If that
 * second attempt fails, its exception reaches the caller.
 */
package kr.co.dormerex.greenframe.esb.jms;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.jms.support.destination.DynamicDestinationResolver;

public class JMSDestinationResolver extends DynamicDestinationResolver implements InitializingBean {

	protected final Log logger = LogFactory.getLog(this.getClass());
	
	protected final Object destinationDeployMonitor = new Object();
	
	protected ServerPeerClient serverPeerClient;
	public ServerPeerClient getServerPeerClient() {
		return serverPeerClient;
	}

	public void setServerPeerClient(ServerPeerClient serverPeerClient) {
		this.serverPeerClient = serverPeerClient;
	}
	
	public void afterPropertiesSet() throws Exception {
	
	}

	@Override
	protected Queue resolveQueue(Session session, String queueName) throws JMSException {
		try {
			return super.resolveQueue(session, queueName);
		}
		catch(Exception e) {
			logger.debug(new StringBuilder("Fail to resolve queue [").append(queueName)
					.append("] Cause: ").append(e).toString());
			
			// Any exception, not only JMSException, leads here; serverPeerClient must be set for
			// this path to work.
			serverPeerClient.deployDestination(queueName);
			// Last attempt: nothing catches it, so a second failure propagates.
			return super.resolveQueue(session, queueName);
		}
	}
	
	@Override
	protected Topic resolveTopic(Session session, String topicName) throws JMSException {
		try {
			return super.resolveTopic(session, topicName);
		}
		catch(Exception e) {
			logger.debug(new StringBuilder("Fail to resolve topic [").append(topicName)
					.append("] Cause: ").append(e).toString());
			
			// Same deploy-then-retry path as for queues, with the topic name.
			serverPeerClient.deployDestination(topicName);
			return super.resolveTopic(session, topicName);
		}
	}
}
