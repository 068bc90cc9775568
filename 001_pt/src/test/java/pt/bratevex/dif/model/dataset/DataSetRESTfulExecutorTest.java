/*
 * Drives DataSetRESTfulExecutor with string values as a REST call would send them, first over a
 * HibernateDataSet of items, then over an in-memory ListDataSet of owners. Results are checked in
 * the payloads and, for Hibernate, straight in the tables through TestModel.select; failures must
 * come back as unsuccessful responses carrying the bad value in the message.
 */
package pt.bratevex.dif.model.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pt.bratevex.dif.model.hibernate.TestItem;
import pt.bratevex.dif.model.hibernate.TestModel;
import pt.bratevex.dif.model.hibernate.TestOwner;
import pt.bratevex.utils.common.IBeanAttributes;

/**
 * The REST-style operations of DataSetRESTfulExecutor over a HibernateDataSet and over a
 * ListDataSet, each answering with a RESTfullResponse.
 */
public class DataSetRESTfulExecutorTest {

	/**
	 * Opened once and shared; close() rolls back any open transaction before closing it.
	 */
	private static SessionFactory factory;

	@BeforeClass
	public static void open() throws Exception {
		factory = TestModel.open();

		Session session = factory.getCurrentSession();
		session.beginTransaction();
		session.save(new TestOwner(1, "Ana", 30));
		session.save(new TestOwner(2, "Bruno", 25));
		// The owner is a reference loaded by the Long id 1, giving apple, quantity 5, owned by
		// Ana.
		session.save(new TestItem(1, "apple", 5L, (TestOwner) session.load(TestOwner.class, 1L)));
		session.getTransaction().commit();
	}

	@AfterClass
	public static void close() {
		// A transaction left open by a failed call would keep the tables from being dropped
		if (factory.getCurrentSession().getTransaction().isActive()) {
			factory.getCurrentSession().getTransaction().rollback();
		}
		TestModel.close();
	}

	/**
	 * Takes alternating names and values; an odd count throws ArrayIndexOutOfBoundsException at
	 * the last name.
	 */
	private static Map<String, String> values(String... namesAndValues) {
		Map<String, String> values = new HashMap<String, String>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			values.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		return values;
	}

	@SuppressWarnings("unchecked")
	private static List<String> names(RESTfullResponse response, String attribute) {
		// Checks success first, with the response message as the failure text, before the payload
		// is cast to a list of beans.
		assertTrue(response.getMessage(), response.isSuccess());
		return HibernateDataSetTest.names((List<IBeanAttributes>) response.getPayload(), attribute);
	}

	@Test
	public void operationsOnAHibernateDataSet() throws Exception {
		DataSetRESTfulExecutor executor = new DataSetRESTfulExecutor(new HibernateDataSet<TestItem>(TestItem.class, factory, TestItem.DEFINITIONS));

		// All values are strings; the executor converts "2" and "12" to the entity's field types.
		RESTfullResponse inserted = executor.insert(values("id", "2", "name", "banana", "quantity", "12"));
		assertTrue(inserted.isSuccess());
		assertEquals("banana", ((TestItem) inserted.getPayload()).getName());
		// get returns the single entity for the id given as text.
		assertEquals("apple", ((TestItem) executor.get("1").getPayload()).getName());
		assertEquals(Arrays.asList("apple", "banana"), names(executor.getAll(), "name"));

		// The id is never changed, and "owner.id" switches the relation to another owner
		RESTfullResponse updated = executor.update("2", values("id", "9", "quantity", "13", "owner.id", "2"));
		assertTrue(updated.getMessage(), updated.isSuccess());
		// The id 9 was ignored, so row 2 still exists; select gives the column values as Long.
		assertEquals(Arrays.asList(13L), TestModel.select("select quantity from test_item where id = 2"));
		assertEquals(Arrays.asList(2L), TestModel.select("select owner_id from test_item where id = 2"));

		executor.setSelectedAttributes(new String[] { "name", "owner.name" });
		// With owner.name selected, getAll reads through the relation: apple stays with Ana,
		// banana now has Bruno.
		assertEquals(Arrays.asList("Ana", "Bruno"), names(executor.getAll(), "owner.name"));
		// The updated entity comes back with its owner switched back to Ana.
		assertEquals("Ana", ((TestItem) executor.update("2", values("owner.id", "1")).getPayload()).getOwner().getName());

		assertTrue(executor.delete("2").isSuccess());
		// Only apple is left.
		assertEquals(Arrays.asList(1L), TestModel.select("select id from test_item"));

		// An error comes back as a failed response with its message
		RESTfullResponse failed = executor.insert(values("id", "3", "quantity", "many"));
		assertFalse(failed.isSuccess());
		assertNull(failed.getPayload());
		assertTrue(failed.getMessage(), failed.getMessage().contains("many"));

		// An attribute inside a relation cannot be edited, and the transaction opened for the
		// relation is rolled back, so the next update commits its own
		failed = executor.update("1", values("owner.name", "Carla"));
		assertFalse(failed.isSuccess());
		assertTrue(failed.getMessage(), failed.getMessage().contains("Provided id of the wrong type"));
		assertTrue(executor.update("1", values("quantity", "6")).isSuccess());
		assertEquals(Arrays.asList(6L), TestModel.select("select quantity from test_item where id = 1"));
	}

	@Test
	public void operationsOnAListDataSet() throws Exception {
		// Owners are keyed by "id" and start with Ana alone; nothing here touches the database.
		ListDataSet<TestOwner> owners = new ListDataSet<TestOwner>(TestOwner.class, "id", Arrays.asList(new TestOwner(1, "Ana", 30)));
		DataSetRESTfulExecutor executor = new DataSetRESTfulExecutor(owners);

		assertTrue(executor.insert(values("id", "2", "name", "Bruno")).isSuccess());
		assertTrue(executor.update("1", values("age", "31")).isSuccess());
		// age is read from "31" as the bean's Integer.
		assertEquals(Integer.valueOf(31), ((TestOwner) executor.get("1").getPayload()).getAge());
		assertTrue(executor.delete("2").isSuccess());
		executor.setSelectedAttributes(new String[] { "name" });
		// After Bruno is deleted, only Ana is listed.
		assertEquals(Arrays.asList("Ana"), names(executor.getAll(), "name"));

		// A value that cannot be read as the age fails the same way as on Hibernate, naming the
		// value.
		RESTfullResponse failed = executor.update("1", values("age", "old"));
		assertFalse(failed.isSuccess());
		assertTrue(failed.getMessage(), failed.getMessage().contains("old"));
	}
}
