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
		List<String> found = new ArrayList<String>();
		for (SQLExecutionLog log : logs)
			if (log.getSql().contains(marker))
				found.add(log.getSql().trim());
		return found;
	}

	@Test
	public void everyExecuteIsTimedAndLogged() throws Exception {
		System.setProperty("dif.logSlowDatabaseRequests", "true");
		System.setProperty("dif.logSlowRequestsFromDurationInMilisecs", "100");
		try {
			Connection conn = DatabaseSessionFactoryTest.postgreSQLFactory("t3_j17").getConnection();
			assertTrue(conn instanceof DIFDBConnectionProxy);
			conn.setAutoCommit(false);

			conn.createStatement().executeQuery("select pg_sleep(0.3) as t3_slow");
			conn.createStatement().executeQuery("select 1 as t3_fast");
			PreparedStatement statement = conn.prepareStatement("select pg_sleep(0.15), ? as t3_bound");
			statement.setInt(1, 7);
			statement.executeQuery();
			try {
				conn.createStatement().execute("select * from t3_missing");
				fail("a missing table");
			} catch (SQLException e) {
				List<String> errors = withMarker(DatabaseConnectionSQLLogger.getLastErrors(), "t3_missing");
				assertEquals(1, errors.size());
				SQLExecutionLog error = DatabaseConnectionSQLLogger.getLastErrors().get(DatabaseConnectionSQLLogger.getLastErrors().size() - 1);
				assertSame(e, error.getException());
				assertEquals(DatabaseSessionFactoryTest.postgreSQLFactoryID("t3_j17"), error.getDatabaseID());
			}
			DatabaseSessionFactory.cleanUpConnectionsForCurrentThread(null, false, true, false);

			List<String> slow = withMarker(DatabaseConnectionSQLLogger.getSlowSQL(), "pg_sleep");
			assertEquals(2, slow.size());
			assertTrue(slow.get(0), slow.get(0).matches("(?s)select\\s+pg_sleep\\(0.3\\) as t3_slow"));
			assertTrue(slow.get(1), slow.get(1).matches("(?s)select\\s+pg_sleep\\(0.15\\),\\s+7 as t3_bound"));
			assertEquals(1, withMarker(FlightRecorder.getReportedSQL(), "t3_fast").size());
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
		DatabaseConnectionSQLLogger.logSQL(now, "t3", "select 'a' as t3_order", 900);
		DatabaseConnectionSQLLogger.logSQL(now, "t3", "select 'b' as t3_order", 1500);
		DatabaseConnectionSQLLogger.logSQL(now, "t3", "select 'a' as t3_order", 1300);
		DatabaseConnectionSQLLogger.logSQL(now, "t3", "select 'c' as t3_order", 1100);
		DatabaseConnectionSQLLogger.logSQL(now, "t3", "select 'd' as t3_order", 499);

		List<String> slow = withMarker(DatabaseConnectionSQLLogger.getSlowSQL(), "t3_order");
		assertEquals(3, slow.size());
		assertTrue(slow.get(0).contains("'b'"));
		assertTrue(slow.get(1).contains("'a'"));
		assertTrue(slow.get(2).contains("'c'"));

		// a third run of 'a' lifts its average to 1600, above 'b', and it stays one entry
		DatabaseConnectionSQLLogger.logSQL(now, "t3", "select 'a' as t3_order", 2600);
		slow = withMarker(DatabaseConnectionSQLLogger.getSlowSQL(), "t3_order");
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
			String sql = "select ? as t3_run, ?, ?";
			PreparedStatement statement = new DIFDBPreparedStatementProxy(conn.prepareStatement(sql), "t3", sql);
			Timestamp time = Timestamp.valueOf("2024-01-02 10:20:30");
			statement.setInt(1, 1);
			statement.setTimestamp(2, time);
			statement.setTimestamp(3, time);
			statement.executeQuery();
			statement.clearParameters();
			statement.setInt(1, 2);
			statement.setObject(2, '$');
			statement.setObject(3, '\\');
			statement.executeQuery();
			List<String> runs = withMarker(FlightRecorder.getReportedSQL(), "t3_run");
			assertEquals("select 1 as t3_run, 2024-01-02 10:20:30.0, 2024-01-02 10:20:30.0", runs.get(0).replaceAll("\\s+", " "));
			assertEquals("select 2 as t3_run, $, \\", runs.get(1).replaceAll("\\s+", " "));

			Statement batch = new DIFDBStatementProxy(conn.createStatement(), "t3");
			batch.execute("create temp table t3_batch (n int)");
			batch.addBatch("insert into t3_batch values (1)");
			batch.executeBatch();
			batch.addBatch("insert into t3_batch values (2)");
			batch.executeBatch();
			List<String> batches = withMarker(FlightRecorder.getReportedSQL(), "t3_batch");
			assertEquals("insert into t3_batch values (2)", batches.get(batches.size() - 1).replaceAll("\\s+", " "));
		}
	}
}
