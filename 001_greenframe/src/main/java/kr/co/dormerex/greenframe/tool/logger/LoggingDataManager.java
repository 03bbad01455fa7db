/*
 * Queries and reorders the BPEL records held by one LoggingEntity. The sort methods sort the list
 * returned by the entity's getBpelList through LogComparator, then set each record's id to its
 * position. The filter methods scan that list and build new result lists; some fall back to
 * returning the entity's whole list. The time filters accept a date-time given to the hour, the
 * minute or the second, and compare it with startTimeLong.
 */
package kr.co.dormerex.greenframe.tool.logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kr.co.dormerex.greenframe.util.sys.SystemPropHelper;

public class LoggingDataManager
{
	private  LoggingEntity loggingEntity;
	
	public LoggingDataManager(LoggingEntity loggingEntity){
		this.loggingEntity=loggingEntity;
	}
	
	public  ArrayList<BpelLoggingEntity> getBpels()
	{
		return loggingEntity.getBpelList();
	}
	
	/**
	 * Replaces the entity's list through setBpelList, so later queries work on the new list.
	 */
	public void setBpels( ArrayList<BpelLoggingEntity> bpels)
	{
		loggingEntity.setBpelList(bpels);
	}
		

	/**
	 * Sorts ascending by elapsed time, then renumbers ids 0..n-1; for example, elapsed times 50,
	 * 20, 30 end up ordered 20, 30, 50 with ids 0, 1, 2.
	 */
	public  List<BpelLoggingEntity>  sortByElapseTime()
	{	
	    LogComparator logComparator = new  LogComparator();
	    logComparator.setSortingKey(LogComparator.SORT_ELAPSETIME);
		Collections.sort(loggingEntity.getBpelList(), logComparator);
		for( int i=0;i< loggingEntity.getBpelList().size(); i++)
		{
			loggingEntity.getBpelList().get(i).setId(i);
		}
		return loggingEntity.getBpelList();
	}
	
	/**
	 * Works like sortByElapseTime, but orders by SQL count.
	 */
	public  List<BpelLoggingEntity>  sortBySqlCnt()
	{	
	    LogComparator logComparator = new  LogComparator();
	    logComparator.setSortingKey(LogComparator.SORT_SQLCNT);
		Collections.sort(loggingEntity.getBpelList(), logComparator);
		for( int i=0;i< loggingEntity.getBpelList().size(); i++)
		{
			loggingEntity.getBpelList().get(i).setId(i);
		}
		return loggingEntity.getBpelList();
	}
	
	/**
	 * Orders by startTimeLong and renumbers ids the same way.
	 */
	public  List<BpelLoggingEntity>  sortByTime()
	{	
	    LogComparator logComparator = new  LogComparator();
	    logComparator.setSortingKey(LogComparator.SORT_STARTTIME);
		Collections.sort(loggingEntity.getBpelList(), logComparator);
		for( int i=0;i< loggingEntity.getBpelList().size(); i++)
		{
			loggingEntity.getBpelList().get(i).setId(i);
		}
		return loggingEntity.getBpelList();
	}
	
	
	
	
	/**
	 * Collects the records whose success flag is false, keeping their list order.
	 */
	public List<BpelLoggingEntity> getBpelListOnlyFail()
	{
		List<BpelLoggingEntity> logData = new ArrayList<BpelLoggingEntity>();
		for( int i=0;i< loggingEntity.getBpelList().size(); i++)
		{
			if( loggingEntity.getBpelList().get(i).success==false)
			{
				logData.add(loggingEntity.getBpelList().get(i));
			}
		}
		
		return logData;
	}	
	
	
	public List<String> getLogDataAll(BpelLoggingEntity bpelLoggingEntity){
		return bpelLoggingEntity.getLogMsgList();
	}
	
	public List<String> getActivityNameList(BpelLoggingEntity bpelLoggingEntity){
		return bpelLoggingEntity.getActivityList();
	}
	
	public List<String> getLogDataActivityList(BpelLoggingEntity bpelLoggingEntity){
		return bpelLoggingEntity.getActivityLogDataList();
	}
	/**
	 * Appends SystemPropHelper.CR after each line, including the last; an empty list gives an
	 * empty string.
	 */
	public String toString(List<String> logList) {
		StringBuffer strBuffer = new StringBuffer();
		for(int i =0; i < logList.size(); i++) {
			strBuffer.append(logList.get(i)).append(SystemPropHelper.CR);
		}
		return strBuffer.toString();
	}
	
	/**
	 * Returns distinct BPEL names in order of first appearance; the contains check makes this
	 * quadratic in the number of records.
	 */
	public List<String> getBpelNameList()
	{
		List<String>    logData	= new ArrayList<String>();
		for( int i=0;i< loggingEntity.getBpelList().size(); i++)
		{
			if(  logData.contains( loggingEntity.getBpelList().get(i).bpelName )==false )
			{
				logData.add( loggingEntity.getBpelList().get(i).bpelName );
			}
		}
		
		return logData;
	}	
	
	
	public List<BpelLoggingEntity> getTopElapseTime()
	{
		
		
		return null;
	}	
	
	
	
	/**
	 * Matches names that start with the given name followed by "@", so "Order" matches "Order@1"
	 * but not "OrderX". A null name returns the entity's whole list instead of a filtered one.
	 */
	public List<BpelLoggingEntity> getBpelListByBpelName(String bpelName)
	{
		List<BpelLoggingEntity> logData = new ArrayList<BpelLoggingEntity>();
		if( bpelName==null) return loggingEntity.getBpelList();
		
		for( int i=0;i< loggingEntity.getBpelList().size(); i++)
		{
			if( loggingEntity.getBpelList().get(i).bpelName.startsWith(bpelName+"@"))
			{
				logData.add(loggingEntity.getBpelList().get(i));
			}
		}
		
		return logData;
	}
	
	
	/**
	 * Input of 13 characters (yyyy-MM-dd HH) gets ":00:00" appended, and input of 16 characters
	 * (yyyy-MM-dd HH:mm) gets ":00". Anything else must already be in full yyyy-MM-dd HH:mm:ss
	 * form. A null or unparsable value is caught, and the whole list is returned unfiltered. The
	 * bound is inclusive.
	 */
	public List<BpelLoggingEntity> getBpelListByFromTime(String FromDate)
	{
		long fromStartingTime =0;
		Date aDate =null;
		
		try
		{
			     SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                 if( FromDate.length() ==13 )
                 {
                	 aDate = sdf.parse(FromDate+":00:00");
                 }
                 else if( FromDate.length() ==16 )
                 {
                	 aDate = sdf.parse(FromDate+":00");
                 }
                 else
                 {
                	 aDate = sdf.parse(FromDate);
                 }
		         fromStartingTime= aDate.getTime();
		   
		}catch(Exception e)
		{
			System.out.println(e);
			return loggingEntity.getBpelList();
		}
		
		List<BpelLoggingEntity> logData = new ArrayList<BpelLoggingEntity>();
		
		for( int i=0;i< loggingEntity.getBpelList().size(); i++)
		{
			if( loggingEntity.getBpelList().get(i).startTimeLong>=fromStartingTime)
			{
				logData.add(loggingEntity.getBpelList().get(i));
			}
		}
		return logData;
	}
	
	
	/**
	 * Parses ToDate the same way as getBpelListByFromTime and keeps the records that start at or
	 * before it; a parse failure also returns the whole list.
	 */
	public List<BpelLoggingEntity> getBpelListByToTime(String ToDate)
	{
		long toStartingTime =0;
		Date aDate =null;
		
		try
		{
			     SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                 if( ToDate.length() ==13)
                 {
                	 aDate = sdf.parse(ToDate+":00:00");
                 }
                 else if( ToDate.length() ==16 )
                 {
                	 aDate = sdf.parse(ToDate+":00");
                 }
                 else
                 {
                	 aDate = sdf.parse(ToDate);
                 }
		         toStartingTime= aDate.getTime();
		   
		}catch(Exception e)
		{
			System.out.println(e);
			return loggingEntity.getBpelList();
		}
		
		List<BpelLoggingEntity> logData = new ArrayList<BpelLoggingEntity>();
		
		for( int i=0;i< loggingEntity.getBpelList().size(); i++)
		{
			if( loggingEntity.getBpelList().get(i).startTimeLong<=toStartingTime)
			{
				logData.add(loggingEntity.getBpelList().get(i));
			}
		}
		return logData;
	}
	
	
	
	
	
	
	/**
	 * Parses both bounds in one loop, with index 0 as the start and index 1 as the end; a failure
	 * on either returns the whole list. Both bounds are inclusive, so a start later than the end
	 * yields an empty list.
	 */
	public List<BpelLoggingEntity> getBpelListByFromToTime(String FromDate, String ToDate)
	{
		long toStartingTime =0;
		long fromStartingTime =0;
		
		Date aDate =null;
		
		String[] times= new String[]{FromDate, ToDate};
		
		for(int i=0;i<times.length; i++)
		{
			try
			{
				     SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	                 if( times[i].length() ==13)
	                 {
	                	 aDate = sdf.parse(times[i]+":00:00");
	                 }
	                 else if( times[i].length() ==16 )
	                 {
	                	 aDate = sdf.parse(times[i]+":00");
	                 }
	                 else
	                 {
	                	 aDate = sdf.parse(times[i]);
	                 }
        
	                 if( i==0)
	                 {
	          	         fromStartingTime= aDate.getTime();	                	 
	                 }
	                 else
	                 {
	           	         toStartingTime= aDate.getTime();
	                 }
	         
			}catch(Exception e)
			{
				System.out.println(e);
				return loggingEntity.getBpelList();
			}
		}
		
		List<BpelLoggingEntity> logData = new ArrayList<BpelLoggingEntity>();
		
		for( int i=0;i< loggingEntity.getBpelList().size(); i++)
		{
			if( loggingEntity.getBpelList().get(i).startTimeLong>=fromStartingTime
			   && loggingEntity.getBpelList().get(i).startTimeLong <=toStartingTime			
			  )
			{
				logData.add(loggingEntity.getBpelList().get(i));
			}
		}
		return logData;
	}
	
	
	/**
	 * appName is compared ignoring case; it is the value that AppNamesBpelMap.addBpelLoggingEntity
	 * stamps on a record.
	 */
	public List<BpelLoggingEntity> getBpelListByAppName(String appName)
	{
		List<BpelLoggingEntity> logData = new ArrayList<BpelLoggingEntity>();
		
		for( int i=0;i< loggingEntity.getBpelList().size(); i++)
		{
			if( loggingEntity.getBpelList().get(i).appName.equalsIgnoreCase(appName))
			{
				logData.add(loggingEntity.getBpelList().get(i));
			}
		}
		
		return logData;
	}
	
	/**
	 * All three fields must match ignoring case; a null argument never matches, because
	 * equalsIgnoreCase returns false for null.
	 */
	public List<BpelLoggingEntity> getBpelListByCondition(String  bpelName, String equipmentid, String lotName)
	{
		List<BpelLoggingEntity> logData = new ArrayList<BpelLoggingEntity>();
		
		for( int i=0;i< loggingEntity.getBpelList().size(); i++)
		{
			if( loggingEntity.getBpelList().get(i).bpelName.equalsIgnoreCase(bpelName) 
			    && loggingEntity.getBpelList().get(i).equipment.equalsIgnoreCase(equipmentid) 
				&& loggingEntity.getBpelList().get(i).lotName.equalsIgnoreCase(lotName) 	
				  )
			{
				logData.add(loggingEntity.getBpelList().get(i));
			}
		}
		
		return logData;
	}
	

	/**
	 * Null and empty arguments count as not given. When both are given, both fields must match;
	 * when one is given, only that field is checked; when neither is given, the result is an empty
	 * list.
	 */
	public List<BpelLoggingEntity> getBpelListByCondition(String  equipmentid, String lotName)
	{
		List<BpelLoggingEntity> logData = new ArrayList<BpelLoggingEntity>();
		
		for( int i=0;i< loggingEntity.getBpelList().size(); i++)
		{

			// Which branch runs depends only on the arguments, so it is the same for every record.
			if( equipmentid!=null && equipmentid.length()>0 
				&& lotName!=null && lotName.length()>0)
			{
				if( 
					    loggingEntity.getBpelList().get(i).equipment.equalsIgnoreCase(equipmentid) 
						&& loggingEntity.getBpelList().get(i).lotName.equalsIgnoreCase(lotName) 
				  )
				{
					logData.add(loggingEntity.getBpelList().get(i));
				}				
				
			}else if( equipmentid!=null && equipmentid.length()>0 ){
				
				if( 	    loggingEntity.getBpelList().get(i).equipment.equalsIgnoreCase(equipmentid) 	
				  )
				{
					logData.add(loggingEntity.getBpelList().get(i));
				}					
				
			}else if( lotName!=null && lotName.length()>0 ){
				if( 	    loggingEntity.getBpelList().get(i).lotName.equalsIgnoreCase(lotName) 	
					  )
					{
						logData.add(loggingEntity.getBpelList().get(i));
					}		
			}
		}
		
		return logData;
	}
	
	
	
}
