/*
 * Drives CommonServiceDAO, through a subclass that fixes its types, on an in-memory H2 table.
 * Before each test the table is dropped and recreated, so each test starts with no rows. Column
 * names match the bean properties: the key object supplies factoryName and lotName, and the data
 * object the rest. The first test covers single, batch and conditional insert, select, update and
 * delete. The second covers error signals and the DEBUG statement log.
 */
package kr.co.dormerex.greenframe.orm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

import kr.co.dormerex.greenframe.exception.greenFrameDBErrorSignal;
import kr.co.dormerex.greenframe.orm.info.DataInfo;
import kr.co.dormerex.greenframe.orm.info.KeyInfo;
import kr.co.dormerex.greenframe.orm.service.CommonServiceDAO;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.Before;
import org.junit.Test;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;

/** CommonServiceDAO (OrmStandardEngine) on an H2 table, with a DATA/KEY pair as an application writes them. */
public class OrmStandardEngineTest {

	/**
	 * Its properties match the primary key columns factoryName and lotName.
	 */
	public static class LotKey implements KeyInfo {
		private String factoryName;
		private String lotName;
		public LotKey() {}
		public LotKey(String factoryName, String lotName) { this.factoryName = factoryName; this.lotName = lotName; }
		public String getFactoryName() { return factoryName; }
		public void setFactoryName(String factoryName) { this.factoryName = factoryName; }
		public String getLotName() { return lotName; }
		public void setLotName(String lotName) { this.lotName = lotName; }
	}

	/**
	 * The convenience constructor always puts the lot in factory F1, which every key lookup below
	 * relies on.
	 */
	public static class Lot implements DataInfo<LotKey> {
		private LotKey key;
		private String productName;
		private long quantity;
		public Lot() {}
		public Lot(String lotName, String productName, long quantity) {
			key = new LotKey("F1", lotName); this.productName = productName; this.quantity = quantity;
		}
		public LotKey getKey() { return key; }
		public void setKey(LotKey key) { this.key = key; }
		public String getProductName() { return productName; }
		public void setProductName(String productName) { this.productName = productName; }
		public long getQuantity() { return quantity; }
		public void setQuantity(long quantity) { this.quantity = quantity; }
	}

	/** The application's DAO bean: a CommonServiceDAO that fixes its KEY and DATA types. */
	public static class LotServiceDAO extends CommonServiceDAO<LotKey, Lot> {}

	private LotServiceDAO dao;

	@Before
	public void setUp() {
		JdbcDataSource ds = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, so the
		// table persists across statements.
		ds.setURL("jdbc:h2:mem:ormEngine;DB_CLOSE_DELAY=-1");
		new JdbcTemplate(ds).execute("DROP TABLE IF EXISTS Lot");
		new JdbcTemplate(ds).execute("CREATE TABLE Lot (factoryName VARCHAR(10), lotName VARCHAR(10), productName VARCHAR(10),"
				+ " quantity INT, PRIMARY KEY (factoryName, lotName))");
		dao = new LotServiceDAO();
		dao.setDataSource(ds);
	}

	@Test
	public void crudThroughCommonServiceDAO() {
		assertEquals(1, dao.insert(new Lot("L1", "P1", 10)));
		// The batch insert returns one count per element, in list order.
		assertArrayEquals(new int[] { 1, 1 }, dao.insert(Arrays.asList(new Lot("L2", "P1", 20), new Lot("L3", "P2", 30))));

		Lot l1 = dao.selectByKey(new LotKey("F1", "L1"));
		assertEquals("P1", l1.getProductName());
		assertEquals(10, l1.getQuantity());
		assertEquals("L1", l1.getKey().getLotName());
		// No row has factory F2, so selectByKey returns null rather than throwing.
		assertNull(dao.selectByKey(new LotKey("F2", "L1")));
		assertEquals(20, dao.selectByKeyForUpdate(new LotKey("F1", "L2")).getQuantity());

		// The condition is the text after WHERE, with ? placeholders bound from the array.
		// Quantities 20 (L2) and 30 (L3) exceed 15, so two rows come back, L2 first.
		List<Lot> big = dao.select("quantity > ? ORDER BY lotName", new Object[] { 15 }, Lot.class);
		assertEquals("L2", big.get(0).getKey().getLotName());
		assertEquals(2, big.size());

		l1.setQuantity(11);
		assertEquals(1, dao.update(l1));
		// The passed Lot supplies the new values. The clause matches L1 and L2, the two P1 rows,
		// hence a count of 2.
		assertEquals(2, dao.update(new Lot("x", "P9", 99), "WHERE productName = ?", new Object[] { "P1" }));
		assertEquals("P9", dao.selectByKey(new LotKey("F1", "L2")).getProductName());
		Lot l3 = new Lot("L3", "P3", 33);
		assertArrayEquals(new int[] { 1 }, dao.update(Arrays.asList(l3)));
		assertEquals(33, dao.selectByKey(new LotKey("F1", "L3")).getQuantity());

		assertEquals(1, dao.delete(new LotKey("F1", "L1")));
		assertArrayEquals(new int[] { 1 }, dao.delete(Arrays.asList(new LotKey("F1", "L2"))));
		// Only L3 is left; its product is P3 from the update above.
		assertEquals(1, dao.delete("productName = ?", new Object[] { "P3" }, Lot.class));
		// A null condition selects every row; none are left.
		assertEquals(0, dao.select(null, null, Lot.class).size());
	}

	@Test
	public void failuresAreDBErrorSignalsAndStatementsAreLoggedWithValues() {
		// Statements are logged under the concrete DAO class's logger, so this is the one to watch
		// at DEBUG.
		Logger logger = Logger.getLogger(LotServiceDAO.class);
		StringWriter out = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), out);
		logger.addAppender(appender);
		logger.setLevel(Level.DEBUG);
		try {
			dao.insert(new Lot("L1", "P1", 10));
			assertTrue(out.toString(), out.toString().contains(
					"SQL [*** [SQL.WORK.EXECUTE] INSERT INTO Lot (factoryName, lotName, productName, quantity) VALUES ('F1', 'L1', 'P1', 10)]"));
			// i=0 repeats L1. i=1 is a batch whose two rows share a key with each other. Both must
			// come out as greenFrameDBErrorSignal with code DBError, wrapping Spring's
			// DuplicateKeyException.
			for (int i = 0; i < 2; i++) {
				try {
					if (i == 0)
						dao.insert(new Lot("L1", "P1", 10));
					else
						dao.insert(Arrays.asList(new Lot("L2", "P1", 1), new Lot("L2", "P1", 1)));
					fail("duplicate key accepted");
				} catch (greenFrameDBErrorSignal e) {
					assertEquals("DBError", e.getErrorCode());
					assertTrue(e.getCause() instanceof DuplicateKeyException);
				}
			}
			// The batch statement is logged with the "SQL Batch" prefix even though the batch
			// failed.
			assertTrue(out.toString().contains("SQL Batch [*** [SQL.WORK.EXECUTE] INSERT INTO Lot"));
		} finally {
			// The logger is restored so DEBUG output and the appender do not carry into other
			// tests.
			logger.removeAppender(appender);
			logger.setLevel(null);
		}
	}
}
