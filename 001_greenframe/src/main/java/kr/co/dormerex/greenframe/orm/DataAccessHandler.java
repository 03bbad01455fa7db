/*
 * Static helpers that turn query results, given as a List of ListOrderedMap rows, into plain
 * strings. One helper builds a two-dimensional value array, and the others list the column names
 * of the first row.
 */
package kr.co.dormerex.greenframe.orm;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.MapIterator;
import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataAccessHandler {
	private static Log log = LogFactory.getLog(DataAccessHandler.class);

	/**
	 * The column count is taken from the first row. Null values become "". For example, rows
	 * {A=1,B=null} and {A=2,B=x} give [["1",""],["2","x"]]. A null or empty list returns a 0x0
	 * array.
	 */
	public static String[][] getStringArrayData(List data) {
		if ((data == null) || (data.size() == 0)) {
			log.warn("RESULT DATA IS EMPTY. RETURN STRING[0][0]");
			return new String[0][0];
		}
		ListOrderedMap lMap = (ListOrderedMap) data.get(0);
		int columnCount = lMap.size();

		String[][] src = new String[data.size()][columnCount];
		for (int i = 0; i < data.size(); i++) {
			ListOrderedMap oMap = (ListOrderedMap) data.get(i);
			@SuppressWarnings("unchecked")
			MapIterator miItor = oMap.mapIterator();
			int k = 0;
			while (miItor.hasNext()) {
				miItor.next();
				Object val = miItor.getValue();
				if (val != null)
					src[i][k] = String.valueOf(val);
				else
					src[i][k] = "";
				k++;
			}
		}
		log.info("Completed to make string array[" + data.size() + "][" + columnCount + "]");
		try {
			// The caller's list and its first row are emptied after copying. Failures while
			// clearing, such as an unmodifiable list, are ignored.
			data.clear();
			lMap.clear();
		} catch (Exception e) {}
		return src;
	}

	/**
	 * Joins the keys of the first row with commas and cuts off the trailing comma, so keys ID and
	 * NAME give "ID,NAME". For null data, an empty list or a non-list, the builder stays empty and
	 * "" is returned.
	 */
	public static String getColumnListDelimiterComma(Object data) {
		List dataList = null;
		try {
			dataList = (List) data;
		} catch (Exception e) {
			return "";
		}

		StringBuffer columnList = new StringBuffer();
		try {
			ListOrderedMap oMap = (ListOrderedMap) dataList.get(0);
			@SuppressWarnings("unchecked")
			MapIterator miItor = oMap.mapIterator();
			while (miItor.hasNext()) {
				Object key = miItor.next();
				columnList.append(String.valueOf(key)).append(",");
			}
		} catch (Exception e) {}
		try {
			return columnList.toString().substring(0, columnList.toString().length() - 1);
		} catch (Exception e) {}
		return "";
	}

	/**
	 * Returns the first row's keys as strings, in column order. On any failure, including a null
	 * or empty list, it returns an empty list.
	 */
	public static List getColumnList(List dataList) {
		List columnList = new ArrayList();
		try {
			ListOrderedMap oMap = (ListOrderedMap) dataList.get(0);
			@SuppressWarnings("unchecked")
			MapIterator miItor = oMap.mapIterator();
			while (miItor.hasNext()) {
				Object key = miItor.next();
				columnList.add(String.valueOf(key));
			}
			return columnList;
		} catch (Exception e) {}
		return columnList;
	}
}
