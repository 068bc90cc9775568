/*
 * Adapts the controller cleanup hook to DatabaseSessionFactory, always reporting rolled-back work.
 * The commit flag chooses commit or rollback, and the deleted flag is passed as the close
 * argument.
 */
package pt.bratevex.dif.model.jdbc;

import pt.bratevex.dif.controller.interfaces.IControllerCleanupTask;
import pt.bratevex.dif.controller.interfaces.IDIFContext;

public class DatabaseSessionFactoryCleanUpTask implements IControllerCleanupTask {

	public static void cleanUpConnectionsForCurrentThread(
			IDIFContext context, boolean success) {
		DatabaseSessionFactory.cleanUpConnectionsForCurrentThread(context,
				success, false, true);
	}

	@Override
	public void doTask(IDIFContext context, boolean commit) {
		cleanUpConnectionsForCurrentThread(context, commit);
	}

	@Override
	public void doTask(IDIFContext context, boolean commit, boolean deleted) {
		DatabaseSessionFactory.cleanUpConnectionsForCurrentThread(context,
				commit, deleted, true);
	}
}
