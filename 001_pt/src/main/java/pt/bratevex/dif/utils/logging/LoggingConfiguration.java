package pt.bratevex.dif.utils.logging;

/**
 * Logging settings, read from system properties each time they are asked for (off when unset):
 * dif.debugModel, dif.auditDatabase and dif.activateOpenedConnectionsDumpOnError.
 */
public class LoggingConfiguration {

	/**
	 * Holds no state; every value is read from system properties on each call.
	 */
	private static final LoggingConfiguration instance = new LoggingConfiguration();

	public static LoggingConfiguration getInstance() {
		return instance;
	}

	/**
	 * When on, the model logs its SQL and Hibernate trace messages as info.
	 */
	public boolean getDebugModel() {
		// Only the text "true", in any case, turns a setting on.
		return Boolean.getBoolean("dif.debugModel");
	}

	/**
	 * Same value as getDebugModel; the instance exists from class loading, so it is never null
	 * here.
	 */
	public static boolean getDebugModelIfInitialized() {
		return instance.getDebugModel();
	}

	/**
	 * When on, inserts, updates and deletes of auditable entities are handed to the audit logger.
	 */
	public static boolean getAuditDatabaseIfInitialized() {
		return Boolean.getBoolean("dif.auditDatabase");
	}

	/**
	 * When on, a failure to get a connection dumps the connections still open.
	 */
	public static boolean getActivateOpenedConnectionsDumpOnErrorIfInitialized() {
		return Boolean.getBoolean("dif.activateOpenedConnectionsDumpOnError");
	}

}
