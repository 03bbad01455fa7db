/*
 * Orders BpelLoggingEntity records by one of three keys, chosen by name and matched
 * case-insensitively. Any key other than the elapsed-time or SQL-count names falls back to start
 * time.
 */
package kr.co.dormerex.greenframe.tool.logger;

import java.util.Comparator;

public class LogComparator implements Comparator<BpelLoggingEntity>{
    private String sortingKey="startTimeLong";
    
    public static String SORT_ELAPSETIME="elapseTime";    
    public static String SORT_SQLCNT="sqlCnt";
    public static String SORT_STARTTIME="startTimeLong";
    
    
    
    
    
	public void setSortingKey(String key)
	{
		sortingKey=key;

	}

	@Override
	public int compare(BpelLoggingEntity o1, BpelLoggingEntity o2) {
	    // elapseTime is a String parsed as an integer, so a non-numeric value throws
	    // NumberFormatException out of the sort.
	    if( sortingKey.equalsIgnoreCase(SORT_ELAPSETIME) ) return Integer.valueOf(o1.elapseTime)-Integer.valueOf(o2.elapseTime);
	    if( sortingKey.equalsIgnoreCase(SORT_SQLCNT) ) return Integer.valueOf(o1.sqlCnt)-Integer.valueOf(o2.sqlCnt);
		// Start times are compared as their decimal text.
		return String.valueOf( o1.startTimeLong).compareTo(String.valueOf(o2.startTimeLong));
	}
	
	@Override
	public boolean equals(Object obj) {
		return true;
	}
}
