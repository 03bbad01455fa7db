/*
 * Holds one BPEL execution parsed from a log: identifying fields, timing, SQL count, the raw log
 * lines and a per-activity history. Activity names are kept in one string, each followed by the
 * {ACTIVITYNAME} marker, while the matching log text goes to a separate list. addActivityHistory
 * grows both together.
 */
package kr.co.dormerex.greenframe.tool.logger;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.StringUtils;

public class BpelLoggingEntity implements Comparable<BpelLoggingEntity>{

	public String elapseTime="";
	public String bpelName="";
	public String equipment="";
	public String lotName="";
	public boolean success=true;
	private String activityNames="";	
	public long startTimeLong=0;
	public String  startTime="";
	/**
	 * LoggingDataManager's sort methods overwrite id with the record's position after sorting.
	 */
	private int id=0;
	public int sqlCnt=0;
	
	public String appName="";
	public String threadid="";
	
	private 	List<String> logMsgList= new ArrayList<String>();
	private 	List<String> activityMsgList= new ArrayList<String>();
		
	
	@Override
	public int compareTo(BpelLoggingEntity other) {
		return 0;
	}
	
	
	public List<String> getLogMsgList() {
		return logMsgList;
	}

	public void add(String log) {
		this.logMsgList.add(log);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public BpelLoggingEntity(int id) {
		this.id=id;
	}    

	public BpelLoggingEntity() {
	}
	
	public void addActivityHistory(String activityName, int rowCnt,String log){
	 
		activityNames+= activityName+"{ACTIVITYNAME}";
		activityMsgList.add(log);
	}
	
	public List<String> getActivityLogDataList(){
		return this.activityMsgList;
	}
	
	/**
	 * Splits activityNames on the marker with Spring's StringUtils, so names come back in the
	 * order they were added; a new list is built on each call.
	 */
	public List<String> getActivityList()
	{
		String[] activities = StringUtils.delimitedListToStringArray(activityNames, "{ACTIVITYNAME}");
		List<String> activityList = new ArrayList<String>();
		for(int i = 0; i < activities.length; i++){
			activityList.add(activities[i]);
		}
		return activityList;
	}
	
}
