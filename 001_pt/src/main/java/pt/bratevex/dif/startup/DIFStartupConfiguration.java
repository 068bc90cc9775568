package pt.bratevex.dif.startup;

import java.util.Properties;

/**
 * Startup settings, read from system properties each time they are asked for: the modes
 * dif.developerMode, dif.testingMode and dif.replicaMode (off when unset) and the database
 * properties, given as dif.db.&lt;property&gt; (for example dif.db.hibernate.connection.url).
 */
public class DIFStartupConfiguration {

	public static final String DB_PROPERTIES_PREFIX = "dif.db.";

	/**
	 * @return the dif.db.* system properties with the prefix taken off; empty when none is set
	 */
	public static Properties getDbProps() {
		Properties dbProps = new Properties();

		// Read anew on each call; stringPropertyNames leaves out entries whose key or value is not
		// a String.
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith(DB_PROPERTIES_PREFIX)) {
				// The prefix is cut off, e.g. dif.db.hibernate.connection.url gives
				// hibernate.connection.url.
				dbProps.setProperty(name.substring(DB_PROPERTIES_PREFIX.length()), System.getProperty(name));
			}
		}

		return dbProps;
	}

	/**
	 * When on, misuses of the model fail at once instead of being only logged.
	 */
	public static boolean getDeveloperMode() {
		// Only the text "true", in any case, turns a mode on; any other value, or none, leaves it
		// off.
		return Boolean.getBoolean("dif.developerMode");
	}

	/**
	 * When on, the model connects to the database given by {@link #getDbProps()} whatever the
	 * data source's own configuration says.
	 */
	public static boolean getReplicaMode() {
		return Boolean.getBoolean("dif.replicaMode");
	}

	/**
	 * When on, misuses of the model fail at once, as in developer mode.
	 */
	public static boolean getTestingMode() {
		return Boolean.getBoolean("dif.testingMode");
	}

}
