/*
 * Runs GreenFrameTransactionManagerImpl over Spring's DataSourceTransactionManager on an in-memory
 * H2 table, with CommonServiceDAO inserting Lot rows inside whatever transaction is bound. Each
 * test opens stacked levels with beginTransaction and ends them innermost first with commit or
 * rollback. Row counts are read through a fresh JdbcTemplate only after every level has ended.
 * @After asserts that no connection is still bound to the data source, so every test must end
 * every level it opens, failure paths included.
 */
package kr.co.dormerex.greenframe.transaction.impl;

import static kr.co.dormerex.greenframe.transaction.PropagationBehavior.PROPAGATION_NESTED;
import static kr.co.dormerex.greenframe.transaction.PropagationBehavior.PROPAGATION_REQUIRED;
import static kr.co.dormerex.greenframe.transaction.PropagationBehavior.PROPAGATION_REQUIRES_NEW;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.sql.Connection;

import kr.co.dormerex.greenframe.orm.OrmStandardEngineTest.Lot;
import kr.co.dormerex.greenframe.orm.service.CommonServiceDAO;
import kr.co.dormerex.greenframe.transaction.IsolationLevel;
import kr.co.dormerex.greenframe.transaction.PropagationBehavior;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.ConnectionHolder;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.transaction.support.DefaultTransactionStatus;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/** GreenFrameTransactionManagerImpl over DataSourceTransactionManager, with a CommonServiceDAO writing inside it. */
public class GreenFrameTransactionManagerImplTest {

	private JdbcDataSource ds;
	private GreenFrameTransactionManagerImpl tm;
	private CommonServiceDAO dao;

	@Before
	public void setUp() throws Exception {
		ds = new JdbcDataSource();
		ds.setURL("jdbc:h2:mem:txManager;DB_CLOSE_DELAY=-1");
		// DB_CLOSE_DELAY=-1 keeps the database and earlier tests' rows alive, so the table is
		// dropped and recreated before each test.
		new JdbcTemplate(ds).execute("DROP TABLE IF EXISTS Lot");
		new JdbcTemplate(ds).execute("CREATE TABLE Lot (factoryName VARCHAR(10), lotName VARCHAR(10), productName VARCHAR(10),"
				+ " quantity INT, PRIMARY KEY (factoryName, lotName))");
		DataSourceTransactionManager platform = new DataSourceTransactionManager();
		platform.setDataSource(ds);
		platform.afterPropertiesSet();
		tm = new GreenFrameTransactionManagerImpl();
		tm.setTransactionManager(platform);
		tm.setAutoManaged(true);
		dao = new CommonServiceDAO();
		dao.setDataSource(ds);
	}

	@After
	public void noTransactionLeft() {
		// A resource is bound to ds for as long as any transaction holds a connection for it.
		assertNull(TransactionSynchronizationManager.getResource(ds));
	}

	private void insert(String lotName) {
		dao.insert(new Lot(lotName, "P1", 1));
	}

	private int count(String lotName) {
		// Run after all levels have ended, so only committed rows are counted.
		return new JdbcTemplate(ds).queryForInt("SELECT COUNT(*) FROM Lot WHERE lotName = ?", new Object[] { lotName });
	}

	@Test
	public void commitKeepsRowsRollbackDropsThem() {
		tm.beginTransaction();
		insert("L1");
		tm.commitTransaction();
		tm.beginTransaction();
		insert("L2");
		tm.rollbackTransaction();
		assertEquals(1, count("L1"));
		assertEquals(0, count("L2"));
	}

	@Test
	public void nestedLevelsFollowTheirPropagation() {
		tm.beginTransaction();
		insert("L1");
		// REQUIRES_NEW suspends the outer level and runs on its own connection, so its commit
		// keeps L2 even though the outer rollback drops L1.
		tm.beginTransaction(PROPAGATION_REQUIRES_NEW);
		insert("L2");
		tm.commitTransaction();
		tm.rollbackTransaction();
		assertEquals(0, count("L1"));
		assertEquals(1, count("L2"));

		tm.beginTransaction();
		insert("L3");
		// NESTED works on the outer connection: its rollback drops only L4, while L5 joins the
		// outer transaction and commits with it.
		tm.beginTransaction(PROPAGATION_NESTED);
		insert("L4");
		tm.rollbackTransaction();
		tm.beginTransaction(PROPAGATION_NESTED);
		insert("L5");
		tm.commitTransaction();
		tm.commitTransaction();
		assertEquals(1, count("L3"));
		assertEquals(0, count("L4"));
		assertEquals(1, count("L5"));

		// an inner REQUIRED rollback marks the outermost level rollback-only: its commit rolls back
		tm.beginTransaction(PROPAGATION_REQUIRED);
		insert("L6");
		tm.beginTransaction(PROPAGATION_REQUIRED);
		// The inner REQUIRED level joins the outer one, so its rollback can only mark the whole
		// transaction for rollback.
		tm.rollbackTransaction();
		// The commit is expected to return normally, yet L6 is gone.
		tm.commitTransaction();
		assertEquals(0, count("L6"));
	}

	@Test
	public void allTransactionsEndEveryLevelAndEndingNothingDoesNothing() {
		// With no level open, each of these calls does nothing and throws nothing.
		tm.commitTransaction();
		tm.rollbackTransaction();
		tm.commitAllTransactions();
		tm.rollbackAllTransactions();

		tm.beginTransaction();
		insert("L1");
		tm.beginTransaction(PROPAGATION_REQUIRES_NEW);
		insert("L2");
		tm.beginTransaction(PROPAGATION_NESTED);
		insert("L3");
		// Ends all three levels, so the commitTransaction after it finds nothing left to end.
		tm.commitAllTransactions();
		tm.commitTransaction();
		assertEquals(3, count("L1") + count("L2") + count("L3"));

		tm.beginTransaction();
		insert("L4");
		tm.beginTransaction(PROPAGATION_REQUIRES_NEW);
		insert("L5");
		// Rolls back the REQUIRES_NEW level as well, even though it is a separate transaction.
		tm.rollbackAllTransactions();
		tm.rollbackTransaction();
		assertEquals(0, count("L4") + count("L5"));
	}

	@Test
	public void aFailedCommitReachesTheCallerAndLeavesTheOuterLevelsOpen() {
		// Every commit through this manager fails, so each commit below must surface the error.
		DataSourceTransactionManager failing = new DataSourceTransactionManager(ds) {
			protected void doCommit(DefaultTransactionStatus status) {
				throw new TransactionSystemException("commit failed");
			}
		};
		failing.setRollbackOnCommitFailure(true); // nothing of a failed commit stays
		tm.setTransactionManager(failing);
		tm.beginTransaction();
		insert("L1");
		try {
			// The Spring exception reaches the caller as it is, not wrapped.
			tm.commitTransaction();
			fail();
		} catch (TransactionSystemException expected) {
		}
		tm.beginTransaction();
		insert("L2");
		tm.beginTransaction(PROPAGATION_REQUIRES_NEW);
		try {
			// The inner REQUIRES_NEW commit fails and the outer level stays open; the
			// rollbackAllTransactions that follows must end it, or @After would find a connection
			// still bound.
			tm.commitAllTransactions();
			fail();
		} catch (TransactionSystemException expected) {
		}
		tm.rollbackAllTransactions();
		assertEquals(0, count("L1") + count("L2"));
	}

	@Test
	public void configuredNamesIsolationAndTimeoutReachTheConnection() throws Exception {
		// Each enum's value equals Spring's TransactionDefinition constant of the same name, so
		// the values can be passed straight to Spring.
		for (PropagationBehavior p : PropagationBehavior.values())
			assertEquals(p.name(), TransactionDefinition.class.getField(p.name()).getInt(null), p.value());
		for (IsolationLevel i : IsolationLevel.values())
			assertEquals(i.name(), TransactionDefinition.class.getField(i.name()).getInt(null), i.value());

		// Names given as strings become the defaults for a beginTransaction with no arguments, so
		// the outer level here is REQUIRES_NEW and serializable.
		tm.setPropagationBehavior("PROPAGATION_REQUIRES_NEW");
		tm.setIsolationLevel("ISOLATION_SERIALIZABLE");
		tm.setTransactionTimeout(7);
		tm.beginTransaction();
		Connection outer = DataSourceUtils.getConnection(ds);
		assertEquals(Connection.TRANSACTION_SERIALIZABLE, outer.getTransactionIsolation());
		// getTimeToLiveInSeconds reports the remaining time rounded up, which is still 7 right
		// after begin.
		assertEquals(7, ((ConnectionHolder) TransactionSynchronizationManager.getResource(ds)).getTimeToLiveInSeconds());
		// Under the REQUIRES_NEW default this level gets its own connection, which carries the
		// given isolation; hence the assertNotSame.
		tm.beginTransaction(IsolationLevel.ISOLATION_READ_COMMITTED, 3);
		Connection inner = DataSourceUtils.getConnection(ds);
		assertEquals(Connection.TRANSACTION_READ_COMMITTED, inner.getTransactionIsolation());
		assertNotSame(outer, inner);
		// Ends both levels so the @After check finds nothing bound.
		tm.rollbackAllTransactions();
	}
}
