/*
 * Exercises dataset caching on the shared test database. Rows are inserted straight through JDBC,
 * so a query that misses them was answered from the cache, and each way of clearing must make them
 * show; counts in the first test build on each other up to 6. The hourly invalidation job is
 * looked for in the jobs scheduler's queue.
 */
package pt.bratevex.dif.model.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.util.Arrays;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.TestDatabases;
import pt.bratevex.dif.model.hibernate.TestRecord;
import pt.bratevex.dif.model.hibernate.TestModel;
import pt.bratevex.dif.model.sql.GenericBeanAttributes;
import pt.bratevex.dif.model.sql.SQLDataSet;
import pt.bratevex.dif.model.sql.SQLDialect;
import pt.bratevex.dif.utils.cache.IBusinessCache;
import pt.bratevex.dif.utils.jobs.DIFJobsManager;

/**
 * Whole-table dataset caches for an entity and for plain SQL, cleared by writes, by the
 * manager, by the hourly invalidation job and by the IoC business cache entries.
 */
public class DataSetCacheManagerTest {

	private static SessionFactory factory;

	@BeforeClass
	public static void open() throws Exception {
		factory = TestModel.open();

		Session session = factory.getCurrentSession();
		session.beginTransaction();
		session.save(new TestRecord(1, "alpha"));
		session.save(new TestRecord(2, "beta"));
		session.getTransaction().commit();
	}

	@AfterClass
	public static void close() {
		TestModel.close();
	}

	/**
	 * Goes through a plain JDBC connection rather than the dataset, so the cache manager never
	 * hears of the write.
	 */
	private static void writeBehindTheCache(String sql) throws Exception {
		try (Connection connection = TestDatabases.connect("postgresql")) {
			connection.createStatement().executeUpdate(sql);
		}
	}

	@Test
	public void aCachedEntityAnswersPlainQueriesFromItsListUntilAWriteOrAClear() throws Exception {
		DataSetCacheManager manager = DataSetCacheManager.getInstance();
		manager.cacheEntity(TestRecord.class);
		// The entity stays cached only for this test: unCacheEntity in finally runs even when an
		// assertion fails.
		try {
			HibernateDataSet<TestRecord> records = new HibernateDataSet<TestRecord>(TestRecord.class, factory, TestRecord.DEFINITIONS);

			// a paged first query fills the cache with every record; the page is then taken from it
			assertEquals(2, records.query().filterResults(0, 0).count());
			assertEquals(2, manager.getCacheData(TestRecord.class).size());
			assertEquals(Arrays.asList("beta"), HibernateDataSetTest.names(records.query().sortBy("name").filterResults(1, 1).asList(), "name"));
			manager.clearCache(TestRecord.class);

			assertEquals(Arrays.asList("beta"), HibernateDataSetTest.names(records.query().equals("name", "beta").asList(), "name"));
			// After the clear, an unpaged filtered query refills the cache with both records.
			assertEquals(2, manager.getCacheData(TestRecord.class).size());

			writeBehindTheCache("insert into test_record (id, name) values (3, 'gamma')");
			// gamma was written behind the cache, so the sorted list and the like count (only
			// alpha holds "ph") still show the cached two.
			assertEquals(Arrays.asList("alpha", "beta"), HibernateDataSetTest.names(records.query().sortBy("name").asList(), "name"));
			assertEquals(1, records.query().like("name", "ph").count());
			// a query with a join is not answered from the cache
			assertEquals(3, records.query().addJoin("parent", JoinType.LEFT_OUTER_JOIN).asList().size());

			records.insert(new TestRecord(4, "delta"));
			// An insert through the dataset drops the entity's cache, so the next query reads all
			// four rows from the database.
			assertNull(manager.getCacheData(TestRecord.class));
			assertEquals(4, records.query().asList().size());

			writeBehindTheCache("insert into test_record (id, name) values (5, 'epsilon')");
			// Clearing without a class also drops this entity's cache, so the count includes
			// epsilon: 5.
			manager.clearCache();
			assertEquals(5, records.query().count());

			writeBehindTheCache("insert into test_record (id, name) values (6, 'zeta')");
			// Running the job's body directly, without waiting for the schedule, also clears it: 6
			// rows.
			new InvalidateDatasetCacheJob().executeEachTime();
			assertEquals(6, records.query().asList().size());
		} finally {
			manager.unCacheEntity(TestRecord.class);
		}
		assertNull(manager.getCacheData(TestRecord.class));
		assertEquals(6, new HibernateDataSet<TestRecord>(TestRecord.class, factory, TestRecord.DEFINITIONS).query().count());
	}

	@Test
	public void sqlResultsAreCachedUntilTheRegistrysDataSetCacheEntryClearsThem() throws Exception {
		Session session = factory.openSession();
		try {
			// id <= 2 keeps the result to the two rows saved in open(), whatever rows the first
			// test inserts.
			SQLDataSet statuses = new SQLDataSet(session, "select id, status from test_record where id <= 2", SQLDialect.PostgreSQL, true);
			assertEquals(2, statuses.query().asList().size());

			writeBehindTheCache("update test_record set status = 'changed' where id = 1");
			GenericBeanAttributes first = statuses.query().equals("id", "1").singleValue();
			// status changed behind the cache, yet the query still shows the cached null.
			assertNull(first.getAttributeAsString("status"));

			// The entry is found by its interface with the entry class's canonical name as id;
			// clearing it lets the next query read "changed".
			IBusinessCache entry = (IBusinessCache) DIFIoCRegistry.getRegistry().getImplementation(IBusinessCache.class,
					DataSetCacheEntry.class.getCanonicalName());
			assertTrue(entry.clearCache());
			assertEquals("changed", statuses.query().equals("id", "1").singleValue().getAttributeAsString("status"));
		} finally {
			session.close();
		}
	}

	@Test
	public void theInvalidationJobIsScheduledHourly() throws Exception {
		DataSetCacheManager.getInstance();

		// The scheduler is a private static field of DIFJobsManager, so it is read by reflection.
		Field schedulerField = DIFJobsManager.class.getDeclaredField("scheduler");
		schedulerField.setAccessible(true);
		boolean scheduled = false;
		for (Runnable task : ((ScheduledThreadPoolExecutor) schedulerField.get(null)).getQueue()) {
			RunnableScheduledFuture<?> future = (RunnableScheduledFuture<?>) task;
			// A periodic task with over 3500 seconds left counts as hourly; the margin below 3600
			// allows for time passed since it was scheduled.
			scheduled |= future.isPeriodic() && future.getDelay(TimeUnit.SECONDS) > 3500;
		}
		assertTrue(scheduled);
	}
}
