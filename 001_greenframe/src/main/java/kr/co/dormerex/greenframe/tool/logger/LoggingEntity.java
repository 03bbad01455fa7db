/*
 * Builds a list of completed BPEL runs from log lines fed to add one at a time, in file order.
 * Each line's app name and thread are read from a fixed header column range, or carried over from
 * the previous line, and together they key a map of runs in progress. A STARTED line opens a run,
 * ACTIVITY START and SQL lines update it, every line is appended to it, and a COMPLETED line
 * closes it and moves it into bpelList. Per-file instances can be merged with
 * addChildLoggingEntity and then sorted; both keep each entry's id equal to its list index.
 */
package kr.co.dormerex.greenframe.tool.logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class LoggingEntity {

	public int rowCnt = 0;
	private ArrayList<BpelLoggingEntity> bpelList = new ArrayList<BpelLoggingEntity>();
	
	/**
	 * Runs started but not yet completed, keyed by app name and thread; parseEnd empties it, so
	 * runs still open then never reach bpelList.
	 */
	private AppNamesBpelMap appNameAndBpelMap = new AppNamesBpelMap();
	
	public int parsedLogFiles = 0;
	
	public LoggingEntity(){}
	
	/** append로 단일 파일 처리 수행 **/
	public synchronized void addChildLoggingEntity(LoggingEntity child){

		// Synchronized so several per-file instances can merge into this one; each child entry's
		// id is rewritten to its new index, e.g. a list of 5 plus 2 children gives ids 5 and 6.
		for(int i = 0; i < child.getBpelList().size();i++){
			this.bpelList.add(child.getBpelList().get(i));
			child.getBpelList().get(i).setId(this.bpelList.size() - 1);
		}
		this.parsedLogFiles++;
	}
	
	/** 로그의 정렬이 필요한 부분에 사용. **/
	public void sort(String sortKey){
		LogComparator sorter = new LogComparator();
		if (sortKey == null || sortKey.length()==0)
			sortKey = "startTimeLong";
		
		sorter.setSortingKey(sortKey);
		Collections.sort(this.bpelList, sorter);
		// Renumber after sorting so id stays equal to the list position.
		for(int i = 0; i < this.bpelList.size(); i++){
			this.bpelList.get(i).setId(i);
		}		
	}
	/** 진행 중인 BPEL 맵을 비운다. */
	public void parseEnd(){
		appNameAndBpelMap.clear();
	}
	public ArrayList<BpelLoggingEntity> getBpelList() {
		return bpelList;
	}
	public void setBpelList(ArrayList<BpelLoggingEntity> bpelList) {
		// The old list is emptied before the reference is swapped, so a list obtained earlier from
		// getBpelList is left empty.
		this.bpelList.clear();
		this.bpelList = bpelList;
	}
	
	public void toSummary(){
		System.out.println("**************************************************************************");
		System.out.println("RowCnt = " + this.rowCnt);
		System.out.println("BPEL Find Cnt = " + this.bpelList.size());
		System.out.println("**************************************************************************");
	}
	
	/**
	 * @param line 라인정보
	 * @param rowCnt 전체라인중 현재 라인 index 
	 */
	public void add(String line, int rowCnt){
		String appName = getAppName(line);
		String threadName = getThreadId(line);
		threadName = threadName.trim();
		// Markers must sit after position 0; a line that begins with a marker matches no branch.
		if (line.indexOf("***** BPEL STARTED :: ") > 0) {
			/**
			 * 1. 우선 Started 후 부터 로그를 관리하기 위한 BpelLoggingEntity를 선언한후 push한다.
			 * 
			 */
			BpelLoggingEntity be = new BpelLoggingEntity();
			parseBpelStarted(line, be);
			appNameAndBpelMap.addBpelLoggingEntity(appName, threadName, be);
		} else if (line.indexOf("***** BPEL COMPLETED :: ") > 0) {
			BpelLoggingEntity be = appNameAndBpelMap.remove(appName, threadName);
			if (be != null) {
				parseBpelEnded(line, be);
				// Only completed runs reach bpelList; the run is already out of the map, so its
				// closing line is appended here rather than by the lookup below.
				this.bpelList.add(be);
				be.setId(this.bpelList.size() - 1);
				be.add(line);
			}
		} else if (line.indexOf("*** ACTIVITY START :: ") > 0) {
			BpelLoggingEntity loggingEntity = appNameAndBpelMap.getBpelLoggingEntity(appName, threadName);
			if (loggingEntity != null) {
				String parsed = parseBpelActivityStarted(line, loggingEntity);
				loggingEntity.addActivityHistory(parsed, rowCnt, line);
			}
			
		} else if (line.indexOf("*** ACTIVITY END :: ") > 0) {
			// activity end 라인은 별도 처리 없음
		} else if (line.indexOf("*** [SQL.WORK.EXECUTE] ") > 0){
			/**
			 *  activity log사이에 있는 sql work execute count 
			 */
			BpelLoggingEntity loggingEntity = appNameAndBpelMap.getBpelLoggingEntity(appName,threadName);
			if (loggingEntity != null) {
				loggingEntity.sqlCnt++;
			}
		}
		// Appends every line, including a STARTED line just registered, to the run still open for
		// this app and thread.
		BpelLoggingEntity be = appNameAndBpelMap.getBpelLoggingEntity(appName, threadName);
		if (be != null) {
			be.add(line);
		}
		
		rowCnt++;
	}

	private String getItem(String fullMessage,String startKey,String endKey){
		int index = fullMessage.indexOf(startKey);
		
		if (index < 0)
			return "";
		
		// Skips the key plus one separator character and cuts at the next endKey, e.g. key thread=
		// on "... thread=[main-1] ..." yields main-1; throws if endKey does not follow.
		String strSub = fullMessage.substring(index + startKey.length() + 1,fullMessage.length());
		int endIndex= strSub.indexOf(endKey);			
		return strSub.substring(0, endIndex);
	}
	
	private String previousAppName = "";
	private String getAppName(String line) {
		try {
			// Lines shorter than 54 characters throw here and fall back to the last app name seen.
			String headerMessage = line.substring(24, 54);
			String appName = getItem(headerMessage, "Id", " ");
			if (appName!=null && appName.length() > 0)
				previousAppName = getItem(headerMessage, "Id", " ");
			return previousAppName;
		} catch (Exception e) {
			// 헤더를 읽을 수 없으면 이전 값을 사용
		}
		return previousAppName;
	}

	private String previousThreadId = "";
	/**
	 * 헤더의 thread=[...] 값을 읽고, 없으면 이전 값을 돌려준다.
	 * @param line
	 * @return
	 */
	private String getThreadId(String line) {
		try {
			String headerMessage = line.substring(24, 74);
			String threadName = getItem(headerMessage, "thread=", "]");
			if (threadName!=null&& threadName.length() > 0)
				previousThreadId = threadName;
			return previousThreadId;
		} catch (Exception e) {
			// 헤더를 읽을 수 없으면 이전 값을 사용
		}
		return previousThreadId;
	}
	
	private String parseBpelActivityStarted(String line, BpelLoggingEntity bpelLoggingEntity) {
		int index = line.indexOf(bpelLoggingEntity.bpelName);
		if (index > 0) {
			// Returns the text starting four characters after the run's name, or empty if the name
			// is absent or at position 0.
			return line.substring(index + bpelLoggingEntity.bpelName.length() + 4, line.length());
		}
		return "";
	}	
	
	private void parseBpelEnded(String line, BpelLoggingEntity loggingEntity){
		if(line.indexOf("<SUCCESS>") > 0){
			loggingEntity.success = true;
		}else {
			loggingEntity.success = false;
		}
		loggingEntity.elapseTime = getItem(line,"Elapsed Time =", " ");
		
	}
	
	private void parseBpelStarted(String line,  BpelLoggingEntity loggingEntity){
		int index = line.indexOf("***** BPEL STARTED :: ");
		
		String strMessage = line.substring(index + "***** BPEL STARTED :: ".length());
		
		index= strMessage.indexOf(" ");
		loggingEntity.bpelName = strMessage.substring(0, index).trim();
		try {
			loggingEntity.equipment = getItem(line, "EQUIPMENTID", " ");
		} catch (Exception e) {
			loggingEntity.equipment = "";
		}
		try {
			loggingEntity.lotName = getItem(line, "LOTNAME", "]");
		} catch (Exception e) {
			loggingEntity.lotName = "";
		}
		try {
			loggingEntity.startTime = line.substring(0, 23);
		} catch (Exception e) {
		}
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Drops the last 4 of the 23 characters, leaving the 19 that the yyyy-MM-dd HH:mm:ss
			// pattern parses; on failure startTimeLong keeps its previous value.
			Date aDate = sdf.parse(loggingEntity.startTime.substring(0, loggingEntity.startTime.length() - 4));
			loggingEntity.startTimeLong = aDate.getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
