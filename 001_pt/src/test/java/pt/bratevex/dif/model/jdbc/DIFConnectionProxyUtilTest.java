/*
 * Checks that, with the slow-request property set, a connection taken from a PostgreSQL pool
 * appears in the open-connections dataset. Its row must carry its database ID, its provider and
 * the stack trace of the opening call. The error dump must write the active connections only once
 * the dump property is also set. listed scans that dataset, and dump captures standard error
 * around one dump call. After the thread's cleanup the connection must be gone from the list.
 */
package pt.bratevex.dif.model.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;

import org.junit.Test;

import pt.bratevex.dif.model.sql.GenericBeanAttributes;

/**
 * The connections opened while slow-request logging is on are listed, and dumped to the log
 * on error when that setting is on.
 */
public class DIFConnectionProxyUtilTest {

	/**
	 * Matches by reference (==, not equals) and returns null when no row holds this connection;
	 * the dataset is queried afresh on each call, so the result shows the list at that moment.
	 */
	private static GenericBeanAttributes listed(Connection conn) throws Exception {
		for (GenericBeanAttributes row : DIFConnectionProxyUtil.getListOpenConnections().query().asList())
			if (row.getAttribute(DIFConnectionProxyUtil.Fields.CONNECTION) == conn)
				return row;
		return null;
	}

	/**
	 * What the dump writes to the log (the simple logger's standard error).
	 */
	private static String dump() {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush sends each print straight into the buffer, so everything the dump writes is in
		// out when it returns.
		System.setErr(new PrintStream(out, true));
		try {
			DIFConnectionProxyUtil.dumpActiveConnectionsOnGetConnectionError();
		} finally {
			// Restored in finally, so a throwing dump still leaves later output going to the real
			// standard error.
			System.setErr(err);
		}
		return out.toString();
	}

	@Test
	public void openConnectionsListedAndDumped() throws Exception {
		// Set before the connection is taken, because the test expects registration only while
		// this is on.
		System.setProperty("dif.logSlowDatabaseRequests", "true");
		try {
			Connection conn = DatabaseSessionFactoryTest.postgreSQLFactory("test_open_connections").getConnection();
			conn.setAutoCommit(false);

			GenericBeanAttributes row = listed(conn);
			assertNotNull(row);
			assertEquals(DatabaseSessionFactoryTest.postgreSQLFactoryID("test_open_connections"), row.getAttribute(DIFConnectionProxyUtil.Fields.DATABASE_ID));
			assertEquals("dataSessionFactory", row.getAttribute(DIFConnectionProxyUtil.Fields.PROVIDER));
			// The recorded stack trace must name this test method, which shows it is taken where
			// the connection was opened.
			assertTrue(row.getAttributeAsString(DIFConnectionProxyUtil.Fields.STACK_TRACE).contains("openConnectionsListedAndDumped"));

			// With only the slow-request property set, the dump writes nothing holding the marker.
			assertFalse(dump().contains("ACTIVE"));
			System.setProperty("dif.activateOpenedConnectionsDumpOnError", "true");
			String log = dump();
			assertTrue(log.contains("ACTIVE SESSION FACTORY CONNECTIONS [BEGIN]"));
			assertTrue(log.contains("to DatabaseID [" + DatabaseSessionFactoryTest.postgreSQLFactoryID("test_open_connections") + "]"));

			DatabaseSessionFactory.cleanUpConnectionsForCurrentThread(null, true, true, false);
			// The thread's cleanup must also take the connection off the list.
			assertNull(listed(conn));
		} finally {
			// Cleared in finally so other tests in the same JVM never run with these settings.
			System.clearProperty("dif.logSlowDatabaseRequests");
			System.clearProperty("dif.activateOpenedConnectionsDumpOnError");
		}
	}
}
