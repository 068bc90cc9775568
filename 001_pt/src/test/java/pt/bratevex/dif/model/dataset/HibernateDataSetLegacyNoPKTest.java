/*
 * Tests the dataset kind for an entity whose id holds every column. Class setup saves two lines in
 * one committed transaction and builds the dataset over them. The test reads the rows back by
 * their id attributes. It then expects every query option the dataset cannot apply to be refused
 * in one exception whose message lists each of them. The shared test model is opened before the
 * test and closed after it.
 */
package pt.bratevex.dif.model.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pt.bratevex.dif.model.hibernate.TestLine;
import pt.bratevex.dif.model.hibernate.TestLineId;
import pt.bratevex.dif.model.hibernate.TestModel;

/**
 * A dataset over a table whose columns are all in its id reads the ids, and refuses every
 * query option it cannot apply, listing them all.
 */
public class HibernateDataSetLegacyNoPKTest {

	/**
	 * Shared by the test and built once in setup with the entity class, its id class and the two
	 * id attribute names.
	 */
	private static HibernateDataSetLegacyNoPK<TestLine, TestLineId> lines;

	@BeforeClass
	public static void open() throws Exception {
		SessionFactory factory = TestModel.open();
		Session session = factory.getCurrentSession();
		session.beginTransaction();
		session.save(new TestLine(7, 1, "first"));
		session.save(new TestLine(8, 1, "other"));
		session.getTransaction().commit();

		lines = new HibernateDataSetLegacyNoPK<TestLine, TestLineId>(TestLine.class, TestLineId.class,
				factory, Arrays.asList("orderNo", "lineNo"), TestLine.DEFINITIONS);
	}

	@AfterClass
	public static void close() {
		TestModel.close();
	}

	@Test
	public void readsTheIdsAndRefusesTheOptionsItCannotApply() throws DataSetException {
		// The ids come back in no fixed order, so they are sorted before comparing; each order
		// number appears once because both saved lines have line number 1.
		List<String> orders = HibernateDataSetTest.names(lines.query().asList(), "id.orderNo");
		Collections.sort(orders);
		assertEquals(Arrays.asList("7", "8"), orders);
		// Only the id is read for this kind of table, so the description comes back null even
		// though it was saved.
		assertNull(lines.query().asList().get(0).getDescription());

		String limitations = "TestLine is a table with no fields (all are part of it's PK or there is no PK at all). Limitations apply:\n";
		try {
			// All four options are set on one query, so the message must list each limitation on
			// its own line, in the order joins, filters, sorts, distinct.
			lines.query().addJoin("id", JoinType.NORMAL).equals("id.orderNo", "7").sortBy("id.lineNo").setDistinct(true).asList();
			fail("options refused");
		} catch (DataSetException e) {
			assertEquals(limitations + "      \u00bb Cannot have joins\n      \u00bb Cannot have filters\n      \u00bb Cannot have sorts\n"
					+ "      \u00bb Cannot use distinct", e.getMessage());
		}
		try {
			// A query with no options still fails under processList, because the message names the
			// fetch size that list processors use.
			lines.query().processList(new AbstractBasicListProcessor<TestLine>() {

				@Override
				public void processBean(TestLine record) {
				}
			});
			fail("fetch size refused");
		} catch (DataSetException e) {
			assertEquals(limitations + "      \u00bb List processors cannot have fetch size defined", e.getMessage());
		}
	}
}
