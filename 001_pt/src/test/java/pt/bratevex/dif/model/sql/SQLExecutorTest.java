/*
 * Runs SQLExecutor.executeSQL over Hibernate sessions from TestModel, opened once for the class
 * and closed after it. Without an active transaction the statement commits on its own. Inside the
 * caller's transaction it leaves that transaction active for the caller to end. A failing
 * statement is rolled back and surfaces as DataSetException. TestModel.select reads the table to
 * check what was committed.
 */
package pt.bratevex.dif.model.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.hibernate.TestModel;

/**
 * SQL run over a Hibernate session's connection, in its own transaction or the caller's.
 */
public class SQLExecutorTest {

	/**
	 * Shared by every test; set before the first and closed after the last.
	 */
	private static SessionFactory factory;

	@BeforeClass
	public static void open() throws Exception {
		factory = TestModel.open();
	}

	@AfterClass
	public static void close() {
		TestModel.close();
	}

	@Test
	public void aStatementRunsInItsOwnTransactionOrTheCallers() throws Exception {
		// No transaction is begun, so the select seeing the row shows executeSQL committed it.
		SQLExecutor.executeSQL(factory.getCurrentSession(), "insert into test_owner (id, name) values (1, 'Ana') returning id");
		assertEquals(Arrays.asList("Ana"), TestModel.select("select name from test_owner"));

		Session session = factory.getCurrentSession();
		session.beginTransaction();
		SQLExecutor.executeSQL(session, "update test_owner set name = 'Bruno' returning id");
		// The caller's transaction is still active, and rolling it back undoes the update.
		assertTrue(session.getTransaction().isActive());
		session.getTransaction().rollback();
		assertEquals(Arrays.asList("Ana"), TestModel.select("select name from test_owner"));
	}

	@Test
	public void aStatementThatGivesNoRowsRunsAndAFailingOneIsRolledBack() throws Exception {
		SQLExecutor.executeSQL(factory.getCurrentSession(), "insert into test_owner (id, name) values (2, 'Carla')");
		assertEquals(Arrays.asList("Carla"), TestModel.select("select name from test_owner where id = 2"));
		try {
			// Two statements in one string: the update alone would succeed, but the duplicate
			// insert fails and both are rolled back.
			SQLExecutor.executeSQL(factory.getCurrentSession(), "update test_owner set name = 'Eva' where id = 2; insert into test_owner (id) values (2)");
			fail();
		} catch (DataSetException e) {
			assertTrue(e.getMessage().contains("duplicate key"));
		}
		// No transaction is left open after the failure.
		assertFalse(factory.getCurrentSession().getTransaction().isActive());
		assertEquals(Arrays.asList("Carla"), TestModel.select("select name from test_owner where id = 2"));
		// Deletes id 2 so the row does not stay behind.
		SQLExecutor.executeSQL(factory.getCurrentSession(), "delete from test_owner where id = 2");
		assertEquals(Arrays.asList(), TestModel.select("select name from test_owner where id = 2"));
	}
}
