/*
 * Exercises DatabaseSessionFactory against live PostgreSQL and MariaDB servers reached through
 * TestDatabases. postgreSQLFactory builds each pool, and its application name makes every test's
 * URL, and so its pool, distinct. postgreSQLFactoryID rebuilds the ID the factory is expected to
 * give that pool. Each test takes a connection on the current thread and usually turns autocommit
 * off. It then calls cleanUpConnectionsForCurrentThread and checks that the connection closed and
 * what was committed or reported. execute and rows use their own direct connections, so they see
 * only committed data.
 */
package pt.bratevex.dif.model.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import pt.bratevex.dif.controller.interfaces.IControllerCleanupTask;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.dem.objects.issues.IssueType;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.TestDatabases;
import pt.bratevex.dif.utils.logging.AuditContext;

/**
 * Pooled connections, one per thread, their end-of-request cleanup and their statistics.
 */
public class DatabaseSessionFactoryTest {

	/**
	 * The controller's context of a request, as the controller hands it in: it keeps the issues
	 * reported to it.
	 */
	static class RequestContext implements IDIFContext {

		/**
		 * One "id type description" string per report, which the tests match by prefix or regex;
		 * the exception itself is not kept.
		 */
		final List<String> issues = new ArrayList<String>();

		public String getStage() {
			return "testStage";
		}

		public IDIFSession getSession() {
			return null;
		}

		public void reportIssue(String issueID, IssueType type, String description, Exception exception) {
			issues.add(issueID + " " + type + " " + description);
		}

		/**
		 * The showStackTrace flag is dropped, so both overloads end up in the same list.
		 */
		public void reportIssue(String issueID, IssueType type, String description, Exception exception, boolean showStackTrace) {
			reportIssue(issueID, type, description, exception);
		}
	}

	/**
	 * A pool of its own on the local PostgreSQL, told apart by the application name.
	 */
	static DatabaseSessionFactory postgreSQLFactory(String name) throws Exception {
		Map<Object, Object> configs = new HashMap<Object, Object>();
		// A small pool of one connection, checked with select 1 on every checkout.
		configs.put("minPoolSize", 1);
		configs.put("initialPoolSize", 1);
		configs.put("testConnectionOnCheckout", true);
		configs.put("preferredTestQuery", "select 1");

		// The name goes into the URL's query string; a name holding '&', as in
		// onConnectSQLStatementClosedOnReuse, adds a further driver parameter.
		return DatabaseSessionFactory.getInstance(TestDatabases.get("postgresql.url") + "?ApplicationName=" + name, TestDatabases.get("postgresql.user"), TestDatabases.get("postgresql.password"), configs);
	}

	static String postgreSQLFactoryID(String name) {
		// The full URL with the application name, a hyphen, then the user; for example name x and
		// user u give url?ApplicationName=x-u.
		return TestDatabases.get("postgresql.url") + "?ApplicationName=" + name + "-" + TestDatabases.get("postgresql.user");
	}

	static void execute(String sql) throws SQLException {
		// The direct connection keeps its default autocommit, so the statement is committed before
		// try-with-resources closes it.
		try (Connection conn = TestDatabases.connect("postgresql")) {
			conn.createStatement().execute(sql);
		}
	}

	static List<String> rows(String sql) throws SQLException {
		List<String> rows = new ArrayList<String>();
		try (Connection conn = TestDatabases.connect("postgresql")) {
			// Reads column 1 of each row as a string, in whatever order the server returns them;
			// the helper adds no ORDER BY.
			ResultSet resultSet = conn.createStatement().executeQuery(sql);
			while (resultSet.next())
				rows.add(resultSet.getString(1));
		}
		return rows;
	}

	@Test
	public void onConnectAndOnDisconnectSQLAndCommitOnPostgreSQL() throws Exception {
		// Created over a direct connection so the connect and disconnect SQL have a committed
		// table to write into.
		execute("create table test_log (what varchar(60))");
		try {
			DatabaseSessionFactory factory = postgreSQLFactory("test_on_connect");
			// The expected rows show {userid} replaced by the user that AuditContext sets for the
			// thread.
			factory.setOnConnectSQL("insert into test_log values ('connect {userid}')");
			factory.setOnDisconnectSQL("insert into test_log values ('disconnect {userid}')");
			AuditContext.setUserForCurrentThread("ana");

			Connection conn = factory.getConnection();
			conn.setAutoCommit(false);
			conn.createStatement().execute("insert into test_log values ('work')");
			// Cleanup must commit the work and run the disconnect SQL before closing; the three
			// expected rows prove all of it was committed.
			DatabaseSessionFactory.cleanUpConnectionsForCurrentThread(null, true, true, false);

			assertTrue(conn.isClosed());
			List<String> expected = new ArrayList<String>();
			expected.add("connect ana");
			expected.add("work");
			expected.add("disconnect ana");
			assertEquals(expected, rows("select what from test_log"));

			// A read-only request leaves autocommit on: its connection goes back to the pool all the same
			Connection readOnly = factory.getConnection();
			// Autocommit is still on for this connection, yet cleanup must close it.
			DatabaseSessionFactory.cleanUpConnectionsForCurrentThread(null, true, true, false);
			assertTrue(readOnly.isClosed());
		} finally {
			// Resets the thread's user so later tests on this thread do not inherit it.
			AuditContext.setUserForCurrentThread(null);
			execute("drop table test_log");
		}
	}

	/**
	 * The default pool settings work on MariaDB; each thread keeps its own connection until its
	 * cleanup, and then gets a new one.
	 */
	@Test
	public void oneConnectionPerThreadReusedOnMariaDB() throws Exception {
		// The three-argument getInstance takes the factory's default pool settings.
		final DatabaseSessionFactory factory = DatabaseSessionFactory.getInstance(TestDatabases.get("mysql.url"), TestDatabases.get("mysql.user"), TestDatabases.get("mysql.password"));
		Connection conn = factory.getConnection();
		conn.setAutoCommit(false);
		// On one thread, getConnection keeps returning the same connection until that thread's
		// cleanup.
		assertSame(conn, factory.getConnection());

		// An array so the anonymous thread can hand its connections back; join makes those writes
		// visible here.
		final Connection[] other = new Connection[2];
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					other[0] = factory.getConnection();
					other[1] = factory.getConnection();
					other[0].setAutoCommit(false);
				} catch (SQLException e) {
					throw new RuntimeException(e);
				} finally {
					// The worker cleans up only its own thread, so the main thread's connection
					// must still be open afterwards.
					DatabaseSessionFactory.cleanUpConnectionsForCurrentThread(null, true, true, false);
				}
			}
		};
		thread.start();
		thread.join();
		assertSame(other[0], other[1]);
		assertNotSame(conn, other[0]);
		assertFalse(conn.isClosed());

		DatabaseSessionFactory.cleanUpConnectionsForCurrentThread(null, true, true, false);
		// After this thread's cleanup a fresh connection is handed out, not the closed one.
		Connection next = factory.getConnection();
		assertNotSame(conn, next);
		next.setAutoCommit(false);
		// Releases the last connection so the test leaves nothing checked out.
		DatabaseSessionFactory.cleanUpConnectionsForCurrentThread(null, true, true, false);
	}

	/**
	 * After a failed request the controller runs the registered cleanup task: pending work is rolled
	 * back and, in developer mode, reported to the request's context.
	 */
	@Test
	public void cleanUpTaskRollsBackAFailedRequest() throws Exception {
		execute("create table test_log (what varchar(60))");
		System.setProperty("dif.developerMode", "true");
		try {
			DatabaseSessionFactory factory = postgreSQLFactory("test_cleanup");
			Connection conn = factory.getConnection();
			conn.setAutoCommit(false);
			conn.createStatement().execute("insert into test_log values ('work')");

			RequestContext context = new RequestContext();
			int tasks = 0;
			// Finds the task through the IoC registry; tasks counts the matches, so the assert
			// proves exactly one DatabaseSessionFactoryCleanUpTask is registered.
			for (IControllerCleanupTask task : DIFIoCRegistry.getRegistry().getImplementations(IControllerCleanupTask.class)) {
				if (task instanceof DatabaseSessionFactoryCleanUpTask) {
					task.doTask(context, false);
					tasks++;
				}
			}

			assertEquals(1, tasks);
			assertTrue(conn.isClosed());
			// Empty through a separate connection, so the insert was rolled back, not committed.
			assertTrue(rows("select what from test_log").isEmpty());
			assertEquals(1, context.issues.size());
			// The issue text must name the rollback and end with the stage the context reports.
			assertTrue(context.issues.get(0), context.issues.get(0).matches("MissingCommit INFO .*Rolled back pending transaction.*testStage"));
		} finally {
			System.clearProperty("dif.developerMode");
			execute("drop table test_log");
		}
	}

	/**
	 * The connect SQL run on each reuse of the thread's connection closes its statement: the driver
	 * then reuses one server-side prepared statement instead of preparing a new one each time.
	 */
	@Test
	public void onConnectSQLStatementClosedOnReuse() throws Exception {
		// The text after '&' becomes a PostgreSQL JDBC driver parameter that makes the driver use
		// a server-side prepared statement from the first execution.
		DatabaseSessionFactory factory = postgreSQLFactory("test_stmt&prepareThreshold=1");
		factory.setOnConnectSQL("select 2");
		try {
			Connection conn = factory.getConnection();
			// Three reuses of the thread's connection, each running the connect SQL again.
			for (int i = 0; i < 3; i++)
				factory.getConnection();
			// pg_prepared_statements lists the session's prepared statements; a count of one means
			// a single one was reused instead of one per call.
			ResultSet resultSet = conn.createStatement().executeQuery("select count(*) from pg_prepared_statements where statement = 'select 2'");
			resultSet.next();
			assertEquals(1, resultSet.getInt(1));
		} finally {
			DatabaseSessionFactory.cleanUpConnectionsForCurrentThread(null, true, true, false);
		}
	}

	/**
	 * A commit that fails at the end of a request is reported to the request, and the connection
	 * still goes back to the pool.
	 */
	@Test
	public void failedCommitReportedAndConnectionClosed() throws Exception {
		execute("create table test_parent (id int primary key)");
		// The foreign key is checked only at commit, so the orphan insert succeeds and the commit
		// during cleanup fails.
		execute("create table test_child (parent int references test_parent deferrable initially deferred)");
		try {
			Connection conn = postgreSQLFactory("test_commit").getConnection();
			conn.setAutoCommit(false);
			conn.createStatement().execute("insert into test_child values (1)");
			RequestContext context = new RequestContext();
			// The context is passed in so the failed commit can be reported to it.
			DatabaseSessionFactory.cleanUpConnectionsForCurrentThread(context, true, true, false);

			assertTrue(conn.isClosed());
			assertEquals(1, context.issues.size());
			assertTrue(context.issues.get(0), context.issues.get(0).startsWith("MissingCommit ERROR"));
		} finally {
			execute("drop table test_child, test_parent");
		}
	}

	@Test
	public void connectionStatistics() throws Exception {
		// Must be set before connections are taken so that statistics are collected for them.
		System.setProperty("dif.trackDatabaseRequests", "true");
		try {
			DatabaseSessionFactory factory = postgreSQLFactory("test_statistics");
			// Two rounds of open, hold for at least 40 ms and clean up, giving 2 opened, 2 closed,
			// 0 pending and an average of 40 ms or more.
			for (int i = 0; i < 2; i++) {
				factory.getConnection().setAutoCommit(false);
				Thread.sleep(40);
				DatabaseSessionFactory.cleanUpConnectionsForCurrentThread(null, true, true, false);
			}

			String id = postgreSQLFactoryID("test_statistics");
			ConnectionTimeStats totals = DataSourceConnectionsStats.getInstance(id, DataSourceType.DIF).getStatsCollector().getTotals();
			// The test reads position 239 of this ID's per-minute collection as the current
			// minute.
			ConnectionTimeStats thisMinute = (ConnectionTimeStats) DataSourceConnectionsStats.getInstancesStatsByMinute().get(id).toArray()[239];
			for (ConnectionTimeStats stats : new ConnectionTimeStats[] {totals, thisMinute}) {
				assertEquals(2, stats.getOpenedConnections());
				assertEquals(2, stats.getClosedConnections());
				assertEquals(0, stats.getPendingConnections());
				assertTrue(stats.getAverageTime() >= 40);
			}
		} finally {
			System.clearProperty("dif.trackDatabaseRequests");
		}
	}
}
