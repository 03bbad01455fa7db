/*
 * Checks the row helpers against a shared in-memory H2 database that is created once per class.
 * The Item rows hold one lot with null columns and one without. Doc takes LOB values. Each test
 * reads back through Spring's JdbcTemplate or a cursor reader and checks how nulls, types and
 * column names come out.
 */
package kr.co.dormerex.greenframe.orm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.ListOrderedMap;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.batch.item.database.JdbcCursorItemReader;
import org.springframework.dao.TypeMismatchDataAccessException;
import org.springframework.jdbc.IncorrectResultSetColumnCountException;
import org.springframework.jdbc.core.JdbcTemplate;

/** The row helpers (GenericRowMapper, NullReplaceableSingleRowMapper, GenSqlLobValue, DataAccessHandler, SQLLogUtil). */
public class RowHelpersTest {

	private static JdbcDataSource ds;
	private static JdbcTemplate jdbc;

	@BeforeClass
	public static void createTables() {
		ds = new JdbcDataSource();
		ds.setURL("jdbc:h2:mem:rowHelpers;DB_CLOSE_DELAY=-1");
		jdbc = new JdbcTemplate(ds);
		jdbc.execute("CREATE TABLE Item (lotName VARCHAR(10), productName VARCHAR(10), quantity INT)");
		// L1 has a null product and a null quantity, so it can show how null strings are replaced
		// and null numbers kept.
		jdbc.update("INSERT INTO Item VALUES (?, ?, ?)", new Object[] { "L1", null, null });
		jdbc.update("INSERT INTO Item VALUES (?, ?, ?)", new Object[] { "L2", "P2", 7 });
		jdbc.execute("CREATE TABLE Doc (id INT, data BLOB, text CLOB)");
	}

	@Test
	public void rowMappersReplaceStringNulls() {
		Map row = (Map) jdbc.query("SELECT * FROM Item WHERE lotName = 'L1'", new GenericRowMapper()).get(0);
		// Keys come back upper-case, as H2 names the columns, and in column order. The mixed-case
		// lookups below still find them.
		assertEquals(Arrays.asList("LOTNAME", "PRODUCTNAME", "QUANTITY"), new ArrayList(row.keySet()));
		// The null VARCHAR becomes "", while the null INT stays null with its key present.
		assertEquals("", row.get("productName"));
		assertTrue(row.containsKey("quantity"));
		assertNull(row.get("quantity"));

		String q = "SELECT productName FROM Item WHERE lotName = 'L1'";
		// With String.class the null becomes ""; with no type given it stays null.
		assertEquals("", jdbc.queryForObject(q, new NullReplaceableSingleRowMapper(String.class)));
		assertNull(jdbc.queryForObject(q, new NullReplaceableSingleRowMapper()));
		// The INT value 7 is converted to the requested BigInteger.
		assertEquals(BigInteger.valueOf(7), jdbc.queryForObject("SELECT quantity FROM Item WHERE lotName = 'L2'",
				new NullReplaceableSingleRowMapper(BigInteger.class)));
		try {
			jdbc.queryForObject("SELECT quantity FROM Item WHERE lotName = 'L2'", new NullReplaceableSingleRowMapper(List.class));
			fail("no type mismatch");
		} catch (TypeMismatchDataAccessException e) {
			// An INT cannot become a List. The error names row 0 and the column's SQL type.
			assertTrue(e.getMessage(), e.getMessage().startsWith("Type mismatch affecting row number 0 and column type 'INTEGER'"));
		}
		try {
			jdbc.queryForObject("SELECT lotName, quantity FROM Item WHERE lotName = 'L2'", new NullReplaceableSingleRowMapper(String.class));
			fail("two columns accepted");
		} catch (IncorrectResultSetColumnCountException e) {
			// The single-row mapper accepts exactly one column; here there are two.
			assertEquals(2, e.getActualCount());
		}
	}

	@Test
	public void lobValuesBindAsBlobAndClobOnUnknownType() {
		// A byte array wrapped in GenSqlLobValue is bound as a BLOB and a String as a CLOB, with
		// no SQL type passed by JdbcTemplate.
		jdbc.update("INSERT INTO Doc VALUES (?, ?, ?)", new Object[] { 1, new GenSqlLobValue(new byte[] { 1, 2, 3 }), new GenSqlLobValue("text") });
		Map row = (Map) jdbc.query("SELECT data, text FROM Doc WHERE id = ?", new Object[] { 1 }, new GenericRowMapper()).get(0);
		// GenericRowMapper reads the BLOB back as byte[] and the CLOB as a String.
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) row.get("data"));
		assertEquals("text", row.get("text"));
	}

	@Test
	public void dataAccessHandlerTurnsReaderRowsIntoTables() {
		JdbcCursorItemReader cursor = new JdbcCursorItemReader();
		cursor.setDataSource(ds);
		cursor.setSql("SELECT lotName, quantity FROM Item ORDER BY lotName");
		SqlCursorItemReader reader = new SqlCursorItemReader(cursor);
		List rows = new ArrayList();
		// setListMapper makes read() return each row as a ListOrderedMap, the form
		// DataAccessHandler works on.
		reader.setListMapper();
		reader.open();
		for (Object row = reader.read(); row != null; row = reader.read())
			rows.add(row);
		reader.close();

		// Column names are taken from the first row's keys and joined with commas.
		assertEquals("LOTNAME,QUANTITY", DataAccessHandler.getColumnListDelimiterComma(rows));
		assertEquals(Arrays.asList("LOTNAME", "QUANTITY"), DataAccessHandler.getColumnList(rows));
		ListOrderedMap first = (ListOrderedMap) rows.get(0);
		// Builds one String[] per row in column order. The null quantity of L1 becomes "".
		String[][] table = DataAccessHandler.getStringArrayData(rows);
		assertArrayEquals(new String[][] { { "L1", "" }, { "L2", "7" } }, table);
		// getStringArrayData empties both the list and the row maps, so the rows can only be read
		// once.
		assertTrue(rows.isEmpty() && first.isEmpty());

		// Input that is not a list, and the list emptied above, both give "".
		assertEquals("", DataAccessHandler.getColumnListDelimiterComma("not a list"));
		assertEquals("", DataAccessHandler.getColumnListDelimiterComma(rows));
		// null input gives a zero-length array rather than null.
		assertEquals(0, DataAccessHandler.getStringArrayData(null).length);
	}

	@Test
	public void sqlLogFormats() {
		// Strings are quoted, numbers are left bare, null is written as null and a Timestamp as a
		// timestamp literal. The fifth ? has no value and stays as it is.
		assertEquals("UPDATE t SET a = 'x', b = 3, c = null, d = timestamp '2024-01-02 03:04:05.0' WHERE e = ?",
				SQLLogUtil.getLogFormatSqlStatement("UPDATE t SET a = ?, b = ?, c = ?, d = ? WHERE e = ?",
						new Object[] { "x", 3, null, Timestamp.valueOf("2024-01-02 03:04:05") }, null));
		Map<String, Object> named = new LinkedHashMap<String, Object>();
		named.put("id", 1);
		named.put("id2", "two");
		// Every :id is replaced, both times it appears, and :id2 is matched as its own name rather
		// than as :id followed by "2".
		assertEquals("a = 1 AND b = 'two' OR c = 1", SQLLogUtil.getLogFormatSqlStatement("a = :id AND b = :id2 OR c = :id", named, null));
		// Parameters are listed in map order as name=value, with strings quoted; null input gives
		// "".
		assertEquals("id=1, id2='two'", SQLLogUtil.getLogFormatParameter(named));
		assertEquals("", SQLLogUtil.getLogFormatParameter(null));
	}
}
