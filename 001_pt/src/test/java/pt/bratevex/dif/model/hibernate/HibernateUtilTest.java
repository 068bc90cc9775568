/*
 * A class-level setup opens the shared TestModel factory that most tests use. The first test
 * checks that the factory is cached per data source and configured from the stored section. The
 * second builds another factory under the "hooks" key with extra settings. It logs its open and
 * close hook SQL into a scratch table and compares that log with per-day connection counts. The
 * other tests run SQL and HQL through the helpers and through DIFSingleTransactionManager,
 * checking commit, rollback and session state. Owner ids 1, 10, 11 and 12 are each used by one
 * test.
 */
package pt.bratevex.dif.model.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.PostgreSQLDialect;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.SessionImplementor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pt.bratevex.dif.model.TestDatabases;
import pt.bratevex.dif.model.jdbc.ConnectionTimeStats;
import pt.bratevex.dif.model.jdbc.DIFDBConnectionProxy;
import pt.bratevex.dif.model.jdbc.DataSourceConnectionsStats;
import pt.bratevex.dif.model.jdbc.DataSourceType;
import pt.bratevex.dif.utils.logging.AuditContext;

/**
 * Session factories per data source, the connection provider's hooks and
 * statistics, and SQL, HQL and transactions inside a session.
 */
public class HibernateUtilTest {

	private static SessionFactory factory;

	@BeforeClass
	public static void open() throws Exception {
		factory = TestModel.open();
	}

	@AfterClass
	public static void close() {
		TestModel.close();
	}

	@Test
	public void theFactoryIsBuiltOnceFromTheMappingAndTheConfigurationSection() throws Exception {
		// Asking again for the same data source gives back the factory TestModel opened, not a new
		// one.
		assertSame(factory, HibernateUtil.getSessionFactory(TestModel.DATASOURCE));

		// The configuration map is keyed by the data source name followed by "/-".
		Configuration configuration = HibernateUtil.getFactoryConfigurations().get(TestModel.DATASOURCE + "/-");
		assertEquals(TestDatabases.get("postgresql.url"), configuration.getProperty("hibernate.connection.url"));
		assertEquals(TestDatabases.get("postgresql.user"), configuration.getProperty("hibernate.connection.username"));
		assertEquals("org.postgresql.Driver", configuration.getProperty("hibernate.connection.driver_class"));
		assertSame(PostgreSQLDialect.class, ((SessionFactoryImplementor) factory).getDialect().getClass());
		assertTrue(((SessionFactoryImplementor) factory).getConnectionProvider() instanceof DIFHibernateConnectionProvider);
		assertTrue(((SessionFactoryImplementor) factory).getInterceptor() instanceof DIFHibernateInterceptor);

		Session session = factory.getCurrentSession();
		session.beginTransaction();
		session.save(new TestOwner(1, "Ana", 30));
		session.getTransaction().commit();
		// The committed owner is read back over a separate connection.
		assertEquals(Arrays.asList("Ana"), TestModel.select("select name from test_owner where id = 1"));

		assertNull(HibernateUtil.getSessionFactory("test_unknown"));
	}

	/**
	 * The per-day statistics are summed into two totals: index 0 counts opened connections and
	 * index 1 counts closed ones.
	 */
	private static long[] openedAndClosed(DataSourceConnectionsStats stats) {
		long[] counts = new long[2];
		for (ConnectionTimeStats day : stats.getStatsCollector().getStatsByDay()) {
			counts[0] += day.getOpenedConnections();
			counts[1] += day.getClosedConnections();
		}
		return counts;
	}

	@Test
	public void theConnectionProviderRunsTheOpenAndCloseSQLForTheThreadUserAndCountsConnections() throws Exception {
		try (Connection connection = TestDatabases.connect("postgresql")) {
			// The scratch table receives the rows written by the hook SQL, and it is dropped in
			// finally.
			connection.createStatement().execute("create table test_connection_log (event varchar(40))");
		}
		Properties settings = TestModel.connectionSettings();
		settings.setProperty("hibernate.hbm2ddl.auto", "none");
		// The pool commits what the close SQL wrote when it takes the connection back
		settings.setProperty("hibernate.c3p0.autoCommitOnClose", "true");
		settings.setProperty("difInterceptor.onOpenConnectionSQL", "insert into test_connection_log values ('open {userid}')");
		settings.setProperty("difInterceptor.onCloseConnectionSQL", "insert into test_connection_log values ('close {userid}')");
		System.setProperty("dif.trackDatabaseRequests", "true");
		System.setProperty("dif.logSlowDatabaseRequests", "true");
		// A user name with an apostrophe shows that {userid} is put into the hook SQL so the
		// insert still runs. The rows read back hold the name unchanged, which is why the later
		// queries double the quote.
		AuditContext.setUserForCurrentThread("d'Artagnan");
		try {
			// The same data source under the "hooks" key gets its own factory, with statistics
			// registered under the upper-cased key.
			SessionFactory hooked = HibernateUtil.getSessionFactory(TestModel.DATASOURCE, "hooks", settings);
			DataSourceConnectionsStats stats = DataSourceConnectionsStats.getInstances().get(TestModel.DATASOURCE + ":HOOKS");
			// Counts are taken before and after the session, because only the difference comes
			// from this test.
			long[] before = openedAndClosed(stats);

			Session session = hooked.getCurrentSession();
			session.beginTransaction();
			assertTrue(((SessionImplementor) session).getJDBCContext().getConnectionManager().getConnection() instanceof DIFDBConnectionProxy);
			// Sorting descending puts "open …" before "close …", so the first row is an open event
			// even if close rows are already logged.
			assertEquals(Arrays.asList("open d'Artagnan"), session.createSQLQuery("select event from test_connection_log order by event desc").setMaxResults(1).list());
			session.getTransaction().commit();

			long[] after = openedAndClosed(stats);
			assertEquals(DataSourceType.HIBERNATE, stats.getType());
			// One more connection was opened, and every opened connection was also closed. The log
			// holds exactly one open row per opened connection and one close row per closed one.
			assertEquals(before[0] + 1, after[0]);
			assertEquals(after[0], after[1]);
			assertEquals(after[0], TestModel.select("select event from test_connection_log where event = 'open d''Artagnan'").size());
			assertEquals(after[1], TestModel.select("select event from test_connection_log where event = 'close d''Artagnan'").size());
		} finally {
			// The thread's user and the two properties are reset so later tests run without the
			// hooks' settings.
			AuditContext.setUserForCurrentThread(null);
			System.clearProperty("dif.trackDatabaseRequests");
			System.clearProperty("dif.logSlowDatabaseRequests");
			try (Connection connection = TestDatabases.connect("postgresql")) {
				connection.createStatement().execute("drop table test_connection_log");
			}
		}
	}

	@Test
	public void sqlAndHqlRunInsideTheSessionTransaction() throws Exception {
		Session session = factory.getCurrentSession();
		session.beginTransaction();
		HibernateUtil.executeSQL(session, "insert into test_owner (id, name, age) values (10, 'Rui', 40)");
		// The HQL update raises Rui's age from 40 to 41 and reports 1 row changed.
		assertEquals(1, new HQLQuery(session).addLine("update TestOwner set age = age + 1").addLine("where name = 'Rui'").execute());
		assertTrue(HibernateUtil.commitTransaction(session));

		session = factory.getCurrentSession();
		session.beginTransaction();
		HibernateUtil.executeSQL(session, "delete from test_owner where id = 10");
		// The delete is rolled back, so owner 10 is still there for the reads below.
		assertTrue(HibernateUtil.rollbackTransaction(session));
		// The test expects true even though no transaction was begun on this new current session.
		assertTrue(HibernateUtil.commitTransaction(factory.getCurrentSession()));

		// Without a transaction the query opens and commits its own
		assertEquals(Arrays.asList(41), new HQLQuery(factory.getCurrentSession()).addLine("select age from TestOwner").addLine("where id = 10").asList());
		// The delete returns 1 row, and the next check shows owner 10 is gone.
		assertEquals(1, new HQLQuery(factory.getCurrentSession()).addLine("delete from TestOwner where id = 10").execute());
		assertEquals(Arrays.asList(), TestModel.select("select id from test_owner where id = 10"));

		// A query that fails rolls back the transaction it opened
		Session other = factory.openSession();
		try {
			// "select from" without a selection is not valid HQL, so the query fails.
			new HQLQuery(other).addLine("select from TestOwner").asList();
			fail();
		} catch (HibernateException e) {
			assertFalse(other.getTransaction().isActive());
		}
		try {
			// The property "nothing" does not exist on TestOwner, so the delete fails and its
			// transaction must not stay active.
			new HQLQuery(other).addLine("delete from TestOwner where nothing = 1").execute();
			fail();
		} catch (HibernateException e) {
			assertFalse(other.getTransaction().isActive());
		} finally {
			other.close();
		}
	}

	@Test
	public void aSingleTransactionManagerCommitsOnlyTheTransactionItOpened() throws Exception {
		// No transaction was begun on this session, so the manager opens its own, and committing
		// it leaves the session closed.
		DIFSingleTransactionManager own = new DIFSingleTransactionManager(factory.getCurrentSession());
		own.getSession().save(new TestOwner(11, "Sara", 20));
		own.commit();
		assertFalse(own.getSession().isOpen());

		Session session = factory.getCurrentSession();
		session.beginTransaction();
		// Here the transaction was begun first, so the manager's commit leaves it active, and its
		// rollback then ends it and closes the session.
		DIFSingleTransactionManager joined = new DIFSingleTransactionManager(session);
		session.save(new TestOwner(12, "Tiago", 21));
		joined.commit();
		assertTrue(session.getTransaction().isActive());
		joined.rollback();
		assertFalse(session.isOpen());

		// Only Sara remains: Tiago's insert was undone by the rollback.
		assertEquals(Arrays.asList("Sara"), TestModel.select("select name from test_owner where id in (11, 12)"));
	}
}
