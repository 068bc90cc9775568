package pt.bratevex.dif.model.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import pt.bratevex.dif.flightrecorder.FlightRecorder;
import pt.bratevex.dif.model.TestDatabases;

/**
 * With slow-request logging on, every SQL execution is timed into the slow-SQL list, the last
 * errors and the flight recorder.
 */
public class DatabaseConnectionSQLLoggerTest {

	/**
	 * The SQL of the logged entries that hold the marker, in their order.
	 */
	private static List<String> withMarker(Iterable<SQLExecutionLog> logs, String marker) {
		// The slow-SQL list, the last errors and the flight recorder are shared by every test, so
		// each test picks out its own entries by a marker. Trimmed because the logged SQL may
		// carry surrounding whitespace.
		List<String> found = new ArrayList<String>();
		for (SQLExecutionLog log : logs)
			if (log.getSql().contains(marker))
				found.add(log.getSql().trim());
		return found;
	}

	@Test
	public void everyExecuteIsTimedAndLogged() throws Exception {
		System.setProperty("dif.logSlowDatabaseRequests", "true");
		// With a threshold of 100 ms, the 0.3 s and 0.15 s sleeps count as slow and "select 1"
		// does not.
		System.setProperty("dif.logSlowRequestsFromDurationInMilisecs", "100");
		try {
			Connection conn = DatabaseSessionFactoryTest.postgreSQLFactory("test_sql_log").getConnection();
			assertTrue(conn instanceof DIFDBConnectionProxy);
			conn.setAutoCommit(false);

			conn.createStatement().executeQuery("select pg_sleep(0.3) as test_slow");
			// Too fast for the slow list, yet the flight recorder still reports it: every
			// execution is recorded there.
			conn.createStatement().executeQuery("select 1 as test_fast");
			// The bound value 7 must appear written into the logged SQL in place of the
			// placeholder.
			PreparedStatement statement = conn.prepareStatement("select pg_sleep(0.15), ? as test_bound");
			statement.setInt(1, 7);
			statement.executeQuery();
			try {
				conn.createStatement().execute("select * from test_missing");
				fail("a missing table");
			} catch (SQLException e) {
				List<String> errors = withMarker(DatabaseConnectionSQLLogger.getLastErrors(), "test_missing");
				assertEquals(1, errors.size());
				// The failure just raised is the newest error, so it is the last entry.
				SQLExecutionLog error = DatabaseConnectionSQLLogger.getLastErrors().get(DatabaseConnectionSQLLogger.getLastErrors().size() - 1);
				assertSame(e, error.getException());
				assertEquals(DatabaseSessionFactoryTest.postgreSQLFactoryID("test_sql_log"), error.getDatabaseID());
			}
			DatabaseSessionFactory.cleanUpConnectionsForCurrentThread(null, false, true, false);

			List<String> slow = withMarker(DatabaseConnectionSQLLogger.getSlowSQL(), "pg_sleep");
			assertEquals(2, slow.size());
			// The logged SQL may break lines differently, hence (?s) and \s+.
			assertTrue(slow.get(0), slow.get(0).matches("(?s)select\\s+pg_sleep\\(0.3\\) as test_slow"));
			assertTrue(slow.get(1), slow.get(1).matches("(?s)select\\s+pg_sleep\\(0.15\\),\\s+7 as test_bound"));
			assertEquals(1, withMarker(FlightRecorder.getReportedSQL(), "test_fast").size());
		} finally {
			System.clearProperty("dif.logSlowDatabaseRequests");
			System.clearProperty("dif.logSlowRequestsFromDurationInMilisecs");
		}
	}

	/**
	 * Slowest first by average; a repeated statement is merged into one entry with its new average;
	 * statements with equal averages are all kept; faster than the threshold is not kept.
	 */
	@Test
	public void slowSQLOrderedBySlowestAverage() {
		Date now = new Date();
		// The threshold here is the default. 'a' averages (900 + 1300) / 2 = 1100, ties with 'c'
		// and both are kept; 'b' at 1500 is first.
		DatabaseConnectionSQLLogger.logSQL(now, "test", "select 'a' as test_order", 900);
		DatabaseConnectionSQLLogger.logSQL(now, "test", "select 'b' as test_order", 1500);
		DatabaseConnectionSQLLogger.logSQL(now, "test", "select 'a' as test_order", 1300);
		DatabaseConnectionSQLLogger.logSQL(now, "test", "select 'c' as test_order", 1100);
		DatabaseConnectionSQLLogger.logSQL(now, "test", "select 'd' as test_order", 499);

		List<String> slow = withMarker(DatabaseConnectionSQLLogger.getSlowSQL(), "test_order");
		// 'd' at 499 ms falls under the threshold and is not kept.
		assertEquals(3, slow.size());
		assertTrue(slow.get(0).contains("'b'"));
		assertTrue(slow.get(1).contains("'a'"));
		assertTrue(slow.get(2).contains("'c'"));

		// a third run of 'a' lifts its average to 1600, above 'b', and it stays one entry
		DatabaseConnectionSQLLogger.logSQL(now, "test", "select 'a' as test_order", 2600);
		// (900 + 1300 + 2600) / 3 = 1600 > 1500.
		slow = withMarker(DatabaseConnectionSQLLogger.getSlowSQL(), "test_order");
		assertEquals(3, slow.size());
		assertTrue(slow.get(0).contains("'a'"));
		assertTrue(slow.get(1).contains("'b'"));
	}

	/**
	 * The logged SQL holds the values of each run: timestamps in a row, values set again after
	 * clearParameters, a value holding a '$' or '\'; a batch run again holds only its new statements.
	 */
	@Test
	public void loggedSQLHoldsTheValuesOfEachRun() throws Exception {
		try (Connection conn = TestDatabases.connect("postgresql")) {
			String sql = "select ? as test_run, ?, ?";
			PreparedStatement statement = new DIFDBPreparedStatementProxy(conn.prepareStatement(sql), "test", sql);
			// One timestamp in two placeholders in a row checks that each placeholder is replaced,
			// not only the first.
			Timestamp time = Timestamp.valueOf("2024-01-02 10:20:30");
			statement.setInt(1, 1);
			statement.setTimestamp(2, time);
			statement.setTimestamp(3, time);
			statement.executeQuery();
			// After clearParameters, the second run must log only its new values.
			statement.clearParameters();
			statement.setInt(1, 2);
			// '$' and '\' are special in Java regex replacement strings; substituting them must
			// keep them literal.
			statement.setObject(2, '$');
			statement.setObject(3, '\\');
			statement.executeQuery();
			List<String> runs = withMarker(FlightRecorder.getReportedSQL(), "test_run");
			assertEquals("select 1 as test_run, 2024-01-02 10:20:30.0, 2024-01-02 10:20:30.0", runs.get(0).replaceAll("\\s+", " "));
			assertEquals("select 2 as test_run, $, \\", runs.get(1).replaceAll("\\s+", " "));

			Statement batch = new DIFDBStatementProxy(conn.createStatement(), "test");
			batch.execute("create temp table test_batch (n int)");
			batch.addBatch("insert into test_batch values (1)");
			batch.executeBatch();
			// The second run logs only statement 2, so the batch text is emptied after each
			// executeBatch.
			batch.addBatch("insert into test_batch values (2)");
			batch.executeBatch();
			List<String> batches = withMarker(FlightRecorder.getReportedSQL(), "test_batch");
			assertEquals("insert into test_batch values (2)", batches.get(batches.size() - 1).replaceAll("\\s+", " "));
		}
	}
}
