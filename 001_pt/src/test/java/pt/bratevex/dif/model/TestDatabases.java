package pt.bratevex.dif.model;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The local test databases, as test-databases.properties names them; a system property of the same
 * name overrides an entry.
 */
public class TestDatabases {

	private static Properties properties;

	public static synchronized String get(String name) {
		// Loaded once, on the first call; synchronized keeps concurrent tests from loading it
		// twice.
		if (properties == null) {
			properties = new Properties();
			try (InputStream in = TestDatabases.class.getResourceAsStream("/test-databases.properties")) {
				properties.load(in);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		// The file's entry is only the default, so a -D system property of that name wins.
		return System.getProperty(name, properties.getProperty(name));
	}

	/** Opens a connection to "postgresql" or "mysql". */
	public static Connection connect(String database) throws SQLException {
		// The keys read are "<database>.url", ".user" and ".password".
		return DriverManager.getConnection(get(database + ".url"), get(database + ".user"), get(database + ".password"));
	}
}
