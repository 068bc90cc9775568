/*
 * Runs query building against a live Hibernate session. Setup saves three owners, five items (one
 * with no owner) and three composite-id lines in one committed transaction, then builds one
 * dataset per entity. The tests read these fixed rows through filters, OR sets, joins, sorts,
 * paging, counts and id lookups. They also check unknown attributes and a transaction the caller
 * has already opened. Every count and order in the assertions depends on this seed data. The
 * static helper names, which the no-PK test reuses, turns a result list into one attribute's
 * string values.
 */
package pt.bratevex.dif.model.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hibernate.QueryException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.TypeMismatchException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pt.bratevex.dif.model.hibernate.TestItem;
import pt.bratevex.dif.model.hibernate.TestLine;
import pt.bratevex.dif.model.hibernate.TestModel;
import pt.bratevex.dif.model.hibernate.TestOwner;
import pt.bratevex.utils.common.IBeanAttributes;

/**
 * Queries on Hibernate-mapped entities through HibernateDataSet, on an entity with a
 * many-to-one relation and on one with a composite id.
 */
public class HibernateDataSetTest {

	/**
	 * Kept so the caller-transaction test can open the current session directly.
	 */
	private static SessionFactory factory;
	private static HibernateDataSet<TestItem> items;
	private static HibernateDataSet<TestLine> lines;

	@BeforeClass
	public static void open() throws Exception {
		factory = TestModel.open();

		Session session = factory.getCurrentSession();
		session.beginTransaction();
		TestOwner ana = new TestOwner(1, "Ana", 30);
		TestOwner bruno = new TestOwner(2, "Bruno", 25);
		TestOwner carla = new TestOwner(3, "Carla", null);
		// Owners are saved before the items that refer to them, in list order; the fifth item has
		// no owner, which the outer-join, distinct and null-owner cases rely on.
		for (Object entity : Arrays.asList(ana, bruno, carla, new TestItem(1, "apple", 5L, ana), new TestItem(2, "banana", 12L, ana),
				new TestItem(3, "cherry", 7L, bruno), new TestItem(4, "date", 20L, carla), new TestItem(5, "elderberry", 1L, null),
				new TestLine(7, 1, "first"), new TestLine(7, 2, "second"), new TestLine(8, 1, "other"))) {
			session.save(entity);
		}
		session.getTransaction().commit();

		items = new HibernateDataSet<TestItem>(TestItem.class, factory, TestItem.DEFINITIONS);
		lines = new HibernateDataSet<TestLine>(TestLine.class, factory, "orderNo,lineNo", TestLine.DEFINITIONS);
	}

	@AfterClass
	public static void close() {
		TestModel.close();
	}

	/**
	 * Keeps the order of the result list, which the assertions compare against; a dotted path such
	 * as owner.name reads through the relation.
	 */
	static List<String> names(List<? extends IBeanAttributes> beans, String attribute) {
		List<String> names = new ArrayList<String>();
		for (IBeanAttributes bean : beans) {
			names.add(bean.getAttributeAsString(attribute));
		}
		return names;
	}

	@Test
	public void queriesFilterJoinSortPageCountAndGet() throws DataSetException {
		assertEquals(Arrays.asList("banana"), names(items.query().equals("name", "banana").asList(), "name"));
		// like with no wildcard matches a substring and ignores case: among the five names only
		// banana contains "an".
		assertEquals(Arrays.asList("banana"), names(items.query().like("name", "AN").asList(), "name"));
		assertEquals(Arrays.asList("apple", "cherry"), names(items.query().in("id", "1,3").sortBy("id").asList(), "name"));
		// between includes both ends: quantities 5, 7 and 12 pass, and sorting by quantity puts
		// cherry (7) between apple (5) and banana (12).
		assertEquals(Arrays.asList("apple", "cherry", "banana"), names(items.query().between("quantity", "5", "12").sortBy("quantity").asList(), "name"));

		Query<TestItem> orQuery = items.query();
		// filterSet opens an OR group on the query, and the filters chained after it join that
		// group: apple matches by name, date by its quantity of 20.
		orQuery.filterSet(ConditionOperator.OR).equals("name", "apple").graterThan("quantity", "15");
		assertEquals(Arrays.asList("apple", "date"), names(orQuery.sortBy("id").asList(), "name"));

		// Adding owner.name as a field makes the owner reachable for both the filter and the read;
		// descending quantity puts banana (12) before apple (5).
		Query<TestItem> joinQuery = items.query().addField("owner.name").equals("owner.name", "Ana").sortBy("quantity", SortMode.DESCENDING);
		assertEquals(Arrays.asList("banana", "apple"), names(joinQuery.asList(), "name"));
		assertEquals(Arrays.asList("Ana", "Ana"), names(joinQuery.asList(), "owner.name"));
		// An inner join drops the item with no owner; the left outer join keeps it so isNull on
		// owner.name can find it.
		assertEquals(Arrays.asList("elderberry"), names(items.query().addJoin("owner", JoinType.LEFT_OUTER_JOIN).isNull("owner.name").asList(), "name"));
		assertEquals(Arrays.asList("Ana", "Bruno", "Carla"),
				names(items.query().addField("owner.name").setDistinct(true).sortBy("owner.name").asList(), "owner.name"));
		// Distinct owner names give three rows because the join drops the ownerless item.
		assertEquals(3, items.query().addField("owner.name").setDistinct(true).count());
		// Adding quantity splits the first owner's two items (5 and 12) into separate rows, so
		// four distinct pairs remain.
		assertEquals(4, items.query().addFields("owner.name,quantity").setDistinct(true).count());

		// filterResults takes zero-based first and last row indexes, both inclusive: (1, 2) on
		// apple, banana, cherry, date, elderberry gives banana and cherry.
		assertEquals(Arrays.asList("banana", "cherry"), names(items.query().sortBy("name").filterResults(1, 2).asList(), "name"));
		// The check includes the bound: cherry (7), banana (12) and date (20) are counted.
		assertEquals(3, items.query().graterOrEqualsThan("quantity", "7").count());
		assertEquals(5, items.size());
		assertEquals("date", items.query().equals("owner.name", "Carla").singleValue().getName());
		// singleValue gives null when nothing matches, not an exception.
		assertNull(items.query().equals("name", "fig").singleValue());

		assertEquals("cherry", items.get("3").getName());
		// get takes the composite id in the same order:line form as the constructor's attribute
		// list.
		assertEquals("second", lines.get("7:2").getDescription());
		assertEquals(Arrays.asList("first"), names(lines.query().equals("id", "7:1").asList(), "description"));
		// id.orderNo reaches one part of the composite id; order 7 has two lines.
		assertEquals(2, lines.query().equals("id.orderNo", "7").count());
	}

	@Test
	public void aSortOnAFieldWithAnUnderscoreTakesTheJoinAlias() {
		// The path before the last dot becomes the join alias, with dots turned into underscores,
		// while the underscore inside the field name is kept.
		assertEquals("owner_home.first_name", new Sort(SortMode.ASCENDING, "x").getAttributeWithAlias("owner.home.first_name"));
	}

	@Test
	public void processListStreamsTheRecordsWithAFetchSize() throws DataSetException {
		final List<String> names = new ArrayList<String>();
		AbstractBasicListProcessor<TestItem> processor = new AbstractBasicListProcessor<TestItem>() {

			@Override
			public void processBean(TestItem record) {
				// For the ownerless item the concatenation shows null as the owner name.
				names.add(record.getName() + "/" + record.getAttributeAsString("owner.name"));
			}
		};

		// lesserThan excludes its bound, so date (20) is left out and four items remain in id
		// order.
		items.query().lesserThan("quantity", "20").sortBy("id").processList(processor);

		assertEquals(4, processor.getRecordCount());
		assertEquals(Arrays.asList("apple/Ana", "banana/Ana", "cherry/Bruno", "elderberry/null"), names);
	}

	@Test
	public void compositeIdAndNumericFilters() throws DataSetException {
		// in on a composite id takes comma-separated order:line pairs.
		assertEquals(Arrays.asList("first", "other"), names(lines.query().in("id", "7:1,8:1").sortBy("description").asList(), "description"));
		assertEquals(Arrays.asList("second"), names(lines.query().notEquals("id", "7:1").equals("id.orderNo", "7").asList(), "description"));
		try {
			// A range on a composite id is refused as soon as the filter is added, before any
			// query runs.
			lines.query().between("id", "7:1", "7:2");
			fail();
		} catch (UnsupportedDataSetFeature e) {
			assertEquals(UnsupportedDataSetFeature.UNSUPPORTED_DATASET_FEATURE_MSG, e.getMessage());
		}
		// A like on a number matches its digits
		assertEquals(Arrays.asList("banana", "date"), names(items.query().like("quantity", "2").sortBy("id").asList(), "name"));
	}

	@Test
	public void unknownFieldsInFiltersAndSorts() throws DataSetException {
		// An unknown sort attribute is ignored
		assertEquals(5, items.query().sortBy("unknown").asList().size());
		// An unknown filter attribute is taken, and the query then fails and rolls back its transaction
		Query<TestItem> query = items.query().equals("unknown", "x");
		// The unknown attribute only shows up when the query runs, as a Hibernate QueryException
		// naming the property.
		try {
			query.asList();
			fail();
		} catch (QueryException e) {
			assertTrue(e.getMessage().contains("could not resolve property: unknown"));
		}
		// After the failure the dataset's own transaction is no longer active, so later calls are
		// not caught in a broken transaction.
		assertFalse(items.getSession().getTransaction().isActive());
		try {
			// items.get takes the id as a string elsewhere; an Integer is refused with
			// TypeMismatchException, and afterwards no transaction is left active.
			items.get(Integer.valueOf(1));
			fail();
		} catch (TypeMismatchException e) {
		}
		assertFalse(items.getSession().getTransaction().isActive());
		try {
			// A filter with a null attribute name is rejected when it is added.
			items.query().addFilter(new Filter(null, FilterType.EQUALS, "x"));
			fail();
		} catch (InvalidFieldName e) {
		}
	}

	@Test
	public void aTransactionOfTheCallerIsLeftOpen() throws DataSetException {
		Session session = factory.getCurrentSession();
		// The caller opens the transaction here, so the query must see the uncommitted fig and
		// leave the transaction active for the caller.
		session.beginTransaction();
		try {
			session.save(new TestItem(6, "fig", 3L, null));
			assertEquals("fig", items.query().equals("name", "fig").singleValue().getName());
			assertTrue(session.getTransaction().isActive());
		} finally {
			// The rollback removes fig, which the lookup after the block checks.
			session.getTransaction().rollback();
		}
		assertNull(items.get("6"));
	}
}
