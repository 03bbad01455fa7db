/*
 * Maps each JDBC row to a map keyed by column name, keeping column order. Spring's
 * CollectionFactory makes the keys case-insensitive when it can. A null in a column whose Java
 * class is String is stored as "", while nulls of other types stay null.
 */
package kr.co.dormerex.greenframe.orm;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;

import org.springframework.core.CollectionFactory;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;
import org.springframework.jdbc.support.JdbcUtils;

public class GenericRowMapper implements ParameterizedRowMapper<Map<String, Object>> {
	public Map<String, Object> mapRow(ResultSet rs, int row) throws SQLException {
		ResultSetMetaData rsmd = rs.getMetaData();
		int columnCount = rsmd.getColumnCount();
		Map rowMap = CollectionFactory.createLinkedCaseInsensitiveMapIfPossible(columnCount);
		for (int i = 1; i <= columnCount; i++) {
			String key = JdbcUtils.lookupColumnName(rsmd, i);
			Object value = JdbcUtils.getResultSetValue(rs, i);
			if ((value == null) && (String.class.getName().equals(rs.getMetaData().getColumnClassName(i)))) {
				value = "";
			}
			rowMap.put(key, value);
		}
		return rowMap;
	}
}
