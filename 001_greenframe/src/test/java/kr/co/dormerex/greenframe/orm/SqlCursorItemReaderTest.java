/*
 * Tests SqlCursorItemReader's row mappers by wrapping a Spring Batch JdbcCursorItemReader over a
 * two-row in-memory H2 table. The table is built once for the whole class. Each test builds a
 * reader, picks a mapper, opens it, reads until null and closes it. The last test reuses one
 * reader for three mappers, closing it and opening it again between them, so the mapper can be
 * switched on a closed reader.
 */
package kr.co.dormerex.greenframe.orm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.sql.ResultSet;
import java.sql.SQLException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kr.co.dormerex.greenframe.exception.greenFrameErrorSignal;
import kr.co.dormerex.greenframe.util.sys.SystemPropHelper;

import org.apache.commons.collections.map.ListOrderedMap;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.batch.item.database.JdbcCursorItemReader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

/** SqlCursorItemReader's mappers over a Spring Batch cursor on H2. */
public class SqlCursorItemReaderTest {

	private static JdbcDataSource ds;

	@BeforeClass
	public static void createTable() {
		ds = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
		// so the table made here is still there for the tests' own connections.
		ds.setURL("jdbc:h2:mem:cursorReader;DB_CLOSE_DELAY=-1");
		JdbcTemplate jdbc = new JdbcTemplate(ds);
		jdbc.execute("CREATE TABLE Item (lotName VARCHAR(10), productName VARCHAR(10), quantity INT)");
		jdbc.update("INSERT INTO Item VALUES (?, ?, ?)", new Object[] { "L1", "P1", 5 });
		// The null productName is what the XML mapper later prints as "null" and the attribute
		// mapper returns as a null value.
		jdbc.update("INSERT INTO Item VALUES (?, ?, ?)", new Object[] { "L2", null, 7 });
	}

	/**
	 * Only the data source and SQL are set here; each test calls the reader's open before reading.
	 */
	private static SqlCursorItemReader reader(String sql) {
		JdbcCursorItemReader cursor = new JdbcCursorItemReader();
		cursor.setDataSource(ds);
		cursor.setSql(sql);
		return new SqlCursorItemReader(cursor);
	}

	@Test
	public void listMapperReadsRowsInColumnOrderThenNull() {
		SqlCursorItemReader reader = reader("SELECT quantity, lotName FROM Item ORDER BY lotName");
		reader.setListMapper();
		reader.open();
		ListOrderedMap row = (ListOrderedMap) reader.read();
		// H2 reports unquoted column names in upper case, and the list mapper keeps the SELECT's
		// order (quantity first), not the table's.
		assertEquals(Arrays.asList("QUANTITY", "LOTNAME"), row.asList());
		assertEquals(Arrays.asList((Object) 5, "L1"), new ArrayList(row.values()));
		// ORDER BY lotName makes L2 the second and last row, so the next read must return null.
		assertEquals("L2", ((Map) reader.read()).get("LOTNAME"));
		assertNull(reader.read());
		reader.close();
	}

	@Test
	public void aFailedReadIsThrownNotTakenForTheEnd() {
		SqlCursorItemReader reader = reader("SELECT lotName FROM Item");
		// This mapper fails on every row, so the first read can never map anything.
		reader.setRowMapper(new RowMapper() {
			public Object mapRow(ResultSet rs, int i) throws SQLException {
				throw new SQLException("bad row");
			}
		});
		reader.open();
		// The failure must come out as greenFrameErrorSignal; a null from read would look like a
		// normal end of input.
		try {
			reader.read();
			fail();
		} catch (greenFrameErrorSignal expected) {
		}
		reader.close();
	}

	@Test
	public void attributeXmlAndColumnMapMappers() {
		SqlCursorItemReader reader = reader("SELECT * FROM Item WHERE lotName = 'L2'");
		List<List<ObjectAttributeDef>> defs = new ArrayList<List<ObjectAttributeDef>>();
		// lotName is in both lists, yet the expected keys hold it once, in order of first
		// appearance and spelled as the definitions spell it rather than in H2's upper case.
		defs.add(Arrays.asList(def("productName"), def("lotName")));
		defs.add(Arrays.asList(def("lotName"), def("quantity")));
		reader.setListMapper(defs);
		reader.open();
		ListOrderedMap item = (ListOrderedMap) reader.read();
		assertEquals(Arrays.asList("productName", "lotName", "quantity"), item.asList());
		assertEquals(Arrays.asList(null, "L2", (Object) 7), new ArrayList(item.values()));
		reader.close();

		// SELECT * gives the table's column order; each column becomes an upper-case element
		// prefixed by the append space and ended by SystemPropHelper.CR, with a null written out
		// as the text null.
		reader.setXmlStringMapper();
		reader.setAppendSpace("  ");
		reader.open();
		String cr = SystemPropHelper.CR;
		assertEquals("  <LOTNAME>L2</LOTNAME>" + cr + "  <PRODUCTNAME>null</PRODUCTNAME>" + cr + "  <QUANTITY>7</QUANTITY>" + cr, reader.read());
		assertNull(reader.read());
		reader.close();

		// The lookup uses lower-case "quantity" although H2 reports QUANTITY, so the column map is
		// expected to ignore case.
		reader.setColumnMapRowMapper();
		reader.open();
		assertEquals(7, ((Map) reader.read()).get("quantity"));
		reader.close();
	}

	/**
	 * Only the attribute name is set, which is all the list mapper needs to pick a column.
	 */
	private static ObjectAttributeDef def(String name) {
		ObjectAttributeDef def = new ObjectAttributeDef();
		def.setAttributeName(name);
		return def;
	}
}
