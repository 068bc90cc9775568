/*
 * Records executed SQL statements. logSQL wraps each statement in an SQLExecutionLog, reports it
 * to the flight recorder and offers it to a bounded slow-SQL ranking. logSQLError offers a failed
 * statement to the same ranking and appends it to a fixed-size queue of recent errors. The ranking
 * is a TreeSet ordered by average time together with a map from SQL text to its entry; both are
 * updated under the same locks, so each SQL string has at most one ranked entry.
 */
package pt.bratevex.dif.model.jdbc;

import java.sql.SQLException;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.collections4.queue.CircularFifoQueue;

import pt.bratevex.dif.flightrecorder.FlightRecorder;
import pt.bratevex.dif.utils.logging.performance.PerformanceLoggerConfiguration;

public class DatabaseConnectionSQLLogger {

	public static final long         SLOW_QUERY_IN_MILISEC                     = 500;
	private static final int         _TOTAL_ERRORS_TO_KEEP                     = 500;
	private static final int         _TOTAL_SLOW_SQL_TO_KEEP                   = 500;
	/**
	 * Orders by average execution time, slowest first, so last() is the fastest entry. Different
	 * statements with equal averages are ordered by their SQL, so the TreeSet keeps each of them.
	 */
	private final static Comparator<SQLExecutionLog> slowSQLComparator         = new Comparator<SQLExecutionLog>() {
		@Override
		public int compare(SQLExecutionLog o1, SQLExecutionLog o2) {
			int result = o2.getAverageExecutionTime().compareTo(o1.getAverageExecutionTime());
			return result != 0 ? result : o1.getSql().compareTo(o2.getSql());
		}
	};

	/**
	 * Holds at most 500 entries; when full, adding the 501st error evicts the oldest.
	 */
	private static CircularFifoQueue<SQLExecutionLog>    lastErrors   = new CircularFifoQueue<SQLExecutionLog>(_TOTAL_ERRORS_TO_KEEP);
	/**
	 * Stays null until the first statement reaches the threshold; until then getSlowSQL hands out
	 * a new empty set.
	 */
	private static TreeSet<SQLExecutionLog>              slowSQL      = null;
	/**
	 * Finds an existing entry by SQL text, since the TreeSet can only be searched by average time.
	 */
	private static Map<String, SQLExecutionLog>          slowSQLIndexBySQL  = new HashMap<String, SQLExecutionLog>();



	private static synchronized void addErrorToList(SQLExecutionLog error) {
		lastErrors.add(error);
	}

	public static CircularFifoQueue<SQLExecutionLog> getLastErrors() {
		return lastErrors;
	}

	public static TreeSet<SQLExecutionLog> getSlowSQL() {
		if (slowSQL == null)
			return new TreeSet<SQLExecutionLog>();
		else
			return slowSQL;
	}

	/**
	 * The threshold comes from PerformanceLoggerConfiguration. With a 500 ms threshold, a 300 ms
	 * run is ignored even if the same SQL is already ranked, and an 800 ms run is merged or added.
	 */
	private static synchronized void logSlowQuery(SQLExecutionLog sSQLLog) {
		if (sSQLLog.getAverageExecutionTime() >= PerformanceLoggerConfiguration.getInstance().getLogSlowRequestsFromDurationInMilisecs()) {

			if ( slowSQL == null )
				slowSQL = new TreeSet<SQLExecutionLog>(slowSQLComparator);

			synchronized ( slowSQL ){
				SQLExecutionLog previousLOG = slowSQLIndexBySQL.get(sSQLLog.getSql());
				// The entry is removed before incrementExecutions changes its average, because its
				// place in the TreeSet depends on that average; re-adding then sorts it into its
				// new position.
				if ( previousLOG != null ){
					slowSQL.remove(previousLOG);
					previousLOG.incrementExecutions(sSQLLog.getAverageExecutionTime());
					slowSQL.add(previousLOG);
				} else {
					slowSQL.add(sSQLLog);
					slowSQLIndexBySQL.put(sSQLLog.getSql(), sSQLLog);
				}
				// Keep only the slowest entries, dropping the fastest one when over the limit
				if ( slowSQL.size() > _TOTAL_SLOW_SQL_TO_KEEP ){
					SQLExecutionLog lastElement = slowSQL.last();
					slowSQL.remove(lastElement);
					slowSQLIndexBySQL.remove(lastElement.getSql());
				}
			}
		}
	}

	public static void logSQL(Date date, String contextID, String sql, long duration) {
		SQLExecutionLog sSQLLog = new SQLExecutionLog(date, contextID, sql, duration);
		
		// Only this path reports to the flight recorder; failed statements go to the error queue
		// instead.
		FlightRecorder.reportSQL(sSQLLog);
		
		logSlowQuery(sSQLLog);

	}

	public static void logSQLError(Date date, SQLException exception, String contextID, String sql, long duration) {
		SQLExecutionLog sqlError = new SQLExecutionLog(date, contextID, sql, duration, exception);
		logSlowQuery(sqlError);

		addErrorToList(sqlError);
	}

}
