/*
 * Runs the SQL dataset classes against live PostgreSQL and MariaDB tables. createPeople drops and
 * recreates a five-row person table, so each test starts from the same data. Tests build a
 * TableSQLDataSet or SQLDataSet over a connection and a dialect, then chain filters, sorting and
 * paging on query(). names turns the results into name lists for comparison. Each test drops its
 * tables in finally.
 */
package pt.bratevex.dif.model.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import pt.bratevex.dif.model.TestDatabases;
import pt.bratevex.dif.model.dataset.ConditionOperator;
import pt.bratevex.dif.model.dataset.DIFJobQueryResultProcessor;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.IListProcessor;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.dataset.SortMode;
import pt.bratevex.dif.utils.jobs.DIFJob;
import pt.bratevex.dif.utils.jobs.DIFJobsManager;
import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;

/**
 * Plain SQL datasets on the local PostgreSQL and MariaDB.
 */
public class SQLDataSetTest {

	/**
	 * The names in id order 1 to 5, expected from any full walk sorted by id.
	 */
	private static final List<String> ALL = Arrays.asList("Ana", "Bruno", "Carla", "Duarte", "Eva");

	private static void createPeople(Connection conn) throws SQLException {
		Statement statement = conn.createStatement();
		// Dropped first so a table left by a failed earlier run does not break the create.
		statement.execute("drop table if exists test_person");
		statement.execute("create table test_person (id integer primary key, name varchar(40), age integer, city_id integer)");
		// Row 4 has a null city_id, so no city filter or join ever matches it.
		statement.execute("insert into test_person values (1, 'Ana', 30, 1), (2, 'Bruno', 25, 2), (3, 'Carla', 41, 1), (4, 'Duarte', 19, null), (5, 'Eva', 52, 2)");
		statement.close();
	}

	private static void drop(Connection conn, String... tables) throws SQLException {
		Statement statement = conn.createStatement();
		for (String table : tables)
			statement.execute("drop table if exists " + table);
		statement.close();
	}

	private static List<String> names(List<GenericBeanAttributes> records) {
		List<String> names = new ArrayList<String>();
		for (GenericBeanAttributes record : records)
			names.add(record.getAttributeAsString("name"));
		return names;
	}

	@Test
	public void tableAndQueryDataSetsOnPostgreSQL() throws Exception {
		try (Connection conn = TestDatabases.connect("postgresql")) {
			createPeople(conn);
			try {
				conn.createStatement().execute("create table test_city (id integer primary key, city_name varchar(40))");
				conn.createStatement().execute("insert into test_city values (1, 'Lisboa')");
				SQLDialect dialect = SQLDialect.getDialect(conn);
				assertEquals(SQLDialect.PostgreSQL, dialect);

				TableSQLDataSet people = new TableSQLDataSet(conn, "test_person", dialect);
				assertEquals(5, people.size());
				// Combined with the OR set below: age over 20 keeps ids 1, 2, 3 and 5, and city 1
				// or a name like EV leaves 1, 3 and 5. Sorted by age descending that is 52, 41,
				// 30, and filterResults(0, 1) keeps the first two.
				Query<GenericBeanAttributes> query = people.query().graterThan("age", "20");
				query.filterSet(ConditionOperator.OR).equals("city_id", "1").like("name", "EV");
				query.sortBy("age", SortMode.DESCENDING).filterResults(0, 1);
				assertEquals(Arrays.asList("Eva", "Carla"), names(query.asList()));
				// count ignores the paging and gives all three matches.
				assertEquals(3, query.count());
				// get takes the primary key as a string.
				assertEquals("Carla", people.get("3").getAttribute("name"));
				// A NOT IN of more than 1000 values, written in blocks
				StringBuilder ids = new StringBuilder("3");
				// Ids 3 to 1003 make 1001 values, so only ids 1 and 2 are left.
				for (int id = 4; id <= 1003; id++)
					ids.append(",").append(id);
				assertEquals(Arrays.asList("Ana", "Bruno"), names(people.query().notIn("id", ids.toString()).sortBy("id").asList()));

				SQLDataSet adults = new SQLDataSet(conn, "select p.* from test_person p where p.age > 20", dialect);
				CaseInsensitiveHashMap<AttributeDefinition> city = new CaseInsensitiveHashMap<AttributeDefinition>();
				city.put("city_name", new AttributeDefinition("city_name", String.class, "city_name"));
				// The join adds test_city as c; the attribute definition lets city_name be
				// filtered through that alias, and city 1 with age over 20 gives ids 1 and 3.
				QuerySQLDataSet joined = ((QuerySQLDataSet) adults.query()).addJoin("test_city", "c", "c.id = p.city_id");
				joined.addAdditionalAttributesDefinition(city, true, "c");
				joined.equals("city_name", "Lisboa").sortBy("name");
				assertEquals(Arrays.asList("Ana", "Carla"), names(joined.asList()));

				try {
					// A dataset built from free SQL refuses DML with DML_NOT_ALLOWED.
					adults.insert(new GenericBeanAttributes());
					fail("insert on a SQL dataset");
				} catch (DataSetException e) {
					assertEquals(SQLDataSet.DML_NOT_ALLOWED, e.getMessage());
				}
			} finally {
				drop(conn, "test_person", "test_city");
			}
		}
	}

	/**
	 * Each dialect's paging, walked page by page on its own server, gives every record once and in
	 * order; on MariaDB the dialect detected is MySQL's.
	 */
	@Test
	public void pagingGivesEveryRecordOnceOnPostgreSQLAndMariaDB() throws Exception {
		for (String database : new String[] {"postgresql", "mysql"}) {
			try (Connection conn = TestDatabases.connect(database)) {
				createPeople(conn);
				try {
					SQLDialect dialect = SQLDialect.getDialect(conn);
					assertEquals(database.equals("mysql") ? SQLDialect.MySQL : SQLDialect.PostgreSQL, dialect);
					SQLDataSet people = new SQLDataSet(conn, "select * from test_person", dialect);
					List<String> pages = new ArrayList<String>();
					// first 0, 2 and 4 with last first + 1 ask for records 0-1, 2-3 and 4-5, and
					// only five records exist.
					for (int first = 0; first < 6; first += 2)
						pages.addAll(names(people.query().isNotNull("name").sortBy("id").filterResults(first, first + 1).asList()));
					// The database name is the assert message, so a failure shows which server
					// broke.
					assertEquals(database, ALL, pages);
				} finally {
					drop(conn, "test_person");
				}
			}
		}
	}

	@Test
	public void aSelectedAliasWithCommasIsQuotedAsTheDialectQuotesIt() throws Exception {
		try (Connection conn = TestDatabases.connect("mysql")) {
			createPeople(conn);
			try {
				SQLDataSet people = new SQLDataSet(conn, "select id, name as `name,city` from test_person", SQLDialect.MySQL);
				// Registers the alias so that addField treats name,city as one field, not two.
				people.addColumnAliasesWithCommas("name,city");
				Query<GenericBeanAttributes> query = people.query().addField("name,city").equals("id", "1");
				query.setReturnOnlySelectedFields(true);
				assertEquals("Ana", query.singleValue().getAttribute("name,city"));
			} finally {
				drop(conn, "test_person");
			}
		}
	}

	@Test
	public void processListWithAFetchSizeAndInARunningJob() throws Exception {
		try (Connection conn = TestDatabases.connect("postgresql")) {
			createPeople(conn);
			// PostgreSQL fetches by pages only inside a transaction
			conn.setAutoCommit(false);
			try {
				final SQLDataSet people = new SQLDataSet(conn, "select * from test_person", SQLDialect.PostgreSQL);
				final List<String> processed = new ArrayList<String>();
				// With a fetch page size of 2, records must arrive one at a time through
				// processRecord, never all at once.
				people.query().sortBy("id").processList(new IListProcessor<GenericBeanAttributes>() {
					public Integer getFetchPageSize() {
						return 2;
					}

					public boolean needsToConvertBeansToObjectArray() {
						return false;
					}

					public void processAllRecords(List<?> instances) {
						fail("records come one by one");
					}

					public void processRecord(Object record) {
						processed.add(((GenericBeanAttributes) record).getAttributeAsString("name"));
					}
				});
				assertEquals(ALL, processed);

				final List<String> fromJob = new ArrayList<String>();
				final Exception[] failure = new Exception[1];
				final CountDownLatch done = new CountDownLatch(1);
				// The job runs on another thread; the latch and failure carry its end and any
				// exception back to this one.
				DIFJobsManager.addJob(new DIFJob() {
					@Override
					protected void execute() throws Exception {
						try {
							// Age over 20 keeps ids 1, 2, 3 and 5; id 2 throws and is skipped,
							// leaving three names.
							people.query().graterThan("age", "20").sortBy("id").processList(new DIFJobQueryResultProcessor<GenericBeanAttributes>(this) {
								@Override
								protected void processBusinessRecord(GenericBeanAttributes record) throws Exception {
									// a failing record is logged and skipped
									if (record.getAttributeAsString("name").equals("Bruno"))
										throw new Exception("bad record");
									fromJob.add(record.getAttributeAsString("name"));
								}
							});
						} catch (Exception e) {
							failure[0] = e;
						} finally {
							// Counted down in finally so await does not sit out its full timeout
							// when processing throws.
							done.countDown();
						}
					}
				});
				assertTrue(done.await(20, TimeUnit.SECONDS));
				assertNull(failure[0]);
				assertEquals(Arrays.asList("Ana", "Carla", "Eva"), fromJob);
			} finally {
				// Autocommit back on so the drop is committed at once.
				conn.setAutoCommit(true);
				drop(conn, "test_person");
			}
		}
	}
}
