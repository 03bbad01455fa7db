/*
 * Formats and parses timestamps with fixed patterns, and builds 20-character event time keys. A
 * key is a 17-digit millisecond stamp followed by a 3-digit counter from getNextMicroValue. That
 * counter's shared lastMills/lastNextVal state separates keys made in the same millisecond.
 * getTimestamp reverses these formats by picking a pattern from the input length.
 */
package kr.co.dormerex.greenframe.util.time;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TimeStampUtil {
	public final static String FORMAT_TIMEKEY = "yyyyMMddHHmmssSSSSSS";
	public final static String FORMAT_DETAIL = "yyyy-MM-dd HH:mm:ss.SSS";
	public final static String FORMAT_DEFAULT = "yyyy-MM-dd HH:mm:ss";
	public final static String FORMAT_DAY = "yyyy-MM-dd";
	
	public final static String FORMAT_SIMPLE_DETAIL  = "yyyyMMddHHmmssSSS";
	public final static String FORMAT_SIMPLE_DEFAULT = "yyyyMMddHHmmss";
	public final static String FORMAT_SIMPLE_DAY     = "yyyyMMdd";

	private static Log log = LogFactory.getLog(TimeStampUtil.class);
	

	/**
	 * The counter is padded to at least three digits, so keys made in one millisecond end 000,
	 * 001, 002.
	 */
	public static synchronized String getCurrentEventTimeKey() {
		SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_SIMPLE_DETAIL);
        long currentTimeMills = System.currentTimeMillis();
        return new StringBuilder(sdf.format(currentTimeMills)).append(String.format("%03d", getNextMicroValue(currentTimeMills))).toString();
	}

	public static String getEventTimeKeyFromTimestamp(Timestamp timestamp) {
		SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_SIMPLE_DETAIL);
		
		long timeMills = timestamp.getTime();
		
		// This shares the counter with current-time keys, so converting one timestamp twice in a
		// row gives suffixes 000 then 001.
		return new StringBuilder(sdf.format(timeMills)).append(String.format("%03d", getNextMicroValue(timeMills))).toString();
	}
	
	public static String getCurrentTime() {

		  long t = System.currentTimeMillis();
		  Timestamp st = new Timestamp(t);
		  return st.toString();
	}
	
	public static String getCurrentTime(String format) {

		  long t = System.currentTimeMillis();
		  Timestamp date = new Timestamp(t);
		  SimpleDateFormat sdf = new SimpleDateFormat(format);
		  return sdf.format(date);
	}
	
	public static Timestamp getCurrentTimestamp() {

		  long t = System.currentTimeMillis();
		  return new Timestamp(t);
	}
	

	public static String toTimeString(Timestamp timestamp) {
		
		return toTimeString(timestamp, FORMAT_DEFAULT);
	}

	public static String toTimeString(Timestamp timestamp, String format) {
		
		// A null timestamp falls back to the current time and an empty format to FORMAT_DEFAULT,
		// so missing arguments still produce a string.
		if(timestamp==null) timestamp = getCurrentTimestamp();
		if(StringUtils.isEmpty(format)) format = FORMAT_DEFAULT;
		
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		
		return sdf.format(timestamp);
	}
	
	public static Timestamp getTimestamp(String time) {
		try{
			SimpleDateFormat sdf = null;
			// Only the length picks the pattern: 19 characters use FORMAT_DEFAULT, 14 use
			// FORMAT_SIMPLE_DEFAULT, 8 use FORMAT_SIMPLE_DAY, and anything over 20 is read as
			// FORMAT_DETAIL.
			if(time.length() > 20){
				sdf = new SimpleDateFormat(FORMAT_DETAIL);
			}
			else if(time.length() == 20){
				// A time key: the 17-digit millisecond stamp, then the 3-digit counter.
				sdf = new SimpleDateFormat(FORMAT_SIMPLE_DETAIL);
				time = time.substring(0, 17);
			}
			else if(time.length() == 19){
				sdf = new SimpleDateFormat(FORMAT_DEFAULT);
			}
			else if(time.length() == 17){
				sdf = new SimpleDateFormat(FORMAT_SIMPLE_DETAIL);
			}
			else if(time.length() == 14){
				sdf = new SimpleDateFormat(FORMAT_SIMPLE_DEFAULT);
			}
			else if(time.length() == 10){
				sdf = new SimpleDateFormat(FORMAT_DAY);
			}
			else if(time.length() == 8){
				sdf = new SimpleDateFormat(FORMAT_SIMPLE_DAY);
			}
			else{
				log.warn("could not create Timestamp : "+time);
				return null;
			}	
			
			Date date = sdf.parse(time);
			return new Timestamp(date.getTime());
		}
		catch (Exception e) {
			// This is also reached when time is null, because length() throws inside the try, and
			// when parsing fails; both return null.
			log.warn("could not create Timestamp : "+time, e);
		}
		return null;
	}
	
	private static long lastMills = 0;
    private static long lastNextVal = 0;
	
	// Counter that distinguishes keys created within the same millisecond
	private static synchronized long getNextMicroValue(long currentMills) {
  	  
	  // For example, calls with X, X, X return 0, 1, 2, and X+1 resets to 0; any differing value
	  // resets, earlier ones too.
	  if(currentMills == lastMills){
		  lastNextVal ++;
	  }
	  else{
		  lastNextVal = 0;
		  lastMills = currentMills;
	  }
	  
	  return lastNextVal;
	  
    }
	
}
