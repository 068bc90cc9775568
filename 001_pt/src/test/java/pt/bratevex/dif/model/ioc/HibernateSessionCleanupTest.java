/*
 * Checks the cleanup task that runs at the end of a request. Each test opens a transaction through
 * the current session and saves an owner without committing. It then runs the task and reads
 * test_owner over a separate JDBC connection, so only committed rows count. Both tests share one
 * factory, opened before the class and closed after it.
 */
package pt.bratevex.dif.model.ioc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pt.bratevex.dif.controller.interfaces.IControllerCleanupTask;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.dem.objects.issues.IssueType;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.hibernate.TestModel;
import pt.bratevex.dif.model.hibernate.TestOwner;

/**
 * The end-of-request cleanup task that ends the transactions a request left pending.
 */
public class HibernateSessionCleanupTest {

	/**
	 * Shared by both tests. It is set in open before any test runs.
	 */
	private static SessionFactory factory;

	@BeforeClass
	public static void open() throws Exception {
		factory = TestModel.open();
	}

	@AfterClass
	public static void close() {
		// Closing the factory also drops the test tables, so owners saved here do not outlive the
		// class.
		TestModel.close();
	}

	private static void saveWithoutCommit(TestOwner owner) {
		// Uses the factory's current session, the same one the cleanup task then finds with its
		// transaction still open.
		Session session = factory.getCurrentSession();
		session.beginTransaction();
		session.save(owner);
	}

	@Test
	public void aPendingTransactionIsCommittedOnSuccessAndRolledBackOtherwise() throws Exception {
		// Looks the task up in the IoC registry by the id "hibernateModel", and checks that it is
		// a HibernateSessionCleanup.
		IControllerCleanupTask cleanup = (IControllerCleanupTask) DIFIoCRegistry.getRegistry().getImplementation(IControllerCleanupTask.class,
				"hibernateModel");
		assertTrue(cleanup instanceof HibernateSessionCleanup);

		saveWithoutCommit(new TestOwner(1, "Ana", 30));
		// With true, the pending save of owner 1 is committed, as the final assertion requires.
		// The context is null here.
		cleanup.doTask(null, true);
		saveWithoutCommit(new TestOwner(2, "Bruno", 25));
		// With false, the pending save of owner 2 is discarded, so only owner 1's name remains.
		cleanup.doTask(null, false);

		assertEquals(Arrays.asList("Ana"), TestModel.select("select name from test_owner where id in (1, 2)"));
	}

	@Test
	public void developerModeReportsTheMissingCommit() throws Exception {
		final List<String> issues = new ArrayList<String>();
		// A minimal context that reports stage "stage1" and has no session. It records each
		// reported issue as "id type description".
		IDIFContext context = new IDIFContext() {

			public String getStage() {
				return "stage1";
			}

			public IDIFSession getSession() {
				return null;
			}

			public void reportIssue(String issueID, IssueType type, String description, Exception exception) {
				// Forwards to the five-argument form, so both overloads record an issue the same
				// way.
				reportIssue(issueID, type, description, exception, true);
			}

			public void reportIssue(String issueID, IssueType type, String description, Exception exception, boolean showStackTrace) {
				issues.add(issueID + " " + type + " " + description);
			}
		};

		// Turns developer mode on only around the task. The finally block clears it again, so the
		// property does not reach other tests.
		System.setProperty("dif.developerMode", "true");
		try {
			saveWithoutCommit(new TestOwner(3, "Carla", 41));
			// A fresh task is built directly, with a real context and a third flag, instead of the
			// one from the registry.
			new HibernateSessionCleanup().doTask(context, true, true);
		} finally {
			System.clearProperty("dif.developerMode");
		}

		// Expects exactly one warning, which names the data source and the stage.
		assertEquals(Arrays.asList("MissingCommit WARN DIFModel(testmodel): Pending transaction auto commited Stage: stage1"), issues);
		// The warning does not stop the commit: owner 3 is visible to a plain JDBC read.
		assertEquals(Arrays.asList("Carla"), TestModel.select("select name from test_owner where id = 3"));
	}
}
