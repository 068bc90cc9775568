/*
 * Runs one raw SQL statement over a Hibernate session's JDBC connection and can first log a
 * formatted copy. It begins and commits a transaction only when none is already active, so it
 * joins a caller's transaction when there is one. On an SQLException it closes the statement and
 * rolls back only a transaction it began itself. It then rethrows the error as DataSetException.
 */
package pt.bratevex.dif.model.sql;

import java.sql.SQLException;
import java.sql.Statement;

import org.hibernate.Session;
import org.hibernate.jdbc.util.BasicFormatterImpl;

import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.startup.DIFStartupConfiguration;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.dif.utils.logging.LoggingConfiguration;

public class SQLExecutor {

    public static void executeSQL(Session session, String sqlStatement) throws DataSetException {

        if (LoggingConfiguration.getDebugModelIfInitialized()) {
            reportLog(sqlStatement);
        }

        Statement stmt = null;
        // Read once before anything runs, so that commit and rollback only act on a transaction
        // this method opened and a caller's transaction is left for the caller to end.
        boolean wasTransactionOpend = session.getTransaction().isActive();
        try {
            if (!wasTransactionOpend) {
                session.beginTransaction();
            }
            stmt = session.connection().createStatement();
            // execute takes statements with or without rows; any result set is left unread.
            stmt.execute(sqlStatement);
            stmt.close();
            if (!wasTransactionOpend) {
                session.getTransaction().commit();
            }
        } catch (SQLException e) {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            if (!wasTransactionOpend) {
                session.getTransaction().rollback();
            }
            // In developer mode the failing statement is logged here only when debug logging did
            // not already print it on entry; its newlines are flattened so it fits on one log
            // line.
            if (DIFStartupConfiguration.getDeveloperMode() && !LoggingConfiguration.getDebugModelIfInitialized()) {
                DIFLogger.getLogger().info("Following sql statement has errors and throwed: " + e.getMessage());
                DIFLogger.getLogger().info(sqlStatement.replace("\n", " "));
            }
            throw new DataSetException(e);
        }
    }

    protected static void reportLog(String sqlQuery) {
        // After pretty-printing, each line after the first is indented by seven spaces.
        String logInfo = new BasicFormatterImpl().format(sqlQuery).replaceAll("\n", "\n       ");
        DIFLogger.getLogger().info(logInfo);
    }

}
