/*
 * Parses sample log files stored beside the class with the LogParser singleton. It checks the
 * BpelLoggingEntity runs the parser builds and LoggingDataManager's sorts and filters over them.
 * The first test reads one file and uses reflection on the private threadPool to confirm the
 * parser's workers finish, then checks each run's order and fields. The second test merges two
 * files and runs every query on the merged result. The expected lists follow the exact content of
 * the samples, so editing either file changes these assertions.
 */
package kr.co.dormerex.greenframe.tool.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The sample logs (app1.log, app2.log beside this class) hold the lines greenframe's BPEL logging writes
 * (BpelExecutionEventAdaptor's banners and activity lines, OrmStandardEngine's SQL line) in a log4j layout
 * giving LogParser the header it reads:
 * %d{yyyy-MM-dd HH:mm:ss.SSS} Id=%X{Id} thread=[%t] [EQUIPMENTID=%X{EQUIPMENTID} LOTNAME=%X{LOTNAME}] %-5p [%c{1}] %m%n
 */
public class LogParserTest {

	private static String path(String name) throws Exception {
		// parserLogFile takes paths, so the classpath resource is turned into a file path; this
		// works only while the resources sit on a file system.
		return new File(LogParserTest.class.getResource(name).toURI()).getPath();
	}

	private static List<String> names(List<BpelLoggingEntity> runs) {
		List<String> names = new ArrayList<String>();
		for (BpelLoggingEntity run : runs)
			names.add(run.bpelName);
		return names;
	}

	/**
	 * One file: runs in completion order, a nested run and another thread kept apart, orphan and open runs dropped;
	 * the parser's threads end once the file is parsed.
	 */
	@Test
	public void parsesRunsOfOneFile() throws Exception {
		// Runs come back in completion order, so HoldLot@3 comes first although it started last.
		List<BpelLoggingEntity> runs = LogParser.getInstance().parserLogFile(path("app1.log")).getBpelList();
		Field pool = LogParser.class.getDeclaredField("threadPool");
		pool.setAccessible(true);
		// awaitTermination returns true only if the pool has been shut down and its tasks have
		// finished within 5 s, which requires the parser to end its threads after parsing.
		assertTrue(((ThreadPoolExecutor) pool.get(LogParser.getInstance())).awaitTermination(5, TimeUnit.SECONDS));

		assertEquals(Arrays.asList("HoldLot.bpel@3", "TrackIn.bpel@2", "LotMove.bpel@1"), names(runs));
		BpelLoggingEntity move = runs.get(2);
		assertTrue(move.success);
		// Elapsed time is kept as text; the SQL count is the number of SQL lines inside the run.
		assertEquals("600", move.elapseTime);
		assertEquals(1, move.sqlCnt);
		// The id matches the run's index in the completion-ordered list.
		assertEquals(2, move.getId());
		assertEquals("MES01", move.appName);
		// The thread comes from the header's thread=[...] field; equipment and lot come from the
		// bracketed EQUIPMENTID and LOTNAME fields.
		assertEquals("pool-1-thread-1", move.threadid);
		assertEquals("EQP01", move.equipment);
		assertEquals("LOT01", move.lotName);
		assertEquals("2024-03-05 10:00:00.100", move.startTime);
		// A service-call activity is listed as its name followed by the bracketed service method.
		assertEquals(Arrays.asList("moveLot", "ifHold [lotService.isHold]"), move.getActivityList().subList(0, 2));
		// Message lines are kept with their leading indentation.
		assertTrue(move.getLogMsgList().contains("  <header><messagename>LotMove</messagename></header>"));
		BpelLoggingEntity trackIn = runs.get(1);
		assertFalse(trackIn.success);
		assertEquals(2, trackIn.sqlCnt);
		assertEquals("checkEquipment", trackIn.getActivityList().get(0));
		assertEquals(1, runs.get(0).sqlCnt);
		assertEquals("hold", runs.get(0).getActivityList().get(0));
	}

	/** Two files merged and sorted by start time (stable within a second); the manager's sorts and filters. */
	@Test
	public void mergesFilesAndFilters() throws Exception {
		LoggingEntity all = LogParser.getInstance().parserLogFile(path("app1.log"), path("app2.log"));
		// Merged runs are ordered by start time, and runs that start within the same second keep
		// their parsed order.
		assertEquals(Arrays.asList("LotMove.bpel@7", "TrackOut.bpel@8", "HoldLot.bpel@3", "TrackIn.bpel@2",
				"LotMove.bpel@1", "TrackIn.bpel@9"), names(all.getBpelList()));
		// same thread, other app: each COMPLETED closes its own app's run
		BpelLoggingEntity out = all.getBpelList().get(1);
		// The run comes from the second file's app, so it must not be closed by the other app's
		// COMPLETED line on the same thread.
		assertEquals("MES03", out.appName);
		assertTrue(out.success);
		assertEquals("850", out.elapseTime);
		assertEquals("moveLot", all.getBpelList().get(0).getActivityList().get(0));

		LoggingDataManager m = new LoggingDataManager(all);
		assertEquals(Arrays.asList("HoldLot.bpel@3", "TrackIn.bpel@2", "TrackIn.bpel@9", "LotMove.bpel@1",
				"TrackOut.bpel@8", "LotMove.bpel@7"), names(m.sortByElapseTime()));
		// Ids count from zero: the sixth run of getBpels has id 5.
		assertEquals(5, m.getBpels().get(5).getId());
		assertEquals(Arrays.asList("TrackOut.bpel@8", "LotMove.bpel@7", "HoldLot.bpel@3", "TrackIn.bpel@2",
				"LotMove.bpel@1", "TrackIn.bpel@9"), names(m.sortByTime()));
		List<BpelLoggingEntity> bySql = m.sortBySqlCnt();
		// A run with no SQL lines counts 0 rather than being left out.
		assertEquals(0, bySql.get(1).sqlCnt);
		assertEquals("TrackIn.bpel@2", bySql.get(4).bpelName);

		assertEquals(Arrays.asList("LotMove.bpel@7", "TrackIn.bpel@2"), names(m.getBpelListOnlyFail()));
		assertEquals(Arrays.asList("TrackIn.bpel@2", "TrackIn.bpel@9"), names(m.getBpelListByBpelName("TrackIn.bpel")));
		// Names match only in full, so "TrackIn" without ".bpel" finds nothing.
		assertTrue(m.getBpelListByBpelName("TrackIn").isEmpty());
		// A partial timestamp is accepted as the from and to bound.
		assertEquals(4, m.getBpelListByFromTime("2024-03-05 10").size());
		assertEquals(5, m.getBpelListByToTime("2024-03-05 10:00").size());
		assertEquals(Arrays.asList("TrackIn.bpel@9"),
				names(m.getBpelListByFromToTime("2024-03-05 10:00:01", "2024-03-05 12:30")));
		// An unparseable bound returns the very same list object, not a filtered copy.
		assertSame(m.getBpels(), m.getBpelListByFromTime("today"));
		// App names match regardless of case.
		assertEquals(Arrays.asList("LotMove.bpel@7", "TrackIn.bpel@9"), names(m.getBpelListByAppName("mes02")));
		assertEquals(Arrays.asList("TrackIn.bpel@2"), names(m.getBpelListByCondition("trackin.bpel@2", "eqp02", "lot02")));
		// Run name, equipment and lot all match regardless of case. In the two-argument form, a
		// null or empty lot is left out of the match.
		assertEquals(Arrays.asList("LotMove.bpel@7", "HoldLot.bpel@3", "LotMove.bpel@1"), names(m.getBpelListByCondition("EQP01", null)));
		assertEquals(Arrays.asList("TrackIn.bpel@2", "TrackIn.bpel@9"), names(m.getBpelListByCondition("", "LOT02")));
		// With both criteria null or empty the result is empty, not every run.
		assertTrue(m.getBpelListByCondition(null, "").isEmpty());
	}
}
