/*
 * A class-level setup commits 31 TestRecord rows, ids 1 to 31, named "record 1" to "record 31".
 * The tests read those rows for counts, names and proxies. The save helper commits one entity per
 * transaction on the factory's current session. assertRefused expects a RuntimeException whose
 * cause carries the given message, matching singleLine, which wraps the checked DataSetException.
 * The tests cover key-less lookups and their cache, model metadata and mapped names, text dumped
 * to redirected standard streams, and default filling with lazy proxies. The last two roll back
 * their transaction in a finally block.
 */
package pt.bratevex.dif.model.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.hibernate.stat.Statistics;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.sql.SQLDataSet;
import pt.bratevex.dif.model.sql.SQLDialect;
import pt.bratevex.dif.utils.cache.IBusinessCache;

/**
 * Tables without a key, model metadata, session diagnostics, default values
 * and lazy proxies, on 31 records made here.
 */
public class HibernateUtilHelpersTest {

	private static SessionFactory factory;

	@BeforeClass
	public static void open() throws Exception {
		factory = TestModel.open();

		Session session = factory.getCurrentSession();
		session.beginTransaction();
		for (int id = 1; id <= 31; id++) {
			session.save(new TestRecord(id, "record " + id));
		}
		session.getTransaction().commit();
	}

	@AfterClass
	public static void close() {
		TestModel.close();
	}

	private static void save(Object entity) {
		// Begin, save and commit all go to the current session, so each entity is committed on its
		// own before the helper returns.
		factory.getCurrentSession().beginTransaction();
		factory.getCurrentSession().save(entity);
		factory.getCurrentSession().getTransaction().commit();
	}

	private static void assertRefused(String message, Runnable call) {
		try {
			call.run();
			fail("refused: " + message);
		} catch (RuntimeException e) {
			// The cause is compared, not the exception itself, because singleLine rethrows the
			// DataSetException wrapped in a RuntimeException.
			assertEquals(message, e.getCause().getMessage());
		}
	}

	private static TestLine singleLine() {
		try {
			// Besides the entity class, the lookup is given the id class and a list of property
			// names. The instance it returns is what the cache checks below compare by identity.
			return HibernateUtil.getSingleRecordNoPKInstance(factory.getCurrentSession(), TestLine.class, TestLineId.class,
					Arrays.asList("orderNo", "lineNo", "null"));
		} catch (DataSetException e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void aTableWithoutAKeyGivesItsRecordsAndMustHoldOneToBeCached() throws Exception {
		// Nothing has been saved to TestLine yet, so the lookup is refused with the empty-table
		// text.
		assertRefused("Table TestLine is empty. Must have a single record!", HibernateUtilHelpersTest::singleLine);

		save(new TestLine(7, 1, "first"));
		TestLine single = singleLine();
		// The returned line carries the key (7, 1), but its description comes back null even
		// though "first" was saved.
		assertEquals(new TestLineId(7, 1), single.getId());
		assertNull(single.getDescription());

		save(new TestLine(7, 2, "second"));
		// A second row now exists, yet the same instance comes back, so the first successful
		// lookup is served from the cache.
		assertSame(single, singleLine());
		List<TestLine> all = HibernateUtil.getAllRecordsNoPK(factory.getCurrentSession(), TestLine.class, TestLineId.class,
				Arrays.asList("orderNo", "lineNo"));
		assertEquals(2, all.size());
		// No order is assumed for the two rows, so the ids are compared with containsAll.
		assertTrue(Arrays.asList(all.get(0).getId(), all.get(1).getId()).containsAll(Arrays.asList(new TestLineId(7, 1), new TestLineId(7, 2))));
		try {
			// The overload without id class and names, on the same two rows, is refused with the
			// row count in its message.
			HibernateUtil.getSingleRecordNoPKInstance(factory.getCurrentSession(), TestLine.class);
			fail("two records");
		} catch (DataSetException e) {
			assertEquals("Table TestLine has 2. Must have a single record!", e.getMessage());
		}

		((IBusinessCache) DIFIoCRegistry.getRegistry().getImplementation(IBusinessCache.class,
				SingleRecordNoPKCacheEntry.class.getCanonicalName())).clearCache();
		// Once the single-record cache is cleared, the lookup reads the table again and finds 2
		// rows.
		assertRefused("Table TestLine has 2. Must have a single record!", HibernateUtilHelpersTest::singleLine);
	}

	@Test
	public void modelMetadataAndHibernateNames() throws Exception {
		// The table and field are registered in upper case and looked up in lower and mixed case,
		// and the test expects them to match. An unknown field or table gives null.
		DIFModel.addFieldAttributes("TEST_RECORD", "name", "Name", "Name of the record");
		assertEquals("Name", DIFModel.getFieldAttributes("test_record", "NAME").getTitle());
		assertNull(DIFModel.getFieldAttributes("test_record", "status"));
		assertNull(DIFModel.getFieldAttributes("test_other", "name"));
		DIFModel.addTableBusinessName("test_record", "Records");
		assertEquals("Records", DIFModel.getTableBusinessName("test_record"));
		assertNull(DIFModel.getTableBusinessName("test_other"));
		assertSame(TestRecord.DEFINITIONS, DIFModel.getBeanDefinitions(TestRecord.class));

		// A session of its own, closed in finally, so the data set does not depend on any
		// current-session transaction.
		Session session = factory.openSession();
		try {
			SQLDataSet names = new SQLDataSet(session, "select id, name from test_record", SQLDialect.PostgreSQL);
			// Parsing the column names from public.test_record ties the data set's attributes to
			// the field registered above, which is where the description at the next check comes
			// from.
			names.parseColumnNamesFrom("public.test_record");
			assertEquals(31, names.query().asList().size());
			assertEquals("Name of the record", names.getAttributesDefinition().get("name").getDescription());

			assertEquals("test_record", HibernateUtil.getTableRealName(session, TestRecord.class.getName()));
			// The property "parent" maps to the column "parent_id"; an unknown entity gives null
			// for both the table and the column name.
			assertEquals("parent_id", HibernateUtil.getColumnRealName(session, TestRecord.class.getName(), "parent"));
			assertNull(HibernateUtil.getTableRealName(session, "TestUnknown"));
			assertNull(HibernateUtil.getColumnRealName(session, "TestUnknown", "name"));
		} finally {
			session.close();
		}

		assertEquals(Long.valueOf(31), DIFModel.getTotalRecords(TestRecord.class));
		assertTrue(DIFModel.isLargeDataset(TestRecord.class));
		save(new TestRecord(32, "late"));
		// Record 32 is committed, yet the total stays 31, so the count is kept from its first
		// call.
		assertEquals(Long.valueOf(31), DIFModel.getTotalRecords(TestRecord.class));
	}

	@Test
	public void sessionDiagnostics() throws Exception {
		Statistics statistics = factory.getStatistics();
		// Clearing the statistics makes the counts in the dumped text start from this test's
		// single session.
		statistics.setStatisticsEnabled(true);
		statistics.clear();
		Session session = factory.getCurrentSession();
		session.beginTransaction();
		// The original streams are kept so they can be restored right after each capture, and
		// again in finally if an assertion fails in between.
		PrintStream stdout = System.out;
		PrintStream stderr = System.err;
		try {
			TestRecord second = (TestRecord) session.get(TestRecord.class, 2L);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			System.setOut(new PrintStream(out, true, "UTF-8"));
			HibernateUtil.dumpSessionCache(session, TestRecord.class, "get 2");
			System.setOut(stdout);
			// One cached entity gives the size, the command text, and a line of id, dash and the
			// entity's hashCode; %n is the platform line separator.
			assertEquals(String.format("Cache size: 1%nCommand used: get 2%n2 - %d%n", second.hashCode()), out.toString("UTF-8"));

			ByteArrayOutputStream err = new ByteArrayOutputStream();
			System.setErr(new PrintStream(err, true, "UTF-8"));
			HibernateUtil.dumpSessionFactoryStatistics(factory, TestModel.DATASOURCE);
			System.setErr(stderr);
			assertTrue(err.toString("UTF-8"), err.toString("UTF-8").contains("Session factory \"testmodel\" statistics\n  - Connect count: 1\n"
					+ "  - Session open count: 1\n  - Session close count: 0\n  - Sessions open: 1\n"));

			String sql = HibernateUtil.getSQLFromCriteria(session.createCriteria(TestRecord.class).add(Restrictions.eq("name", "record 2")));
			// The criterion on name is rendered with Hibernate's this_ alias and a ? placeholder
			// for "record 2".
			assertTrue(sql, sql.startsWith("select this_.id as ") && sql.endsWith(" from test_record this_ where this_.name=?"));

			assertNull(HibernateUtil.getChangedPropertyNames(second));
			second.setName("renamed");
			second.setStatus("closed");
			// The untouched entity gives null, while after two setters the names come back in the
			// order name, status; an entity not in the session gives null.
			assertEquals(Arrays.asList("name", "status"), HibernateUtil.getChangedPropertyNames(second));
			assertNull(HibernateUtil.getChangedPropertyNames(new TestRecord(2, "not in the session")));
		} finally {
			System.setOut(stdout);
			System.setErr(stderr);
			statistics.setStatisticsEnabled(false);
			// The rollback leaves record 2 with its original name and status for the other tests.
			session.getTransaction().rollback();
		}
	}

	@Test
	public void missingDefaultsAreFilledAndProxiesLoaded() throws Exception {
		Session session = factory.getCurrentSession();
		session.beginTransaction();
		try {
			TestRecord fresh = new TestRecord(40, null);
			// The same object is returned, filled in place: status becomes "new", the parent
			// becomes record 1, and the null name stays null.
			assertSame(fresh, HibernateUtil.applyMissingDefaults(fresh, session));
			assertEquals("new", fresh.getStatus());
			assertNull(fresh.getName());
			assertEquals("record 1", fresh.getParent().getName());

			TestRecord filled = new TestRecord(41, "filled");
			filled.setStatus("closed");
			filled.setParent(fresh);
			// Values that are already set are kept: status stays "closed" and the parent stays the
			// same object.
			HibernateUtil.applyMissingDefaults(filled, session);
			assertEquals("closed", filled.getStatus());
			assertSame(fresh, filled.getParent());

			// The proxy is not initialized until getOrLazyLoad loads it and yields record 3's
			// name; an entity that is not a proxy comes back as the same object.
			TestRecord proxy = HibernateUtil.getProxy(session, TestRecord.class, 3L);
			assertFalse(Hibernate.isInitialized(proxy));
			TestRecord loaded = HibernateUtil.getOrLazyLoad(proxy, TestRecord.class);
			assertTrue(Hibernate.isInitialized(loaded));
			assertEquals("record 3", loaded.getName());
			assertSame(filled, HibernateUtil.getOrLazyLoad(filled));
		} finally {
			session.getTransaction().rollback();
		}
	}
}
