/*
 * Runs queries, change tracking and rotation against an in-memory dataset. Before each test it
 * builds a dataset of five generic beans keyed by id, with typed definitions for id, name and age,
 * so no test sees another's changes. Queries filter, sort and page the beans in memory. Tracked
 * inserts, updates and deletes are collected per key, can be replayed into a second dataset, and a
 * tracked delete can be undone. Rotation turns one column's values into the attribute names of new
 * beans.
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
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import pt.bratevex.dif.model.sql.GenericBeanAttributes;
import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;

/**
 * Queries, change tracking and rotation on an in-memory dataset of generic beans.
 */
public class ListDataSetTest {

	/**
	 * Rebuilt before each test, so every test starts from the same five beans.
	 */
	private ListDataSet<GenericBeanAttributes> dataSet;

	/**
	 * The id is stored as a Long through autoboxing, matching its definition.
	 */
	static GenericBeanAttributes bean(long id, String name, Long age) {
		GenericBeanAttributes bean = new GenericBeanAttributes();
		bean.setAttribute("id", id);
		bean.setAttribute("name", name);
		bean.setAttribute("age", age);
		return bean;
	}

	static List<String> ids(List<GenericBeanAttributes> beans) {
		List<String> ids = new ArrayList<String>();
		for (GenericBeanAttributes bean : beans) {
			ids.add(bean.getAttributeAsString("id"));
		}
		return ids;
	}

	@Before
	public void setUp() {
		CaseInsensitiveHashMap<AttributeDefinition> definitions = new CaseInsensitiveHashMap<AttributeDefinition>();
		definitions.put("id", new AttributeDefinition("id", Long.class));
		definitions.put("name", new AttributeDefinition("name", String.class));
		definitions.put("age", new AttributeDefinition("age", Long.class));

		// The beans are copied into an ArrayList so the dataset can add and remove beans; a list
		// from Arrays.asList has a fixed size.
		dataSet = new ListDataSet<GenericBeanAttributes>(GenericBeanAttributes.class, "id", new ArrayList<GenericBeanAttributes>(Arrays.asList(
				bean(1, "Ana", 30L), bean(2, "bruno", 25L), bean(3, "Carla", null), bean(4, "ana maria", 41L), bean(5, "Duarte", 19L))),
				definitions);
	}

	@Test
	public void queriesFilterSortPageAndCount() throws DataSetException {
		assertEquals(Arrays.asList("1"), ids(dataSet.query().equals("name", "Ana").asList()));
		// The pattern matches the two names containing "ana" in any case: ids 1 and 4.
		assertEquals(Arrays.asList("1", "4"), ids(dataSet.query().like("name", "%ana%").sortBy("id").asList()));
		assertEquals(Arrays.asList("2", "5"), ids(dataSet.query().in("id", "2,5").sortBy("id").asList()));
		// between includes both ends: ages 30 and 25 pass, 41 and 19 do not, and the null age
		// never passes.
		assertEquals(Arrays.asList("1", "2"), ids(dataSet.query().between("age", "20", "30").sortBy("id").asList()));
		assertEquals(Arrays.asList("3"), ids(dataSet.query().isNull("age").asList()));

		Query<GenericBeanAttributes> orQuery = dataSet.query();
		// The OR group passes the bean named bruno and the one aged over 40: ids 2 and 4.
		orQuery.filterSet(ConditionOperator.OR).equals("name", "bruno").graterThan("age", "40");
		assertEquals(Arrays.asList("2", "4"), ids(orQuery.sortBy("id").asList()));
		// An OR set passes on its plain filter or on an inner set.
		Query<GenericBeanAttributes> nestedOrQuery = dataSet.query();
		// The AND set sits inside the OR set, so a bean passes by name or by containing "ana" with
		// an age under 35: id 1 (30) passes, id 4 (41) does not.
		nestedOrQuery.filterSet(ConditionOperator.OR).equals("name", "bruno").filterSet(ConditionOperator.AND).like("name", "%ana%").lesserThan("age", "35");
		assertEquals(Arrays.asList("1", "2"), ids(nestedOrQuery.sortBy("id").asList()));

		// The name sort ignores case, so the lower-case names fall in among the capitalised ones.
		assertEquals(Arrays.asList("1", "4", "2", "3", "5"), ids(dataSet.query().sortBy("name").asList()));
		// Descending age gives 41, 30, 25, 19, with the null age placed last.
		assertEquals(Arrays.asList("4", "1", "2", "5", "3"), ids(dataSet.query().sortBy("age", SortMode.DESCENDING).asList()));
		// filterResults takes zero-based first and last indexes, both inclusive: (1, 2) over ids 1
		// to 5 gives ids 2 and 3.
		assertEquals(Arrays.asList("2", "3"), ids(dataSet.query().sortBy("id").filterResults(1, 2).asList()));
		// A null first index starts at row 0, so (null, 1) returns the first two rows of the
		// descending order.
		assertEquals(Arrays.asList("5", "4"), ids(dataSet.query().sortBy("id", SortMode.DESCENDING).filterResults(null, 1).asList()));
		// Paging comes after filtering: ages over 18 leave ids 1, 2, 4, 5, and indexes 2 and 3 are
		// ids 4 and 5.
		assertEquals(Arrays.asList("4", "5"), ids(dataSet.query().graterThan("age", "18").filterResults(2, 3).asList()));
		// Ages over 20 are 30, 25 and 41; the null age is not counted.
		assertEquals(3, dataSet.query().graterThan("age", "20").count());
		assertEquals("Carla", dataSet.get("3").getAttribute("name"));
	}

	@Test(expected = InvalidFieldName.class)
	public void aFilterOnAnUnknownAttributeIsRejected() throws DataSetException {
		// The unknown attribute is rejected when the filter is added, since this query is never
		// run.
		dataSet.query().equals("unknown", "x");
	}

	@Test
	public void trackedChangesAreReplayedIntoAnotherDataSet() throws DataSetException {
		// Turned on before any change so each change below is recorded.
		dataSet.setTrackChanges(true);
		dataSet.insert(bean(6, "Eva", 22L));
		GenericBeanAttributes bruno = dataSet.get("2");
		bruno.setAttribute("age", 26L);
		dataSet.update(bruno);
		dataSet.delete("3");
		dataSet.insert(bean(7, "Filipe", 50L));
		// Bean 7 is inserted and then deleted under tracking, so it leaves no entry, as the key
		// list shows.
		dataSet.delete("7");

		Map<String, ChangeDescriptor<GenericBeanAttributes>> changes = dataSet.getChanges();
		// The keys keep the order of each bean's first change: 6, 2, 3.
		assertEquals(Arrays.asList("6", "2", "3"), new ArrayList<String>(changes.keySet()));
		assertEquals(DMLOperation.INSERT, changes.get("6").getOperation());
		assertEquals(DMLOperation.UPDATE, changes.get("2").getOperation());
		assertEquals(DMLOperation.DELETE, changes.get("3").getOperation());

		ListDataSet<GenericBeanAttributes> target = new ListDataSet<GenericBeanAttributes>(GenericBeanAttributes.class, "id",
				new ArrayList<GenericBeanAttributes>(Arrays.asList(bean(2, "bruno", 25L), bean(3, "Carla", null))));
		// Replaying into the target deletes 3, updates 2 and inserts 6, leaving keys 2 and 6 with
		// the new age on 2.
		dataSet.persistChanges(target);
		assertEquals(Arrays.asList("2", "6"), new ArrayList<String>(target.getRecordKeys()));
		assertEquals(26L, target.get("2").getAttribute("age"));

		// undelete brings the bean back and drops its DELETE entry, so the bean can be read again.
		assertEquals("Carla", dataSet.undelete("3").getAttribute("name"));
		assertFalse(dataSet.getChanges().containsKey("3"));
		assertEquals("Carla", dataSet.get("3").getAttribute("name"));
	}

	@Test
	public void changesAreTrackedUnderTheIdAttributeOfTheDataSet() throws DataSetException {
		CaseInsensitiveHashMap<AttributeDefinition> definitions = new CaseInsensitiveHashMap<AttributeDefinition>();
		definitions.put("code", new AttributeDefinition("code", String.class));
		List<GenericBeanAttributes> beans = new ArrayList<GenericBeanAttributes>();
		for (String code : Arrays.asList("A", "B")) {
			GenericBeanAttributes bean = new GenericBeanAttributes();
			bean.setAttribute("code", code);
			beans.add(bean);
		}
		// Both datasets hold the same bean objects, because the target copies only the list.
		ListDataSet<GenericBeanAttributes> byCode = new ListDataSet<GenericBeanAttributes>(GenericBeanAttributes.class, "code", beans, definitions);
		ListDataSet<GenericBeanAttributes> target = new ListDataSet<GenericBeanAttributes>(GenericBeanAttributes.class, "code",
				new ArrayList<GenericBeanAttributes>(beans), definitions);
		byCode.setTrackChanges(true);
		GenericBeanAttributes c = new GenericBeanAttributes();
		c.setAttribute("code", "C");
		byCode.insert(c);
		byCode.delete("C");
		// C is inserted and deleted, which cancels out; only the delete of B remains, keyed by its
		// code value.
		byCode.delete("B");

		assertEquals("[B]", byCode.getChanges().keySet().toString());
		// The replay removes B from the target, leaving only A.
		byCode.persistChanges(target);
		assertEquals("[A]", target.getRecordKeys().toString());
	}

	@Test
	public void undeleteWithoutTrackingIsRefused() throws DataSetException {
		// Without tracking a delete is final: undelete is refused and the bean stays gone.
		dataSet.delete("3");
		try {
			dataSet.undelete("3");
			fail();
		} catch (DataSetException e) {
			assertTrue(e.getMessage().contains("Cannot undelete a record without track changes active"));
		}
		assertNull(dataSet.get("3"));
	}

	@Test
	public void rotateTurnsAColumnIntoColumnNames() throws DataSetException {
		// The query keeps ids 1 and 2; their name values become the attribute names of new beans,
		// one per other column.
		List<GenericBeanAttributes> rotated = dataSet.rotateDataSet(dataSet.query().sortBy("id").filterResults(0, 1), "name");

		assertEquals(2, rotated.size());
		// One bean per non-pivot column (id and age), in the order of the attribute list.
		List<String> rows = new ArrayList<String>();
		for (GenericBeanAttributes row : rotated) {
			rows.add(row.getAttributeAsString("Ana") + "/" + row.getAttributeAsString("bruno"));
		}
		// Each row holds one column across the two source beans, ids 1/2 and ages 30/25;
		// containsAll leaves the row order unchecked.
		assertTrue(rows.containsAll(Arrays.asList("1/2", "30/25")));
		// The dataset keeps its own attributes
		assertEquals(3, dataSet.getAttributeList().size());
		assertFalse(dataSet.getAttributesDefinition().containsKey("bruno"));
	}
}
