/*
 * A single-column row mapper that converts the value to the required type when it is not already
 * an instance of it. When a String is required and the value is null, it returns "" instead.
 */
package kr.co.dormerex.greenframe.orm;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.springframework.dao.TypeMismatchDataAccessException;
import org.springframework.jdbc.IncorrectResultSetColumnCountException;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.jdbc.core.simple.ParameterizedRowMapper;

public class NullReplaceableSingleRowMapper extends SingleColumnRowMapper<Object> implements ParameterizedRowMapper<Object> {
	/**
	 * Raw Class that may be null. It is set through the constructor or setRequiredType before
	 * mapping.
	 */
	private Class	requiredType;

	public NullReplaceableSingleRowMapper() {}

	public NullReplaceableSingleRowMapper(Class<?> requiredType) {
		this.requiredType = requiredType;
	}

	public void setRequiredType(Class requiredType) {
		this.requiredType = requiredType;
	}

	public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
		ResultSetMetaData rsmd = rs.getMetaData();
		int nrOfColumns = rsmd.getColumnCount();
		// Any result with a column count other than 1 is rejected before it is read.
		if (nrOfColumns != 1) {
			throw new IncorrectResultSetColumnCountException(1, nrOfColumns);
		}
		Object result = getColumnValue(rs, 1, requiredType);
		// Conversion happens only for a non-null value of the wrong type. A failed conversion is
		// reported with the row number and the column's database type name.
		if ((result != null) && (requiredType != null) && (!requiredType.isInstance(result))) {
			try {
				return convertValueToRequiredType(result, requiredType);
			} catch (IllegalArgumentException ex) {
				throw new TypeMismatchDataAccessException("Type mismatch affecting row number "
						+ rowNum + " and column type '" + rsmd.getColumnTypeName(1) + "': "
						+ ex.getMessage());
			}
		}
		// Reached only if no conversion happened, so just a null value with String required
		// becomes "". Other null results stay null.
		if ((result == null) && (String.class.equals(requiredType))) {
			result = "";
		}
		return result;
	}
}
