/*
 * A class-level setup commits record 1, which the first test saves again to cause a duplicate key.
 * That test also runs SQL with an unknown column, rolls back each failure, and maps the exceptions
 * to ErrorDescription titles and texts in English and Portuguese, plus a plain exception and null.
 * The second test registers an Oracle constraint message in a static registry. It feeds
 * SQLExceptions carrying Oracle text, one with a stack frame placing the call in the presentation
 * package, and it restores the developer-mode property to its earlier value.
 */
package pt.bratevex.dif.model.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.exception.SQLGrammarException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pt.bratevex.dif.model.utils.ErrorDescription;

/**
 * Database errors told to the user with the texts of HibernateUtil's message resource, and
 * the constraint messages looked up for Oracle error texts.
 */
public class HibernateUtilMessageTest {

	private static SessionFactory factory;

	@BeforeClass
	public static void open() throws Exception {
		factory = TestModel.open();

		Session session = factory.getCurrentSession();
		session.beginTransaction();
		session.save(new TestRecord(1, "first"));
		session.getTransaction().commit();
	}

	@AfterClass
	public static void close() {
		TestModel.close();
	}

	@Test
	public void aConstraintViolationAndAnSQLErrorFromPostgreSQLGetTheResourceTexts() {
		Session session = factory.getCurrentSession();
		session.beginTransaction();
		try {
			session.save(new TestRecord(1, "again"));
			// The flush forces the insert, so the duplicate key is reported here rather than at
			// commit.
			session.flush();
			fail("a duplicate key must be refused");
		} catch (HibernateException e) {
			// Rolling back ends the failed transaction before the next current session is begun.
			session.getTransaction().rollback();

			ErrorDescription description = HibernateUtil.getMessage(e, "en");
			assertEquals("Save error", description.getTitle());
			// For the constraint violation the description is the exception's own message followed
			// by two newlines.
			assertEquals(e.getMessage() + "\n\n", description.getDescription());
		}

		session = factory.getCurrentSession();
		session.beginTransaction();
		try {
			session.createSQLQuery("select no_such_column from test_record").list();
			fail("an unknown column must be refused");
		} catch (SQLGrammarException e) {
			session.getTransaction().rollback();

			ErrorDescription description = HibernateUtil.getMessage(e, "pt");
			// The grammar error gets the Portuguese read-error title and text, with no exception
			// detail appended.
			assertEquals("Erro de leitura", description.getTitle());
			assertEquals("Não foi possível ler os dados da base de dados.", description.getDescription());
		}

		ErrorDescription description = HibernateUtil.getMessage(new IllegalStateException("no connection"), "en");
		assertEquals("Database error", description.getTitle());
		// An exception that is not from the database layer gets the generic title, with its
		// message in italics after two line breaks; a null exception gives null.
		assertEquals("A database error occurred.<br /><br /><i>no connection</i>", description.getDescription());
		assertNull(HibernateUtil.getMessage(null, "en"));
	}

	@Test
	public void oracleErrorsShowTheConstraintMessagesAddedAndTheUserTexts() {
		// The message is keyed by both the error code and the constraint name, so another code or
		// another constraint gives null.
		ConstraintMessageDefaultImpl.addMessage("00001", "TEST_RECORD_UK", "O nome já existe.");
		ConstraintMessageDefaultImpl messages = new ConstraintMessageDefaultImpl();
		assertEquals("O nome já existe.", messages.getDescription("00001", "TEST_RECORD_UK"));
		assertNull(messages.getDescription("02291", "TEST_RECORD_UK"));
		assertNull(messages.getDescription("00001", "TEST_OTHER_UK"));

		String oracleText = "ORA-00001: unique constraint (APP.TEST_RECORD_UK) violated";
		// Although the text names the constraint as APP.TEST_RECORD_UK, the registered message is
		// found. The title is null, and the description is that message, a blank line, then the
		// full Oracle text.
		ErrorDescription description = HibernateUtil.getMessage(new SQLException(oracleText), "pt");
		assertNull(description.getTitle());
		assertEquals("O nome já existe.\n\n" + oracleText, description.getDescription());

		description = HibernateUtil.getMessage(new SQLException("ORA-20001: O registo está fechado.\nORA-06512: at line 3"), "pt");
		// For the ORA-20001 user text the description starts with a space, the text itself, and
		// three newlines.
		assertTrue(description.getDescription(), description.getDescription().startsWith(" O registo está fechado.\n\n\n"));

		// Called from the presentation layer, the text is HTML with the details behind a toggle, and
		// the stack trace only in developer mode
		SQLException fromPage = new SQLException(oracleText);
		// A single frame in the presentation package makes the exception look as if it was called
		// from a page.
		fromPage.setStackTrace(new StackTraceElement[] { new StackTraceElement("pt.bratevex.dif.presentation.Page", "show", "Page.java", 1) });
		String html = HibernateUtil.getMessage(fromPage, "pt").getDescription();
		assertTrue(html, html.startsWith(" <span class=\"bold font120\"> O nome já existe.</span><br /><a href=\"#\""));
		assertTrue(html, html.contains(">Detalhes</a>") && html.contains("<li><span class='font85 gray'>" + oracleText + "</span></li>"));
		// Outside developer mode the HTML holds no stack-trace line.
		assertFalse(html, html.contains("Page.java"));

		// setProperty returns the earlier value, which the finally block puts back, or clears if
		// there was none.
		String developerMode = System.setProperty("dif.developerMode", "true");
		try {
			assertTrue(HibernateUtil.getMessage(fromPage, "pt").getDescription().contains("at pt.bratevex.dif.presentation.Page.show(Page.java:1)"));
		} finally {
			if (developerMode == null) {
				System.clearProperty("dif.developerMode");
			} else {
				System.setProperty("dif.developerMode", developerMode);
			}
		}
	}
}
