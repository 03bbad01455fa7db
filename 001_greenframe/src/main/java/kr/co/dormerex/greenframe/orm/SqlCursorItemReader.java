/*
 * Wraps a Spring Batch JDBC cursor reader so callers pick how each row is turned into an object,
 * then open, read and close the cursor. The mapper must be chosen before open(), because the
 * wrapped reader uses whatever row mapper is set when rows are fetched. Three mappers are built
 * here: an ordered column map, an ordered map of attributes chosen from definition lists, and an
 * XML-like text fragment. Callers read until null comes back, then call close().
 */
package kr.co.dormerex.greenframe.orm;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kr.co.dormerex.greenframe.exception.ErrorSignal;
import kr.co.dormerex.greenframe.util.sys.SystemPropHelper;

import org.apache.commons.collections.map.ListOrderedMap;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.database.JdbcCursorItemReader;
import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.RowMapper;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class SqlCursorItemReader {

	// The wrapped cursor reader; every public method here forwards to it, and it is never replaced
	// after construction.
	private org.springframework.batch.item.database.JdbcCursorItemReader reader;

	// Read from the outer instance each time a row is mapped, so changing it after
	// setXmlStringMapper() still affects later rows.
	private String appendSpace = "";
	
	public void setAppendSpace(String appendSpace){
		this.appendSpace = appendSpace;
	}

	public SqlCursorItemReader(org.springframework.batch.item.database.JdbcCursorItemReader jdbcCursorItemReader){
		this.reader = jdbcCursorItemReader;
	}

	public void setRowMapper(RowMapper rowMapper){
		this.reader.setRowMapper(rowMapper);
	}

	public void setColumnMapRowMapper(){
		this.reader.setRowMapper(new ColumnMapRowMapper());
	}

	public void setListMapper(){
		createListMapper();
	}
	
	public void setListMapper(final List<List<ObjectAttributeDef>> objectAttributeDefs){
		
		createListMapper(objectAttributeDefs);
		
	}

	public void setXmlStringMapper(){
		createXmlStringMapper();
	}

	public void open(){
		// A fresh, empty context carries no saved read count, so the cursor starts from the first
		// row on every open.
		ExecutionContext context = new ExecutionContext(); 
		this.reader.open(context);
	}

	// Returns null at the end of the cursor. A failed read is thrown as a greenFrameErrorSignal.
	public Object read(){
		try {
			return this.reader.read();
		} catch (Exception e) {
			throw ErrorSignal.getNotifyException(e);
		} 
	}

	private void createListMapper(){

		RowMapper rowMapper = new RowMapper() {

			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				// ListOrderedMap keeps columns in result-set order; a repeated column name ends up
				// as a single key.
				ListOrderedMap map = new ListOrderedMap();
				for(int j=1; j<=rs.getMetaData().getColumnCount(); j++){
					String columnName = rs.getMetaData().getColumnName(j);
					map.put(columnName, rs.getObject(columnName));
				}
				return map;
			}
		};
		reader.setRowMapper(rowMapper);
	}
	
	private void createListMapper(final List<List<ObjectAttributeDef>> objectAttributeDefs){

		RowMapper rowMapper = new RowMapper() {

			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				ListOrderedMap item = new ListOrderedMap();
				// Only the first two lists are read, so the argument must hold at least two
				// entries; a null entry is skipped.
				for (int h=0; h<2; h++){
					List<ObjectAttributeDef> objectAttributeDefList = objectAttributeDefs.get(h);
					if( objectAttributeDefList != null ){
						for (int j=0; j<objectAttributeDefList.size(); j++){
							// Each attribute name is used both as the map key and as the column
							// label, so with [[A,B], null] a row becomes {A, B}.
							item.put(objectAttributeDefList.get(j).getAttributeName(), rs.getObject(objectAttributeDefList.get(j).getAttributeName()));	
						}
					}
				}
				return item;
			}
		};
		reader.setRowMapper(rowMapper);
	}

	@SuppressWarnings("deprecation")
	private void createXmlStringMapper(){

		RowMapper rowMapper = new RowMapper() {

			public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				StringBuffer strBuffer = new StringBuffer();
				for(int j=1; j<=rs.getMetaData().getColumnCount(); j++){
					String columnName = rs.getMetaData().getColumnName(j);
					// For appendSpace "  " and column ID with value 7 this emits "  <ID>7</ID>"
					// and a line break; a null value prints as null.
					strBuffer.append(appendSpace).append("<").append(columnName).append(">");
					strBuffer.append(rs.getObject(columnName)).append("</").append(columnName).append(">").append(SystemPropHelper.CR);
				}
				return strBuffer.toString();
			}
		};
		reader.setRowMapper(rowMapper);
	}

	public void close(){
		reader.close();
	}
}
