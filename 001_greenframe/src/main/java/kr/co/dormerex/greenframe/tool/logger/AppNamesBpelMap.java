/*
 * Groups BpelLoggingEntity records by application name and thread id, stored in a Hashtable under
 * the key appName + "." + threadId. Each key holds an AppNameBpelMap, and lookups and removals act
 * on the last entity added under that key.
 */
package kr.co.dormerex.greenframe.tool.logger;

import java.util.Hashtable;

public class AppNamesBpelMap {

	private Hashtable<String,AppNameBpelMap> hashTable=new Hashtable<String,AppNameBpelMap>();
	
	public void clear()
	{
		hashTable.clear();
		
	}
	
	
	/**
	 * The first entity for a key creates its AppNameBpelMap, and later ones are appended to it.
	 * The entity is stamped with the app name and thread id only after it has been stored.
	 */
	public void addBpelLoggingEntity(String appName, String threadId , BpelLoggingEntity bpelLoggingEntity)
	{
		AppNameBpelMap appNameBpelMap= hashTable.get(appName+"." + threadId);
		if( appNameBpelMap==null)
		{
			appNameBpelMap= new AppNameBpelMap();
			appNameBpelMap.add(bpelLoggingEntity);
			hashTable.put(appName+"." + threadId, appNameBpelMap);
		}else{
			appNameBpelMap.add(bpelLoggingEntity);
		}
		bpelLoggingEntity.appName=appName;
		bpelLoggingEntity.threadid=threadId;
	}
	
	/**
	 * Returns null when nothing was added under the key; for example, appName "app" and threadId
	 * "7" look up "app.7".
	 */
	public BpelLoggingEntity getBpelLoggingEntity(String appName, String threadId)
	{
		AppNameBpelMap appNameBpelMap= hashTable.get(appName+"." + threadId);
		if( appNameBpelMap!=null)
		{
			return appNameBpelMap.getLastBpelLoggingEntity();	
		}
		return null;
	}
	
	
	
	public BpelLoggingEntity remove(String appName, String threadId)
	{
		AppNameBpelMap appNameBpelMap= hashTable.get(appName+"." + threadId);
		if( appNameBpelMap!=null)
		{
			return appNameBpelMap.removeLastBpelLoggingEntity();	
		}
		return null;
	}
	
}
