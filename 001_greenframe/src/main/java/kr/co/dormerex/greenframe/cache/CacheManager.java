/*
 * Builds and starts a replicated JBoss PojoCache for the bundle, then seeds it with the beans or
 * services of a configured list of classes. init must run after the container has injected the
 * bundle and application contexts, because it reads the cache XML from the bundle and looks beans
 * up in the application context. The cluster name and the two timeouts override the parsed
 * configuration before the cache is created. Every read, write and removal uses a key forced to
 * begin with "/", and close stops and destroys the cache.
 */
package kr.co.dormerex.greenframe.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.List;

import kr.co.dormerex.greenframe.util.bundle.BundleUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.helpers.OptionConverter;
import org.jboss.cache.buddyreplication.NextMemberBuddyLocatorConfig;
import org.jboss.cache.config.BuddyReplicationConfig;
import org.jboss.cache.config.Configuration;
import org.jboss.cache.config.parsing.XmlConfigurationParser;
import org.jboss.cache.pojo.PojoCache;
import org.jboss.cache.pojo.PojoCacheFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.osgi.context.BundleContextAware;

/**
 * 
 * <pre><b>CacheManager</b></pre>
 * 
 *
 * Manages a replicated PojoCache and registers configured classes in it.
 * 
 */
public class CacheManager implements ApplicationContextAware, BundleContextAware
{
    // State Logger
    private static Log log = LogFactory.getLog(CacheManager.class);
    /**
     * Set only by init; every data method uses it, so none of them works before init has run.
     */
    private PojoCache pojoCache;
    
    private ApplicationContext ac;
    private BundleContext bc;
    
    /**
     * Fully qualified names of the classes to seed; a null list skips seeding and blank entries
     * are passed over.
     */
    private List<String> classNameList;
    
    /**
     * Both timeouts act as overrides: zero keeps the value from the XML configuration, since init
     * copies only non-zero values into it.
     */
    private long syncReplTimeout = 0l;
    private long stateRetrievalTimeout = 0l;
    
    private String clusterName = "";
    
    public String getClusterName()
    {
    	// When no name has been set, the clusterName system property is read and kept, so once a
    	// non-empty name is held, later changes to that property are not seen.
    	if(StringUtils.isEmpty(clusterName))
    	{
    		String cName = System.getProperty("clusterName");
    		if(!StringUtils.isEmpty(cName))
    		{
    			clusterName = cName;
    		}
    	}
		return clusterName;
	}

	public void setClusterName(String clusterName)
	{
		this.clusterName = clusterName;
	}

	public long getSyncReplTimeout()
	{
		return syncReplTimeout;
	}

	public void setSyncReplTimeout(long syncReplTimeout)
	{
		this.syncReplTimeout = syncReplTimeout;
	}

	public long getStateRetrievalTimeout()
	{
		return stateRetrievalTimeout;
	}

	public void setStateRetrievalTimeout(long stateRetrievalTimeout)
	{
		this.stateRetrievalTimeout = stateRetrievalTimeout;
	}

	public List<String> getClassNameList()
	{
		return classNameList;
	}

	public void setClassNameList(List<String> classNameList)
	{
		this.classNameList = classNameList;
	}

	public void setBundleContext(BundleContext bundleContext)
    {
       this.bc = bundleContext;
    }
    
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException
    {
        this.ac = applicationContext;
    }
    
	@SuppressWarnings("unchecked")
	public void init() 
    {
		// get bundle
		Bundle bundle = this.bc.getBundle();
		
		// parse for cache 
		XmlConfigurationParser parser = new XmlConfigurationParser();
		
		Configuration conf = null;
		
		// The udp group is copied into the jboss.partition.udpGroup system property before the XML
		// is parsed and the cache is created; any exception here is swallowed so setup still goes
		// on.
		try
		{
			// apply partition udp group
			String mcastAddr = System.getProperty("greenframe.partition.udp.group");
			
			if(!StringUtils.isEmpty(mcastAddr))
			{
				System.setProperty("jboss.partition.udpGroup", mcastAddr);
				log.warn("*********************************************************************************************");
				log.warn("*** greenFrame Partition UDP Group = " + mcastAddr);
				log.warn("*********************************************************************************************");
			}
			else
			{
				log.warn("*********************************************************************************************");
				log.warn("*** [greenframe.partition.udp.group] is empty, so clustering group will be operated by default group");
				log.warn("*** if you want to use other clustering group, need to set [greenframe.partition.udp.group]");
				log.warn("*********************************************************************************************");
			}
		}
		catch(Exception e)
		{
		}
		
		// Parsing by file path is tried first; if that returns null or throws, the same resource
		// is parsed again as a stream, and a failure of the stream parse leaves init with an
		// exception.
		try 
    	{
			// load xml
			conf = parser.parseFile(BundleUtil.getBundleResourceFile(bundle, "META-INF/cache/reply-sync-service.xml").getPath());

			// check file
			if (conf == null) 
			{
				// load xml from inputStream
				conf = parser.parseStream(BundleUtil.getBundleResourceInputStream(bundle, "META-INF/cache/reply-sync-service.xml"));
			}
		} 
		catch (Exception e) 
		{
			// load xml from inputStream
			conf = parser.parseStream(BundleUtil.getBundleResourceInputStream(bundle, "META-INF/cache/reply-sync-service.xml"));
		}

		// An empty name, after the system-property fallback, gives the fixed name "greenTrack";
		// otherwise ${...} references are filled from system properties, e.g. "${env}Cluster" with
		// env=dev becomes "devCluster".
		if (this.getClusterName().length() == 0) 
		{
			// set cluster name
			conf.setClusterName("greenTrack");
		} 
		else 
		{
			// set cluster name
			String newVal = OptionConverter.substVars(this.getClusterName(), null);
			conf.setClusterName(newVal);
		}

		if(this.getSyncReplTimeout() != 0l)
		{
			conf.setSyncReplTimeout(this.getSyncReplTimeout());
		}
		
		if(this.getStateRetrievalTimeout() != 0l)
		{
			conf.setStateRetrievalTimeout(this.getStateRetrievalTimeout());
		}
		
		// create object cache
		this.pojoCache = PojoCacheFactory.createCache(conf, false);
		// The cache is created with start set to false, so the listener is registered before
		// create and start run and the cache-started event reaches it.
		this.pojoCache.addListener(new FrameCacheListener());
		
		this.pojoCache.create();
		
		this.pojoCache.start();
		
		// set default value
		boolean isOK = false;
		
		// Without a class list the cache is still running, but nothing is seeded.
		if(this.classNameList == null)
		{
			return;
		}
		
		for(int i=0;i<this.classNameList.size();i++)
		{
			// A class that cannot be loaded is logged and skipped; any other exception thrown in
			// this loop ends init.
			try 
			{
				// check class name
				if(this.classNameList.get(i) == null || this.classNameList.get(i).length() == 0)
				{
					continue;
				}
				// load class
				Class clazz = Class.forName(this.classNameList.get(i));
				
				// check cache
				if(!this.isExist(clazz))
				{
					// write cache
					isOK = this.writeData(clazz);
					
					if(isOK)
					{
						log.info(clazz.getName() + " managed via data-replication");
					}
					else
					{
						log.warn("Could not " + clazz.getName() + " managed via data-replication");
					}
				}
				
			}
			catch(ClassNotFoundException e) 
			{
				log.warn(e, e);
			}
		}
		
	}
	
	private void addBuddyReplication (Configuration cfg)
	{
		// replication config
		BuddyReplicationConfig brc = new BuddyReplicationConfig();
		// disable auto data gravitation
		brc.setAutoDataGravitation(false);
		// set buddy pool name
		brc.setBuddyPoolName("test");
		// replication enable
		brc.setEnabled(true);
		// set locator config
		NextMemberBuddyLocatorConfig blc = new NextMemberBuddyLocatorConfig();
		// set locator config
		brc.setBuddyLocatorConfig(blc);
		// set buddy config
		cfg.setBuddyReplicationConfig(brc);
		// set sync commit
		cfg.setSyncCommitPhase(true);
	}
	
    /**
     * check node (or data) is exist
     * 
     * @param clazz
     * @return
     */
    public boolean isExist (Class clazz)
    {
    	// The key is "/" plus the full class name, e.g. com.a.B gives /com.a.B, the same key
    	// writeData(Class) attaches under.
    	String key = clazz.getName();
    	
    	// check string
    	if(!key.startsWith("/"))
    	{
    		key = "/" + key;
    	}
		
		if(this.pojoCache.find(key) != null)
		{
			return true;
		}
		
		return false;
    }
    
	/**
	 * Write a Object
	 * @param obj
	 * @return
	 */
	public boolean writeData(Object obj)
	{
		// Here the key comes from the simple class name, so an instance of com.a.B is stored under
		// /B; any exception from attach is logged and reported as false.
		try 
		{
			// get class name
			String className = obj.getClass().getSimpleName();
	    	
	    	// check string
	    	if(!className.startsWith("/"))
	    	{
	    		className = "/" + className;
	    	}
	    	
	    	pojoCache.attach(className, obj);
			
			return true;
		} 
		catch (Exception e) 
		{
			log.error(e, e);
		} 
		
		return false;
	}
	
	/**
	 * Write the bean or service instance of a class
	 * @param clazz
	 * @return
	 */
	public boolean writeData(Class clazz)
	{
		// Keyed by the full class name with a leading "/", matching isExist.
		String key = clazz.getName();
    	
    	// check string
    	if(!key.startsWith("/"))
    	{
    		key = "/" + key;
    	}
    	
    	Object obj = null;
    	
		// The instance is the Spring bean named after the simple class name; if no such bean
		// exists, the bundle's service for the class is used instead. Only another exception from
		// the bean lookup gives false, and a null instance is not attached but still returns true.
		try 
		{
			obj = this.ac.getBean(clazz.getSimpleName());
		}
		catch(NoSuchBeanDefinitionException e)
		{
			obj = BundleUtil.getBundleServiceClass(clazz);
		} 
		catch (Exception e) 
		{
			log.error(e, e);
			return false;
		}
		
		
		if(obj != null)
		{
			pojoCache.attach(key, obj);
		}
		
		return true;
	} 
	
	/**
	 * Read a Object
	 * @return
	 */
	public Object readData(String className)
	{
		// check string
    	if(!className.startsWith("/"))
    	{
    		className = "/" + className;
    	}
    	
    	// Returns what find gives for the slash-prefixed name, which is null when nothing is
    	// attached there.
    	return pojoCache.find(className);
	}
	
	/**
	 * Remove data
	 * @return
	 */
	public Object removeData(String className)
	{
		// check string
    	if(!className.startsWith("/"))
    	{
    		className = "/" + className;
    	}
    	
    	// Returns what detach gives for the slash-prefixed name.
    	return pojoCache.detach(className);
	}
	
	/**
	 * Rebuilds one object from the bytes with standard Java serialization; I/O and class-loading
	 * failures are rethrown as a plain Exception, and the stream is closed in every case.
	 */
	private Serializable toSerializable(byte[] decryptBytes) throws Exception
    {
		ObjectInputStream inputStream = null;

		try
		{
			inputStream = new ObjectInputStream(new ByteArrayInputStream(decryptBytes));
			return (Serializable) inputStream.readObject();
		}
		catch (IOException e)
		{
			throw new Exception(e.getMessage(), e);
		}
		catch (ClassNotFoundException e)
		{
			throw new Exception(e.getMessage(), e);
		}
		finally
		{
			try
			{
				if(inputStream != null)
				{
					inputStream.close();
				}
			}
			catch(IOException ignore)
			{
				log.error(ignore.getMessage(), ignore);
			}
		}
    }
	
	
    public void close() 
    {
    	// Any exception from stop or destroy, including one when init never ran, is swallowed, so
    	// close does not throw.
    	try 
    	{
			this.pojoCache.stop();
			this.pojoCache.destroy();
    	} 
    	catch (Exception e) 
    	{
			
    	}
    }
    
}
