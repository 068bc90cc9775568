/*
 * Tests a selector that keeps two datasets, available and selected, in a user session and moves
 * records between them by id while tracking the net changes to the selected side. It runs one
 * scenario. Using the selector before initialize throws NotInitializedException. After initialize,
 * add and delete move records and record changes. A second selector with the same key reads the
 * same lists back from the session until cleanUpSessionAndData removes them.
 */
package pt.bratevex.dif.model.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import pt.bratevex.dif.model.TestUserSession;
import pt.bratevex.dif.model.dataset.ChangeDescriptor;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.ListDataSet;
import pt.bratevex.dif.model.hibernate.TestOwner;

/**
 * The available / selected picker kept in the user session.
 */
public class DataSetTempShuffleSelectorTest {

	/**
	 * Sorts by the id attribute, so the assertions do not depend on the order in which the dataset
	 * holds its records.
	 */
	private static List<String> ids(ListDataSet<TestOwner> dataSet) throws DataSetException {
		List<String> ids = new ArrayList<String>();
		for (TestOwner owner : dataSet.query().sortBy("id").asList()) {
			ids.add(owner.getAttributeAsString("id"));
		}
		return ids;
	}

	/**
	 * Writes each change as "key operation recordType;" in the map's iteration order, so the
	 * expected strings also fix that order.
	 */
	private static String changes(Map<String, ChangeDescriptor<TestOwner>> changes) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, ChangeDescriptor<TestOwner>> change : changes.entrySet()) {
			text.append(change.getKey() + " " + change.getValue().getOperation() + " " + change.getValue().getRecordType() + ";");
		}
		return text.toString();
	}

	@Test
	public void recordsMoveBetweenTheTwoListsKeptInTheSession() throws Exception {
		TestUserSession session = new TestUserSession("ana");
		TestOwner ana = new TestOwner(1, "Ana", 30);
		TestOwner bruno = new TestOwner(2, "Bruno", 25);
		TestOwner carla = new TestOwner(3, "Carla", 41);
		// The key "picker" prefixes the session attributes, giving "picker:Available" and
		// "picker:Selected".
		DataSetTempShuffleSelector<TestOwner> selector = new DataSetTempShuffleSelector<TestOwner>(TestOwner.class, "picker", session, "id");
		try {
			selector.add("1");
			fail();
		} catch (NotInitializedException e) {
		}

		// Bruno is in both lists, so available starts as 1 and 3.
		selector.initialize(Arrays.asList(ana, bruno, carla), Arrays.asList(bruno));
		assertEquals(Arrays.asList("1", "3"), ids(selector.getAvailableDS()));
		// assertSame shows the session holds the very dataset objects, not copies.
		assertSame(selector.getAvailableDS(), session.getAttribute("picker:Available"));
		assertSame(selector.getSelectedDS(), session.getAttribute("picker:Selected"));

		selector.add("1");
		selector.delete("2");
		// Neither 9 nor the unselected 3 is moved: the assertions below show both lists unchanged
		// by these two calls.
		selector.add("9");
		selector.delete("3");
		assertEquals(Arrays.asList("2", "3"), ids(selector.getAvailableDS()));
		assertEquals(Arrays.asList(ana), selector.getSelectedRecords());
		// 1 was available and is now selected, giving INSERT NEW; 2 was in the initial selection
		// and is removed, giving DELETE ORIGINAL.
		assertEquals("1 INSERT NEW;2 DELETE ORIGINAL;", changes(selector.getSelectedRecordsChanges()));

		// A record taken back nets its changes out
		selector.add("2");
		assertEquals("1 INSERT NEW;", changes(selector.getSelectedRecordsChanges()));

		// A selector of the same key takes up the lists from the session, until they are cleaned up
		DataSetTempShuffleSelector<TestOwner> sameKey = new DataSetTempShuffleSelector<TestOwner>(TestOwner.class, "picker", session, "id");
		assertEquals(Arrays.asList("1", "2"), ids(sameKey.getSelectedDS()));
		sameKey.cleanUpSessionAndData();
		try {
			// The cleaned-up session holds no lists, so a fresh selector with the same key is
			// uninitialized again.
			new DataSetTempShuffleSelector<TestOwner>(TestOwner.class, "picker", session, "id").getSelectedRecords();
			fail();
		} catch (NotInitializedException e) {
		}
	}
}
