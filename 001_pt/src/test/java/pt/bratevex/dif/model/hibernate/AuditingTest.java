/*
 * Drives the audit path end to end. A stub context is handed to the registered before-execute
 * interceptor, which sets the audit user and stage for the thread. Saves, updates and deletes of
 * TestAudited then go through Hibernate, while the test logger from the IoC registry collects one
 * line per change. Auditing is switched by system properties that each test sets and the
 * after-test hook clears, along with the thread's audit user and process name and the logger's
 * list. Other checks cover an update trigger, the registered default logger and a write with no
 * audit user.
 */
package pt.bratevex.dif.model.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pt.bratevex.dif.controller.interceptors.IDIFInterpectorBeforeExecute;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.dem.objects.issues.IssueType;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.TestUserSession;
import pt.bratevex.dif.model.ioc.DIFModelModule;
import pt.bratevex.dif.utils.logging.AuditContext;
import pt.bratevex.utils.ioc.modules.IoCRegistry;

/**
 * The request's user and stage, set by the IoC registry's before-execute interceptor, and
 * each change of an audited entity with its changed attributes reach the audit logger.
 */
public class AuditingTest {

	private static SessionFactory factory;
	/**
	 * The logger instance handed out by the registry, so its recorded lines can be asserted and
	 * cleared.
	 */
	private static TestAuditingLogger logger;

	@BeforeClass
	public static void open() throws Exception {
		factory = TestModel.open();
		logger = (TestAuditingLogger) DIFIoCRegistry.getRegistry().getImplementation(IAuditingLogger.class);

		Session session = factory.getCurrentSession();
		session.beginTransaction();
		session.save(new TestOwner(1, "Ana", 30));
		session.save(new TestOwner(2, "Bruno", 25));
		session.getTransaction().commit();
	}

	@AfterClass
	public static void close() {
		TestModel.close();
	}

	@After
	public void clear() {
		// Cleared after each test because system properties and thread-bound audit data outlive
		// the test and would leak into the next one.
		System.clearProperty("dif.auditDatabase");
		System.clearProperty("dif.appName");
		System.clearProperty("dif.developerMode");
		AuditContext.setUserForCurrentThread(null);
		AuditContext.setProcessNameForCurrentThread(null);
		logger.changes.clear();
	}

	/** Runs the controller's before-execute interceptor for a request of the stage and session. */
	private static void startRequest(final String stage, final IDIFSession session) {
		// Only the stage and session are supplied; both issue-reporting methods do nothing.
		IDIFContext context = new IDIFContext() {

			public String getStage() {
				return stage;
			}

			public IDIFSession getSession() {
				return session;
			}

			public void reportIssue(String issueID, IssueType type, String description, Exception exception) {
			}

			public void reportIssue(String issueID, IssueType type, String description, Exception exception, boolean showStackTrace) {
			}
		};
		((IDIFInterpectorBeforeExecute) DIFIoCRegistry.getRegistry().getImplementation(IDIFInterpectorBeforeExecute.class,
				DIFInterceptorHibernateSetUserForThreadSession.class.getSimpleName())).executeBefore(context);
	}

	@Test
	public void changesOfAnAuditedEntityReachTheAuditLoggerWithTheRequestUserAndStage() throws Exception {
		System.setProperty("dif.auditDatabase", "true");
		System.setProperty("dif.appName", "test_app");
		// The session's user and the stage name set here appear in each audit line below.
		startRequest("enrolment", new TestUserSession("ana"));

		Session session = factory.getCurrentSession();
		session.beginTransaction();
		// load gives a reference to owner 1 without reading it, enough to set the relation.
		session.save(new TestAudited(1, "first", (TestOwner) session.load(TestOwner.class, 1L)));
		session.getTransaction().commit();

		session = factory.getCurrentSession();
		session.beginTransaction();
		TestAudited audited = (TestAudited) session.get(TestAudited.class, 1L);
		// Changing name and owner in one transaction gives one update line listing both, with the
		// relation logged by owner id.
		audited.setName("second");
		audited.setOwner((TestOwner) session.load(TestOwner.class, 2L));
		session.getTransaction().commit();

		// A session with no user is logged as «Anonymous», and the stage becomes cleanup.
		startRequest("cleanup", new TestUserSession(null));
		session = factory.getCurrentSession();
		session.beginTransaction();
		// A delete logs each attribute going from its value to null.
		session.delete(session.get(TestAudited.class, 1L));
		session.getTransaction().commit();

		// Each line holds operation, entity, id, user, app name and stage, then old -> new for
		// each changed attribute.
		assertEquals(Arrays.asList("insert TestAudited 1 by ana in test_app stage:enrolment: name null -> first; owner.id null -> 1;",
				"update TestAudited 1 by ana in test_app stage:enrolment: name first -> second; owner.id 1 -> 2;",
				"delete TestAudited 1 by «Anonymous» in test_app stage:cleanup: name second -> null; owner.id 2 -> null;"), logger.changes);
	}

	@Test
	public void whatAnUpdateTriggerChangesIsWrittenWithTheUpdate() throws Exception {
		// The trigger renames only entity 4 and returns true only for it.
		DIFModel.registerTrigger(TestAudited.class, DMLOperation.UPDATE, (audited, operation) -> {
			audited.setName(audited.getId() == 4L ? "by trigger" : audited.getName());
			return audited.getId() == 4L;
		});
		Session session = factory.getCurrentSession();
		session.beginTransaction();
		session.save(new TestAudited(4, "first", null));
		session.getTransaction().commit();

		// Only the owner changes here: the name that the trigger changes is written too
		session = factory.getCurrentSession();
		session.beginTransaction();
		((TestAudited) session.get(TestAudited.class, 4L)).setOwner((TestOwner) session.load(TestOwner.class, 1L));
		session.getTransaction().commit();
		// The stored name is the trigger's, although only the owner was set in the transaction.
		assertEquals(Arrays.asList("by trigger"), TestModel.select("select name from test_audited where id = 4"));
	}

	@Test
	public void auditingOffTheNoLogDefaultAndAMissingAuditUser() throws Exception {
		// With database auditing off nothing is logged
		startRequest("enrolment", new TestUserSession("ana"));
		Session session = factory.getCurrentSession();
		session.beginTransaction();
		session.save(new TestAudited(2, "unaudited", null));
		session.getTransaction().commit();
		assertTrue(logger.changes.isEmpty());

		// The registered default audits nothing
		IAuditingLogger noLog = (IAuditingLogger) new IoCRegistry(Arrays.asList(new DIFModelModule())).getImplementation(IAuditingLogger.class);
		assertFalse(noLog.isAuditableEntity(TestAuditingLogger.AUDITED_ENTITY));

		// Without an audit user a change is refused in developer mode, and only logged otherwise
		AuditContext.setUserForCurrentThread(null);
		System.setProperty("dif.developerMode", "true");
		session = factory.getCurrentSession();
		session.beginTransaction();
		try {
			session.save(new TestAudited(3, "refused", null));
			fail();
		} catch (RuntimeException e) {
			// The thrown exception wraps a BusinessException, and the audit message is on that
			// cause.
			assertEquals("No Audit information available for current Thread", ((BusinessException) e.getCause()).getMessage());
		} finally {
			session.getTransaction().rollback();
		}
		System.clearProperty("dif.developerMode");
		session = factory.getCurrentSession();
		session.beginTransaction();
		// Without developer mode the same kind of save goes through, so rows 2 and 3 are both
		// stored.
		session.save(new TestAudited(3, "saved", null));
		session.getTransaction().commit();
		assertEquals(Arrays.asList(2L, 3L), TestModel.select("select id from test_audited where id in (2, 3) order by id"));
	}
}
