/*
 * Two JUnit tests run against the PostgreSQL test database. The first saves two owners of the same
 * age inside a transaction that it always rolls back, then compares a count over that one property
 * with and without setDistinct. The second builds two connection providers through the private
 * helper: one whose disconnect SQL fails and one whose connect SQL fails. Through the statistics
 * registered under each provider's id, it checks that the one connection each opened is also
 * counted as closed. The tracking property is set before either provider is configured, and it is
 * cleared in the finally block.
 */
package pt.bratevex.dif.model.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.hibernate.Session;
import org.junit.Test;

import pt.bratevex.dif.model.TestDatabases;
import pt.bratevex.dif.model.jdbc.ConnectionTimeStats;
import pt.bratevex.dif.model.jdbc.DataSourceConnectionsStats;

/**
 * A plain count of one property, and the connection provider's on-connect and on-disconnect SQL,
 * whose statements are closed and whose failure still gives the connection back.
 */
public class CountAndConnectionHooksTest {

	@Test
	public void aPlainCountOfOnePropertyKeepsTheDuplicates() throws Exception {
		Session session = TestModel.open().getCurrentSession();
		session.beginTransaction();
		try {
			session.save(new TestOwner(1, "Ana", 30));
			session.save(new TestOwner(2, "Rui", 30));
			// Both rows have age 30, so the plain count keeps the duplicate and gives 2.
			assertEquals(2L, session.createCriteria(TestOwner.class).setProjection(new CountMultipleColumnsProjection("age")).uniqueResult());
			// With setDistinct the two equal ages collapse to one value, so the count is 1.
			assertEquals(1L, session.createCriteria(TestOwner.class).setProjection(new CountMultipleColumnsProjection("age").setDistinct()).uniqueResult());
		} finally {
			// Rolling back keeps owners 1 and 2 out of the table for tests that insert the same
			// ids.
			session.getTransaction().rollback();
			TestModel.close();
		}
	}

	/**
	 * The id is the key under which the connection statistics are registered, and the two SQL
	 * texts become the provider's on-connect and on-disconnect hooks.
	 */
	private static DIFHibernateConnectionProvider provider(String id, String onConnectSQL, String onDisconnectSQL) {
		Properties settings = new Properties();
		settings.setProperty("hibernate.connection.url", TestDatabases.get("postgresql.url"));
		settings.setProperty("hibernate.connection.username", TestDatabases.get("postgresql.user"));
		settings.setProperty("hibernate.connection.password", TestDatabases.get("postgresql.password"));
		// Every prepared statement is prepared on the server, and dropped there when it is closed
		settings.setProperty("hibernate.connection.prepareThreshold", "1");
		settings.setProperty("hibernate.connection.preparedStatementCacheQueries", "0");
		settings.setProperty("dif2DataSourceIDForDatabaseFactory", id);
		settings.setProperty("difInterceptor.onOpenConnectionSQL", onConnectSQL);
		settings.setProperty("difInterceptor.onCloseConnectionSQL", onDisconnectSQL);
		DIFHibernateConnectionProvider provider = new DIFHibernateConnectionProvider();
		provider.configure(settings);
		return provider;
	}

	/**
	 * Each provider here opens exactly one connection, so one opened and one closed means the
	 * connection was counted as given back even though a hook threw.
	 */
	private static void assertAllClosed(String id) {
		ConnectionTimeStats totals = DataSourceConnectionsStats.getInstances().get(id).getStatsCollector().getTotals();
		assertEquals(1, totals.getOpenedConnections());
		assertEquals(1, totals.getClosedConnections());
	}

	@Test
	public void theHookStatementsAreClosedAndAFailingHookGivesTheConnectionBack() throws Exception {
		System.setProperty("dif.trackDatabaseRequests", "true");
		// On the hooked provider "select 1" runs on connect and succeeds, while the division by
		// zero in its disconnect SQL makes closing fail; the other provider fails on connect
		// instead.
		DIFHibernateConnectionProvider hooked = provider("test_hooks", "select 1", "select 1/0");
		DIFHibernateConnectionProvider failing = provider("test_failing", "select 1/0", " ");
		try {
			Connection connection = hooked.getConnection();
			// With every statement prepared on the server, a count of 0 for the connect hook's
			// text shows that the hook statement was closed after it ran.
			try (Statement statement = connection.createStatement(); ResultSet rows = statement.executeQuery("select count(*) from pg_prepared_statements where statement = 'select 1'")) {
				rows.next();
				assertEquals(0, rows.getInt(1));
			}
			try {
				// Closing must throw because of the failing disconnect SQL, and the catch block
				// then checks that the connection still counts as closed.
				hooked.closeConnection(connection);
				fail();
			} catch (SQLException e) {
				assertAllClosed("test_hooks");
			}
			try {
				// The connect hook fails, so no connection is returned, yet the one that was
				// opened must be counted as closed.
				failing.getConnection();
				fail();
			} catch (SQLException e) {
				assertAllClosed("test_failing");
			}
		} finally {
			System.clearProperty("dif.trackDatabaseRequests");
			hooked.close();
			failing.close();
		}
	}
}
