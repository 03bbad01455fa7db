/*
 * Builds debug log messages for SQL statements, batches, stored procedure calls and their results,
 * and renders bound parameters as readable SQL literals. Every log method checks isDebugEnabled
 * first, so parameter formatting only runs when debug output is on. getLogFormatSqlStatement puts
 * named or positional values into the SQL text for display, using getLogFormatArgument for each
 * value.
 */
package kr.co.dormerex.greenframe.orm;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import kr.co.dormerex.greenframe.orm.info.DataInfo;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;

/**
 * SQL Statement 출력 기능
 */
public class SQLLogUtil
{
	/**
	 * Shared by all callers; its only use is ordering the parameter names in
	 * getLogFormatSqlStatement.
	 */
	private static StringComparator stringComparator = new StringComparator(false);

	public static void logBeforeExecutingQuery(String sql, Log log) {
		if (log.isDebugEnabled()) {
            log.debug("SQL [" + sql + "]");
        }
	}

	public static void logBeforeExecutingBatch(String sql, Log log) {
		if (log.isDebugEnabled()) {
            log.debug("SQL Batch [" + sql + "]");
        }
	}


	public static void logBeforeExecutingProcedure(String callString, Map inParam, Log log) {
		if (log.isDebugEnabled()) {
            log.debug("PROCEDURE ["+callString+"], IN Parameters ["+getLogFormatParameter(inParam)+"]");
        }
	}

	public static void logAfterExecutingQuery(Object queryResult, Log log) {
		if (log.isDebugEnabled()) {
			if( queryResult instanceof List ) {
				log.debug("SQL query returned " + ((List)queryResult).size() + " rows");
			} else {
				if( queryResult instanceof DataInfo ) {
					log.debug("SQL query returned 1 row");
				} else {
					// Any result that is neither a List nor a DataInfo must be an Integer, or the
					// cast throws.
					log.debug("SQL query returned "+(Integer)queryResult);
				}
			}
        }
	}

	public static void logAfterExecutingBatch(int[] queryResult, Log log) {
		if (log.isDebugEnabled()) {
            log.debug("Batch Size=" + queryResult.length);
        }
	}

	public static void logAfterExecutingUpdate(int count, Log log) {
		if (log.isDebugEnabled()) {
            log.debug("SQL update affected " + count + " rows");
        }
	}
	
	
	public static void logAfterExecutingProcedure(String callString, Map outResult, Log log) {
		if (log.isDebugEnabled()) {
            log.debug("PROCEDURE ["+callString+"], OUT Parameters ["+getLogFormatParameter(outResult)+"]");
        }
	}
	
	public static String getLogFormatSqlStatement(String sql, Object params, Log log) {
		try {
			if(params instanceof Map) {
				Map inParam = (Map)params;
				
				// The parameters are copied into a map ordered by the shared comparator, so names
				// are replaced in the comparator's order rather than the caller's map order.
				Map<String, Object> sortedMap = new TreeMap<String, Object>(stringComparator);
				sortedMap.putAll(inParam);
				
				Iterator<Entry<String, Object>> iter = sortedMap.entrySet().iterator();
				while( iter.hasNext() ) {
					Entry<String, Object> entry = iter.next();
					// Every occurrence of the name is replaced; for example, key id with value 7
					// turns "where id = :id" into "where id = 7".
					sql = sql.replace(":"+entry.getKey(), getLogFormatArgument(entry.getValue()));
				}
			} else if(params  instanceof Object[] ) {
				Object[] inParam = (Object[])params;
				// Each value fills the first remaining "?", so "a=? and b=?" with ["x", 3] gives
				// "a='x' and b=3"; values left over once no "?" remains change nothing.
				for(Object param : inParam)
					sql = StringUtils.replaceOnce(sql, "?", getLogFormatArgument(param));
			}
		} catch(Throwable t) {
			if (log.isDebugEnabled())
				log.error(t, t);
			else
				log.error(t);
		}
		
		return sql;
	}
	
	public static String getLogFormatArgument(Object param) {
		
		if(param instanceof String) {
			return "'"+(String)param+"'";
		} else {
			if( (param instanceof Timestamp) || (param instanceof Date) ) {
				return "timestamp '" + param.toString() + "'";
			} else {
				// Checked after the instanceof tests, which are false for null.
				if( param == null )
					return "null";
				return param.toString();
			}
		}
	}
	
	public static String getLogFormatParameter(Map param) {
		String formatted = null;
		StringBuilder sb = new StringBuilder();
		
		if(param!=null) {
			Iterator iter = param.entrySet().iterator();
			
			while( iter.hasNext() ) {
				Entry entry = (Entry)iter.next();
				sb.append(entry.getKey()).append("=").append(getLogFormatArgument(entry.getValue()));
				sb.append(", ");
			}
			
			// Drops the trailing ", ", so {a=1, b="x"} becomes "a=1, b='x'"; an empty map gives
			// "".
			if( sb.length() > 0 )
				formatted = sb.substring(0, sb.length() - 2);
			else
				formatted = sb.toString();
		} else {
			// A null map is logged as an empty parameter list.
			formatted = "";
		}
		
		return formatted;
	}
}
