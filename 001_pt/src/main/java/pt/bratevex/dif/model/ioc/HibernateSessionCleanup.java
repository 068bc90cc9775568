/*
 * Ends the Hibernate work left over after a controller run. For every session factory known to
 * HibernateUtil it takes the current session and, if a transaction is still active, commits it
 * when the run succeeded or rolls it back when it did not. A failed commit falls back to a
 * rollback. In developer mode an auto-commit is reported on the context as a MissingCommit issue,
 * so code that forgot to commit becomes visible. Sessions are closed only when the three-argument
 * doTask is called with close set.
 */
package pt.bratevex.dif.model.ioc;

import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

import pt.bratevex.dif.controller.interfaces.IControllerCleanupTask;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.objects.issues.IssueType;
import pt.bratevex.dif.model.hibernate.HibernateUtil;
import pt.bratevex.dif.startup.DIFStartupConfiguration;
import pt.bratevex.dif.utils.logging.DIFLogger;

public class HibernateSessionCleanup implements IControllerCleanupTask {

	public HibernateSessionCleanup() {
		super();
	}

	/**
	 * Cleanup task entry point; it never closes sessions and only ends pending transactions.
	 */
	public void doTask(IDIFContext context, boolean success) {
		doTask(context, success, false);
	}

	public void doTask(IDIFContext context, boolean success, boolean close) {
		for (Map.Entry<String, SessionFactory> entry : HibernateUtil.getSessionFactories().entrySet()) {
			Session session = entry.getValue().getCurrentSession();
			if (session.isOpen()) {
				Transaction transaction = session.getTransaction();
				if (transaction.isActive()) {
					if (success) {
						try {
							if (DIFStartupConfiguration.getDeveloperMode()) {
								String error = "DIFModel(" +
										entry.getKey() + "): Pending transaction auto commited " +
										(context != null ? "Stage: " + context.getStage() : "");
								if (context != null) {
									context.reportIssue("MissingCommit", IssueType.WARN, error, null, false);
								}
								DIFLogger.getLogger().info(error);
							}
							transaction.commit();
						} catch (HibernateException e) {
							e.printStackTrace();
							if (DIFStartupConfiguration.getDeveloperMode()) {
								String error = "DIFModel(" +
										entry.getKey() + "): Rolled back pending transaction after failed auto-commit " +
										(context != null ? "Stage: " + context.getStage() : "");
								if (context != null) {
									context.reportIssue("MissingCommit", IssueType.ERROR, error, e);
								}
								DIFLogger.getLogger().error(error);
							}
							// The exception is not rethrown after the rollback, so cleanup goes on
							// with the remaining session factories.
							transaction.rollback();
						}
					} else {
						transaction.rollback();
						DIFLogger.getLogger()
								.info("DIFModel(" +
										entry.getKey() + "): Rolled back pending transaction " +
										(context != null ? "Stage: " + context.getStage() : ""));
					}
				}
				if (session.isOpen() && close) {
					session.close();
				}
			}

		}

	}

}
