/*
 * Looks up the real JMS ConnectionFactory from JNDI through a Spring JndiObjectFactoryBean and
 * hands out connections from it. When createConnection throws a JMSException, doCreateConnection
 * repeats the lookup and tries exactly once more. Connection creation and that refresh run under
 * connectionFactoryMonitor, so only one thread refreshes at a time. afterPropertiesSet must run
 * before any connection is requested, since it does the first lookup.
 */
package kr.co.dormerex.greenframe.esb.jms.connection;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.jndi.JndiObjectFactoryBean;
import org.springframework.jndi.JndiTemplate;

public class ClusterConnectionFactory implements ConnectionFactory, InitializingBean, DisposableBean {

	protected final Log logger = LogFactory.getLog(getClass());
	
	private final Object connectionFactoryMonitor = new Object();
	
	private ConnectionFactory targetConnectionFactory;
	
	private JndiTemplate jndiTemplate;
	
	private String jndiName;
	
	
	public void afterPropertiesSet() throws Exception {
		// Throws only when both are missing; if just one is set, the failure comes from the lookup
		// in setUpConnectionFactory instead.
		if(jndiTemplate == null && jndiName == null) {
			throw new IllegalArgumentException("'jndiTemplate' and 'jndiName' is required");
		}
		setUpConnectionFactory();
	}
	
	public void destroy() throws Exception {
		
	}
	
	public void setJndiTemplate(JndiTemplate jndiTemplate) {
		this.jndiTemplate = jndiTemplate;
	}
	
	public void setJndiName(String jndiName) {
		this.jndiName = jndiName;
	}
	
	/**
	 * A new JndiObjectFactoryBean per call forces a fresh JNDI lookup on every refresh; the stored
	 * factory is replaced only when the lookup succeeds.
	 */
	protected void setUpConnectionFactory() throws IllegalArgumentException, NamingException {
		JndiObjectFactoryBean jndiObjectFactoryBean = new JndiObjectFactoryBean();
		jndiObjectFactoryBean.setJndiTemplate(jndiTemplate);
		jndiObjectFactoryBean.setJndiName(jndiName);
		jndiObjectFactoryBean.afterPropertiesSet();
		this.setTargetConnectionFactory((ConnectionFactory) jndiObjectFactoryBean.getObject());
	}

	/**
	 * Create a JMS Connection via the target ConnectionFactory and
	 * the default user credentials.
	 * @see javax.jms.ConnectionFactory#createConnection()
	 */
	@Override
	public Connection createConnection() throws JMSException {
		return doCreateConnection();
	}
	
	public Connection createConnection(String username, String password) throws JMSException {
		// Only the no-argument createConnection is supported; callers passing credentials always
		// get this exception.
		throw new javax.jms.IllegalStateException("ClusterConnectionFactory does not support custom username and password");
	}

	
	protected ConnectionFactory getTargetConnectionFactory() {
		return targetConnectionFactory;
	}
	
	protected void setTargetConnectionFactory(ConnectionFactory factory) {
		this.targetConnectionFactory = factory;
	}
	
	/**
	 * Actually creates a connection, refreshing the ConnectionFactory
	 * from JNDI once if the first attempt fails.
	 * @return the new JMS connection 
	 * @see ConnectionFactory#createConnection()
	 */
	protected Connection doCreateConnection() throws JMSException {
		// The lock is held across the first attempt, the refresh and the retry, so concurrent
		// callers wait rather than starting parallel refreshes.
		synchronized(connectionFactoryMonitor) {
			try {
				return getTargetConnectionFactory().createConnection();
			} catch (JMSException e) {
				try {
					logger.info("Trying to recover from JMS ConnectionFactory : " + e);
					setUpConnectionFactory();
					logger.info("Successfully refreshed JMS ConnectionFactory");
				} catch (Exception e2) {
					// A failed refresh is logged, not thrown, and the retry below reuses the
					// previous factory.
					logger.error("Could not refresh JMS ConnectionFactory ", e2);
				}
				// If this second attempt fails too, its JMSException reaches the caller.
				return getTargetConnectionFactory().createConnection();
			}
		}
	}
}
