/*
 * Deploys JMS queues and topics and reads the destination set by making JMX calls to the MBean
 * named jboss.messaging:service=ServerPeer, through an MBeanServerConnection looked up in JNDI
 * under jmx/invoker/RMIAdaptor. afterPropertiesSet must run first: it builds the ObjectName and
 * decides how many lookup attempts to make. Each public method holds serverMonitor and calls
 * setUpMBeanServerConnection, which reuses the cached connection while the MBean is still
 * registered. Failures are logged and swallowed; getDestinations then returns an empty set.
 */
package kr.co.dormerex.greenframe.esb.jms;

import java.util.HashSet;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.RuntimeMBeanException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.jndi.JndiTemplate;

public class ServerPeerClient implements InitializingBean{
	private static final Log logger = LogFactory.getLog(ServerPeerClient.class);

	private JndiTemplate jndiTemplate;
	/**
	 * Attempts per setup; replaced in afterPropertiesSet by 0 when no JndiTemplate is set, or by
	 * the number of comma-separated provider URLs, e.g. "h1:1099,h2:1099" gives 2.
	 */
	private int retryCount = 3;
	/**
	 * Shared by every public method and the setup loop; Java monitors are reentrant, so the nested
	 * locking in deployDestination and setUpMBeanServerConnection does not deadlock.
	 */
	private final Object serverMonitor = new Object();
    private MBeanServerConnection server;
	private ObjectName serverPeer = null;

    public void afterPropertiesSet() throws Exception {
    	this.serverPeer = new ObjectName (
			       "jboss.messaging:service=ServerPeer"     
			       );
    	
    	if(jndiTemplate == null) {
    		logger.warn("JndiTemplate must be specified");
    		// With zero attempts the setup loop never runs and server stays null, so each later
    		// call fails with a NullPointerException that its own catch block logs.
    		retryCount = 0;
    	} else {
    		// one attempt per configured provider URL
    		Object providerUrl = jndiTemplate.getEnvironment().get("java.naming.provider.url");
    		// A missing or empty URL keeps the default of 3 attempts.
    		if(providerUrl != null && providerUrl.toString().length() > 0)
    			retryCount = providerUrl.toString().split(",").length;
    	}
    }
    
    public void setJndiTemplate(JndiTemplate jndiTemplate) {
    	this.jndiTemplate = jndiTemplate;
    }
    
    private void setUpMBeanServerConnection() {
    	synchronized (serverMonitor) {
    		for(int i = 0; i < retryCount; i++) {
    			try {
    				// A live connection whose MBean is still registered ends setup at once;
    				// otherwise a fresh lookup replaces it, and a lookup without the MBean moves
    				// on to the next attempt.
    				if(server == null || !server.isRegistered(serverPeer)) {
    					logger.debug("Try to get ServerPeer MBean " + i);    				
    					server = (MBeanServerConnection) jndiTemplate.lookup("jmx/invoker/RMIAdaptor");
    					if(server.isRegistered(serverPeer)) {
    						logger.debug("Success to get ServerPeer MBean");
    						return;
    					}
    				} else {
    					return;
    				}
    			} catch (Exception e) {
    				logger.debug("Fail to get ServerPeer MBean " + i + "Cause: " + e);
    				// Clearing the cache forces the next attempt to look up again instead of
    				// reusing a broken connection.
    				server = null;
    			}
    		}
    		// No exception is thrown here, so the caller goes on with whatever server now holds
    		// and any failure is caught in its own catch block.
    		logger.error("Failed to recover ServerPeer MBean");
    	}
    }

    @SuppressWarnings("rawtypes")
	public Set getDestinations() {
    	synchronized (serverMonitor) {
	    	try {
	    		setUpMBeanServerConnection();
				return (Set)server.getAttribute(serverPeer, "Destinations");
			} catch (Exception e) {
				logger.error("Fail to get Destinations", e);
				return new HashSet();
			}
    	}
    }
    
    public void deployQueue(String queueName) {
    	synchronized (serverMonitor) {
	    	try {
	    		setUpMBeanServerConnection();
	    		logger.debug("Try to deploy queue: " + queueName);
				// Binds the queue under the JNDI name "queue/" plus its name, e.g. "orders"
				// becomes "queue/orders"; the signature array must list both parameters as String.
				server.invoke(serverPeer, "deployQueue", new Object[] {queueName,"queue/"+queueName}, new String[] {"java.lang.String","java.lang.String"});
			}  catch (RuntimeMBeanException e) {
				if(e.getCause() != null) {
					logger.warn("Fail to deploy queue: " + queueName + " Cause: " + e.getCause().getMessage());
				} else {
					logger.warn("Fail to deploy queue: " + queueName, e);
				}
			} catch (Exception e) {
				logger.error("Fail to deploy queue: " + queueName, e);
			}
    	}
    }
    
    public void deployTopic(String topicName) {
    	synchronized (serverMonitor) {
	    	try {
	    		setUpMBeanServerConnection();
	    		logger.debug("Try to deploy topic: " + topicName);
				server.invoke(serverPeer, "deployTopic", new Object[] {topicName,"topic/"+topicName}, new String[] {"java.lang.String","java.lang.String"});
			}  catch (RuntimeMBeanException e) {
				if(e.getCause() != null) {
					logger.warn("Fail to deploy topic: " + topicName + " Cause: " + e.getCause().getMessage());
				} else {
					logger.warn("Fail to deploy topic: " + topicName, e);
				}
			} catch (Exception e) {
				logger.error("Fail to deploy topic: " + topicName, e);
			}
    	}
    }
    
    /**
     * Deploys a queue and a topic of the same name; because deployQueue swallows its errors, a
     * failed queue deploy does not stop the topic deploy, and the outer lock keeps the pair
     * together.
     */
    public void deployDestination(String destinationName) {
    	synchronized (serverMonitor) {
    		deployQueue(destinationName);
    		deployTopic(destinationName);
    	}
    }
}
