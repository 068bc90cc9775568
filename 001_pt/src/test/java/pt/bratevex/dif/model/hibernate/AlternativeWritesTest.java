/*
 * Flags entity classes in DIFModel for hand-built SQL writes, runs them through HibernateUtil
 * inside current-session transactions, and reads the results back with plain SQL. The first test
 * covers a counter table with an auto-number key. It checks generated ids, an update written at
 * once, updates of a detached or unchanged bean, a composite-key update and a refused duplicate
 * id. The second test inserts a timestamp row whose key is also a reference to another row. The
 * flags are set before the writes that depend on them.
 */
package pt.bratevex.dif.model.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pt.bratevex.dif.model.dataset.DataSetException;

/**
 * The hand-built JDBC insert and update of the classes flagged in DIFModel, and the auto
 * number primary key (the highest id plus one).
 */
public class AlternativeWritesTest {

	private static SessionFactory factory;

	@BeforeClass
	public static void open() throws Exception {
		factory = TestModel.open();
	}

	@AfterClass
	public static void close() {
		TestModel.close();
	}

	@SuppressWarnings("deprecation")
	private static String nameOnTheSessionConnection(Session session, long id) throws Exception {
		try (ResultSet row = session.connection().createStatement().executeQuery("select name from test_counter where id = " + id)) {
			row.next();
			return row.getString(1);
		}
	}

	@Test
	public void flaggedClassesAreWrittenByTheAlternativeSQLWithAnAutoNumberPK() throws Exception {
		DIFModel.forceAlternativeInsert(TestCounter.class);
		DIFModel.forceAlternativeUpdate(TestCounter.class);
		DIFModel.declareAutoNumberPK(TestCounter.class);

		Session session = factory.getCurrentSession();
		session.beginTransaction();
		// No id is given, so the auto-number key supplies one: the empty table gives 1.
		TestCounter first = new TestCounter(null, "first", 10L);
		TestCounter inserted = HibernateUtil.insertAlternative(session, first);
		assertEquals(Long.valueOf(1), inserted.getId());
		// The row is read back through the session
		assertNotSame(first, inserted);
		assertEquals("first", inserted.getName());

		// The row with id 7, written straight to the table, becomes the highest id, so the next
		// generated id is 8.
		HibernateUtil.executeSQL(session, "insert into test_counter (id, name, amount) values (7, 'seventh', 70)");
		TestCounter eighth = HibernateUtil.insertAlternative(session, new TestCounter(null, "eighth", null));
		assertEquals(Long.valueOf(8), eighth.getId());

		eighth.setName("renamed");
		// The alternative update runs its SQL at once, which the query on the same connection
		// checks before the commit.
		HibernateUtil.updateAlternative(session, eighth);
		// Written at once by the alternative update, before Hibernate flushes the session
		assertEquals("renamed", nameOnTheSessionConnection(session, 8));
		session.getTransaction().commit();

		assertEquals(Arrays.asList(1L, 7L, 8L), TestModel.select("select id from test_counter order by id"));
		assertEquals(Arrays.asList("first", "seventh", "renamed"), TestModel.select("select name from test_counter order by id"));

		// A bean out of the session is written whole, and one without changes needs no statement
		session = factory.getCurrentSession();
		Transaction transaction = session.beginTransaction();
		try {
			// A new, detached bean for row 7 has all its columns written; the second call passes a
			// loaded bean with nothing changed.
			HibernateUtil.updateAlternative(session, new TestCounter(7L, "seven", 77L));
			HibernateUtil.updateAlternative(session, (TestCounter) session.get(TestCounter.class, 1L));
			transaction.commit();
		} finally {
			// Rolls back only if the commit did not complete, so a failure in the block does not
			// leave the transaction open.
			if (transaction.isActive())
				transaction.rollback();
		}
		assertEquals(Arrays.asList("seven 77"), TestModel.select("select name || ' ' || amount from test_counter where id = 7"));

		// An entity with a composite key is updated on all its key columns
		DIFModel.forceAlternativeUpdate(TestSeat.class);
		session = factory.getCurrentSession();
		transaction = session.beginTransaction();
		try {
			// Two seats share show 1; changing seat 2 while seat 1 keeps its holder shows the
			// update matches both key columns.
			HibernateUtil.executeSQL(session, "insert into test_seat (show_no, seat_no, holder) values (1, 1, 'Ana'), (1, 2, 'Bruno')");
			TestSeat seat = (TestSeat) session.get(TestSeat.class, new TestSeatId(1, 2));
			seat.setHolder("Carla");
			HibernateUtil.updateAlternative(session, seat);
			transaction.commit();
		} finally {
			if (transaction.isActive())
				transaction.rollback();
		}
		assertEquals(Arrays.asList("Ana", "Carla"), TestModel.select("select holder from test_seat order by seat_no"));

		// A given id is kept, and the database's refusal comes back as a DataSetException
		session = factory.getCurrentSession();
		session.beginTransaction();
		try {
			// Id 7 already exists and the given id is kept, so the database refuses the insert and
			// the error reaches the caller as a DataSetException naming the key constraint.
			HibernateUtil.insertAlternative(session, new TestCounter(7L, "again", null));
			fail();
		} catch (DataSetException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("test_counter_pkey"));
		} finally {
			session.getTransaction().rollback();
		}
	}

	@Test
	public void aKeyThatIsAlsoAForeignKeyIsWrittenOnceAndATimestampKeepsItsTime() throws Exception {
		DIFModel.forceAlternativeInsert(TestStamp.class);
		// The value has whole seconds and is compared as read back, so the time of day must
		// survive the insert.
		Timestamp stamp = Timestamp.valueOf("2024-05-01 10:30:00");
		Session session = factory.getCurrentSession();
		Transaction transaction = session.beginTransaction();
		try {
			// The referenced record is written first so the stamp row's reference to it is valid.
			HibernateUtil.executeSQL(session, "insert into test_record (id, name) values (3, 'third')");
			// The stamp is keyed by its record, so the record id is both key and reference and
			// must appear in the insert only once.
			HibernateUtil.insertAlternative(session, new TestStamp(new TestRecord(3, "third"), stamp));
			transaction.commit();
		} finally {
			if (transaction.isActive())
				transaction.rollback();
		}
		assertEquals(Arrays.asList(stamp), TestModel.select("select stamp from test_stamp where record_id = 3"));
	}
}
