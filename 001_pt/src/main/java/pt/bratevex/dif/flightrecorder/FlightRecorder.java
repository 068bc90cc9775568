package pt.bratevex.dif.flightrecorder;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.queue.CircularFifoQueue;

import pt.bratevex.dif.model.jdbc.SQLExecutionLog;

/**
 * Keeps the most recent SQL executions reported by the statement proxies, so they can be read
 * back; once 500 are held, each new one evicts the oldest.
 */
public class FlightRecorder {

	/**
	 * CircularFifoQueue is not thread-safe, which is why every access is synchronized on the
	 * class.
	 */
	private static CircularFifoQueue<SQLExecutionLog> reportedSQL = new CircularFifoQueue<SQLExecutionLog>(500);

	/**
	 * A copy of the recent executions, oldest first.
	 */
	public static synchronized List<SQLExecutionLog> getReportedSQL() {
		// Copied so that callers can iterate without holding the lock.
		return new ArrayList<SQLExecutionLog>(reportedSQL);
	}

	public static synchronized void reportSQL(SQLExecutionLog sqlLog) {
		reportedSQL.add(sqlLog);
	}
}
