package pt.bratevex.dif.utils.logging.performance;

import pt.bratevex.dif.model.jdbc.DatabaseConnectionSQLLogger;

/**
 * Performance logging settings, read from system properties each time they are asked for:
 * dif.logSlowDatabaseRequests and dif.trackDatabaseRequests (off when unset) and
 * dif.logSlowRequestsFromDurationInMilisecs (500 when unset).
 */
public class PerformanceLoggerConfiguration {

	/**
	 * Holds no state; only the duration getter needs the instance.
	 */
	private static final PerformanceLoggerConfiguration instance = new PerformanceLoggerConfiguration();

	public static PerformanceLoggerConfiguration getInstance() {
		return instance;
	}

	/**
	 * When on, connections are wrapped so every SQL execution is timed and logged.
	 */
	public static boolean getLogSlowDatabaseRequestsIfInitialized() {
		// Only the text "true", in any case, turns it on; read on each call, so a change counts
		// from the next check.
		return Boolean.getBoolean("dif.logSlowDatabaseRequests");
	}

	/**
	 * When on, connection opens and closes are counted in the connection statistics.
	 */
	public static boolean getTrackDatabaseRequestsIfInitialized() {
		return Boolean.getBoolean("dif.trackDatabaseRequests");
	}

	/**
	 * Executions taking at least this many milliseconds are kept as slow SQL.
	 */
	public long getLogSlowRequestsFromDurationInMilisecs() {
		// A value that is not a number falls back to the default, as an unset one does.
		return Long.getLong("dif.logSlowRequestsFromDurationInMilisecs", DatabaseConnectionSQLLogger.SLOW_QUERY_IN_MILISEC);
	}
}
