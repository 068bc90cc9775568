/*
 * A class-level setup opens the shared test model. Over a plain JDBC connection, it creates the
 * alias table and writes a row with id 2 into both test_note and the alias, each with a different
 * body, so a read shows which table it came from. The test registers the alias for every
 * operation, then inserts, updates and deletes through Hibernate and reads both tables directly to
 * see where each change landed. Teardown closes the model and drops the alias table.
 */
package pt.bratevex.dif.model.hibernate;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.util.Arrays;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pt.bratevex.dif.model.TestDatabases;

/**
 * A DML alias sends Hibernate's inserts, updates and deletes of a table to another object,
 * while its selects still read the table.
 */
public class DMLAliasTest {

	private static SessionFactory factory;

	@BeforeClass
	public static void open() throws Exception {
		factory = TestModel.open();
		try (Connection connection = TestDatabases.connect("postgresql")) {
			connection.createStatement().execute("create table test_note_alias (id bigint primary key, body varchar(255))");
			// The same id goes into both tables with different bodies, so the value read back
			// tells the table apart from the alias.
			connection.createStatement().execute("insert into test_note values (2, 'in the table')");
			connection.createStatement().execute("insert into test_note_alias values (2, 'in the alias')");
		}
	}

	@AfterClass
	public static void close() throws Exception {
		TestModel.close();
		try (Connection connection = TestDatabases.connect("postgresql")) {
			connection.createStatement().execute("drop table test_note_alias");
		}
	}

	@Test
	public void insertsUpdatesAndDeletesGoToTheAliasAndSelectsReadTheTable() throws Exception {
		// The alias is registered on DIFModel itself rather than on this session, and applies to
		// every statement parsed from here on.
		DIFModel.addTableDMLAlias("test_note", DMLOperation.ALL, "test_note_alias");

		Session session = factory.getCurrentSession();
		session.beginTransaction();
		session.save(new TestNote(1, "new"));
		TestNote two = (TestNote) session.get(TestNote.class, 2L);
		// The select reads the table, so it gets "in the table" and not the alias's body.
		assertEquals("in the table", two.getBody());
		two.setBody("changed");
		// The commit flushes both changes to the alias: the insert adds id 1 "new", and the update
		// turns the alias row 2 into "changed". The table row keeps its body, which gives the two
		// lists below, ordered by id.
		session.getTransaction().commit();

		assertEquals(Arrays.asList("in the table"), TestModel.select("select body from test_note order by id"));
		assertEquals(Arrays.asList("new", "changed"), TestModel.select("select body from test_note_alias order by id"));

		session = factory.getCurrentSession();
		session.beginTransaction();
		// The get still reads id 2 from the table, but the delete goes to the alias, so only the
		// alias loses row 2.
		session.delete(session.get(TestNote.class, 2L));
		session.getTransaction().commit();

		assertEquals(Arrays.asList("in the table"), TestModel.select("select body from test_note order by id"));
		assertEquals(Arrays.asList("new"), TestModel.select("select body from test_note_alias order by id"));

		// Another table whose name starts with the same letters keeps its DML
		assertEquals("update test_notes set body = ?", DIFModel.parseSQLStatement("update test_notes set body = ?"));
	}
}
