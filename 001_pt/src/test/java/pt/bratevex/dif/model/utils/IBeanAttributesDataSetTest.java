/*
 * Tests how records are compared by their attribute values and cloned. It covers differences,
 * equality restricted to named attributes, and clones with and without insertion. It also checks
 * HibernateUtil's list comparisons, which match records regardless of order. The test database is
 * opened once for the class, because cloneRecord(true) writes a row that is read back with plain
 * SQL.
 */
package pt.bratevex.dif.model.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pt.bratevex.dif.model.dataset.DataSetAttributeDefinition;
import pt.bratevex.dif.model.hibernate.HibernateUtil;
import pt.bratevex.dif.model.hibernate.TestCounter;
import pt.bratevex.dif.model.hibernate.TestModel;
import pt.bratevex.dif.utils.Difference;

/**
 * Differences, equality and clones of records, and the comparison of lists of records.
 */
public class IBeanAttributesDataSetTest {

	@BeforeClass
	public static void open() throws Exception {
		TestModel.open();
	}

	@AfterClass
	public static void close() {
		TestModel.close();
	}

	/**
	 * Compares differences as sorted texts, so the assertions do not depend on the order in which
	 * they are produced.
	 */
	private static List<String> sorted(List<Difference> differences) {
		List<String> texts = new ArrayList<String>();
		for (Difference difference : differences) {
			texts.add(difference.toString());
		}
		Collections.sort(texts);
		return texts;
	}

	@Test
	public void recordsAreComparedAndClonedByTheirAttributeValues() throws Exception {
		TestCounter first = new TestCounter(1L, "same", 10L);
		TestCounter second = new TestCounter(2L, "same", 11L);

		// With false only amount differs, 10 against 11. With true, id 1 against 2 is reported
		// too. The equal names are never listed.
		assertEquals(Arrays.asList("amount (amount): \"10\" / \"11\""), sorted(first.getDifferences(second, false)));
		assertEquals(Arrays.asList("amount (amount): \"10\" / \"11\"", "id (id): \"1\" / \"2\""), sorted(first.getDifferences(second, true)));
		// Passing the name definition limits the comparison to name, "same" on both, so the result
		// is true although amount differs.
		assertTrue(first.hasEqualValues(second, false, false, new DataSetAttributeDefinition(TestCounter.class, "name")));
		assertFalse(first.hasEqualValues(second, false));

		// The unsaved copy has no id. It equals the original when ids are ignored and differs when
		// they are compared.
		TestCounter copy = first.cloneRecord(false);
		assertNull(copy.getId());
		assertTrue(first.hasEqualValues(copy, false));
		assertFalse(first.hasEqualValues(copy, true));

		// The clone is inserted, and its new id, 1 here, replaces second's id of 2. The SQL check
		// confirms the row exists.
		TestCounter inserted = second.cloneRecord(true);
		assertEquals(Long.valueOf(1), inserted.getId());
		assertEquals(Arrays.asList("same"), TestModel.select("select name from test_counter where id = 1"));
	}

	@Test
	public void listsAreMatchedInAnyOrder() throws Exception {
		List<TestCounter> list = Arrays.asList(new TestCounter(1L, "a", 1L), new TestCounter(2L, "b", 2L));
		List<TestCounter> reversed = Arrays.asList(new TestCounter(2L, "b", 2L), new TestCounter(1L, "a", 1L));
		// Differs from list only in record 2's amount, 3 instead of 2.
		List<TestCounter> other = Arrays.asList(new TestCounter(1L, "a", 1L), new TestCounter(2L, "b", 3L));

		// Order is ignored: the reversed list still matches.
		assertTrue(HibernateUtil.compareListsByFieldAttributes(list, reversed));
		assertFalse(HibernateUtil.compareListsByFieldAttributes(list, other));
		assertTrue(HibernateUtil.compareListsByFieldAttributes(list, other, new DataSetAttributeDefinition(TestCounter.class, "name")));

		assertTrue(HibernateUtil.compareListsByFieldAttributesAndReturnDifferences(list, reversed).isEmpty());
		// One record has no match on each side, so there is one difference per list, each naming
		// the list where no match was found.
		List<String> differences = sorted(HibernateUtil.compareListsByFieldAttributesAndReturnDifferences(list, other));
		assertEquals(2, differences.size());
		assertTrue(differences.get(0), differences.get(0).startsWith("Object (Nenhum objeto correspondente encontrado em list1/No matching object found in list1): \"\""));
		assertTrue(differences.get(1), differences.get(1).startsWith("Object (Nenhum objeto correspondente encontrado em list2/No matching object found in list2)"));
		// When sizes differ, only the size difference is reported, not the per-record mismatches.
		assertEquals(Arrays.asList("List size (Tamanho da lista/Size): \"2\" / \"1\""),
				sorted(HibernateUtil.compareListsByFieldAttributesAndReturnDifferences(list, other.subList(0, 1))));
	}
}
