/*
 * Writes TestEvent rows through a dataset and reads the table back with plain SQL to see what
 * reached the database. The first test registers insert, update, delete and catch-all triggers in
 * DIFModel. It traces their firing order and what they change in the written row, including a row
 * changed outside Hibernate and a span with the triggers suspended. The second test sets id
 * generators on datasets and checks the ids they hand out. It also checks that composite-id
 * datasets refuse generators.
 */
package pt.bratevex.dif.model.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pt.bratevex.dif.model.TestDatabases;
import pt.bratevex.dif.model.hibernate.DIFModel;
import pt.bratevex.dif.model.hibernate.DMLOperation;
import pt.bratevex.dif.model.hibernate.TestEvent;
import pt.bratevex.dif.model.hibernate.TestLine;
import pt.bratevex.dif.model.hibernate.TestModel;

/**
 * Inserts, updates, deletes and refreshes through HibernateDataSet, with the triggers
 * registered in DIFModel and the id generators.
 */
public class HibernateDataSetWritesTest {

	private static SessionFactory factory;
	private static HibernateDataSet<TestEvent> events;

	@BeforeClass
	public static void open() throws Exception {
		factory = TestModel.open();
		events = new HibernateDataSet<TestEvent>(TestEvent.class, factory, TestEvent.DEFINITIONS);
	}

	@AfterClass
	public static void close() {
		TestModel.close();
	}

	/**
	 * Pairs alternating name and value arguments, so an odd count fails on the missing value; a
	 * null value is kept, which lets an update clear a column.
	 */
	private static Map<String, String> values(String... namesAndValues) {
		Map<String, String> values = new HashMap<String, String>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			values.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		return values;
	}

	@Test
	public void writesRunTheTriggersWhichCanChangeTheRowWritten() throws Exception {
		final List<String> fired = new ArrayList<String>();
		// Each trigger gets the bean and the operation and returns a boolean; this one sets the
		// note, which shows both in the returned bean and in the table.
		DIFModel.registerTrigger(TestEvent.class, DMLOperation.INSERT, (event, operation) -> {
			event.setNote("noted on insert");
			return true;
		});
		DIFModel.registerTrigger(TestEvent.class, DMLOperation.UPDATE, (event, operation) -> {
			event.setTitle(event.getTitle().toUpperCase());
			return true;
		});
		// The delete trigger returns the result of List.add, which is true.
		DIFModel.registerTrigger(TestEvent.class, DMLOperation.DELETE, (event, operation) -> fired.add("delete " + event.getId()));
		// The catch-all trigger records every operation and returns false; the fired list shows it
		// runs after the operation's own trigger.
		DIFModel.registerTrigger(TestEvent.class, DMLOperation.ALL, (event, operation) -> {
			fired.add(operation + " " + event.getId());
			return false;
		});

		TestEvent first = events.insert(new TestEvent(1L, "first"));
		assertEquals("noted on insert", first.getNote());
		// Inserts from an id string and a map of attribute values; the id "2" becomes the event's
		// id.
		events.insert("2", values("title", "second"));
		assertEquals(Arrays.asList("noted on insert", "noted on insert"), TestModel.select("select note from test_event where id < 10 order by id"));

		// The null in the map clears the note, and the update trigger upper-cases the title, so
		// "changed" is stored as CHANGED.
		events.update("2", values("title", "changed", "note", null));
		first.setTitle("renamed");
		events.updateBean(first);
		assertEquals(Arrays.asList("RENAMED", "CHANGED"), TestModel.select("select title from test_event where id < 10 order by id"));
		assertEquals(Arrays.asList("noted on insert", null), TestModel.select("select note from test_event where id < 10 order by id"));

		try (Connection connection = TestDatabases.connect("postgresql")) {
			// The note is changed on a separate JDBC connection, so only refresh, which reads the
			// row again, brings it into the bean.
			connection.createStatement().execute("update test_event set note = 'written outside' where id = 1");
		}
		assertEquals("written outside", events.refresh(first).getNote());

		// The first delete removes the row and returns true; the second finds nothing, returns
		// false and adds no trigger entry.
		assertTrue(events.delete("2"));
		assertFalse(events.delete("2"));
		assertEquals(Arrays.asList(1L), TestModel.select("select id from test_event where id < 10"));
		assertEquals(Arrays.asList("INSERT 1", "INSERT 2", "UPDATE 2", "UPDATE 1", "delete 2", "DELETE 2"), fired);

		// Suspended triggers are skipped until they are resumed
		DIFModel.suspendTriggers(TestEvent.class, DMLOperation.ALL);
		events.insert(new TestEvent(3L, "third"));
		DIFModel.resumeTriggers(TestEvent.class, DMLOperation.ALL);
		// Event 3 was inserted while triggers were suspended, so its note stays null and the
		// catch-all trigger added nothing, leaving six entries.
		assertEquals(Arrays.asList((Object) null), TestModel.select("select note from test_event where id = 3"));
		assertEquals(6, fired.size());
		events.delete("3");
		// After resuming, both delete triggers fire again, in their usual order.
		assertEquals(Arrays.asList("delete 3", "DELETE 3"), fired.subList(6, fired.size()));
	}

	@Test
	public void idGeneratorsGiveTheNextIds() throws Exception {
		HibernateDataSet<TestEvent> numbered = new HibernateDataSet<TestEvent>(TestEvent.class, factory, TestEvent.DEFINITIONS);
		numbered.insert(new TestEvent(41L, "before"));
		// Built from the dataset, the sequential generator continues after the highest stored id,
		// so after 41 the next id is 42.
		numbered.setIdGenerator(new IDGeneratorSequencial<TestEvent>(numbered));
		assertEquals(Long.valueOf(42), numbered.insert(new TestEvent(null, "next")).getId());
		// The generator also supplies the id for an insert from an attribute map: 43.
		assertEquals(Long.valueOf(43), numbered.insert(values("title", "after")).getId());
		// An id given by the caller is kept, and the generator moves past it
		numbered.insert(new TestEvent(50L, "given"));
		// The caller-given 50 becomes the highest id, so the next generated id is 51.
		assertEquals(Long.valueOf(51), numbered.insert(new TestEvent(null, "last")).getId());

		// This generator copies the id from the note attribute: a note of "60" gives id 60.
		numbered.setIdGenerator(new IDGeneratorExistingAttributeImpl<TestEvent>("note"));
		TestEvent event = new TestEvent(null, "copied");
		event.setNote("60");
		assertEquals(Long.valueOf(60), numbered.insert(event).getId());
		// With a prefix the attribute value is prefixed: title "60" and prefix "P" give "P60".
		assertEquals("P60", new IDGeneratorExistingAttributeImpl<TestEvent>("title", "P").generateID(new TestEvent(null, "60")));

		HibernateDataSet<TestLine> lines = new HibernateDataSet<TestLine>(TestLine.class, factory, "orderNo,lineNo", TestLine.DEFINITIONS);
		try {
			// Setting any generator on a composite-id dataset fails, even one built from a start
			// value.
			lines.setIdGenerator(new IDGeneratorSequencial<TestLine>(1L));
			fail();
		} catch (DataSetException e) {
			assertEquals("Can only use ID Generator for non-composite ID datasets", e.getMessage());
		}
		try {
			// Building a sequential generator from a composite-id dataset fails in its
			// constructor.
			new IDGeneratorSequencial<TestLine>(lines);
			fail();
		} catch (DataSetException e) {
			assertEquals("Cannot use sequencial ID Generator for Composite ID dataSets", e.getMessage());
		}
	}
}
