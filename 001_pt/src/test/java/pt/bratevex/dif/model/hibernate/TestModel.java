package pt.bratevex.dif.model.hibernate;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.hibernate.SessionFactory;

import pt.bratevex.dif.model.TestDatabases;
import pt.bratevex.dif.model.utils.AbstractBeanAttributesDefinition;
import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.IBeanAttributesDefinition;
import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.config.PropertiesFileConfigurations;

/**
 * The Hibernate model of the tests: data source "testmodel" (testmodel.cfg.xml and
 * testmodel.hbm.xml on the test classpath, mapping TestOwner, TestItem with its owner and TestLine
 * with the composite id TestLineId) on the local PostgreSQL. open() writes the connection settings
 * as the configuration section dif2/Model/testmodel in a temporary dif.configurations.folder and
 * gets the factory from HibernateUtil, whose hbm2ddl creates the tables test_owner, test_item and
 * test_line; close() closes the factory, which drops them.
 */
public class TestModel {

	public static final String DATASOURCE = "testmodel";

	/**
	 * @return the connection settings of the local PostgreSQL, in the aliases HibernateUtil reads
	 */
	public static Properties connectionSettings() {
		Properties settings = new Properties();
		// Every setting comes from the test database configuration for PostgreSQL.
		settings.setProperty("url", TestDatabases.get("postgresql.url"));
		settings.setProperty("username", TestDatabases.get("postgresql.user"));
		// An empty password is left out rather than written as an empty property.
		if (!TestDatabases.get("postgresql.password").isEmpty()) {
			settings.setProperty("password", TestDatabases.get("postgresql.password"));
		}
		settings.setProperty("sqldialect", "postgresql");
		// Keeps the connection pool at a minimum of one connection.
		settings.setProperty("hibernate.c3p0.min_size", "1");
		return settings;
	}

	/**
	 * @return the data source's factory, built from the configuration section written here
	 */
	public static SessionFactory open() throws IOException, ConfigurationException {
		// A fresh temporary folder per call, so the settings written here do not go into the
		// folder set for the run.
		File folder = Files.createTempDirectory("test_configurations").toFile();
		String previousFolder = System.getProperty(PropertiesFileConfigurations.FOLDER_PROPERTY);

		// PropertiesFileConfigurations finds its folder through this property. It must be set
		// before the write and before the factory reads the section.
		System.setProperty(PropertiesFileConfigurations.FOLDER_PROPERTY, folder.getPath());
		try {
			new PropertiesFileConfigurations().writeConfiguration(HibernateUtil.REPOSITORY_CONFIG_ID,
					HibernateUtil.REPOSITORY_SECTION_ID + "/" + DATASOURCE, connectionSettings());
			return HibernateUtil.getSessionFactory(DATASOURCE);
		} finally {
			// Restores the previous folder, or clears the property if there was none, even when
			// building the factory fails.
			if (previousFolder == null) {
				System.clearProperty(PropertiesFileConfigurations.FOLDER_PROPERTY);
			} else {
				System.setProperty(PropertiesFileConfigurations.FOLDER_PROPERTY, previousFolder);
			}
			// Reverse order deletes the deepest paths first, so each folder is empty before it is
			// removed.
			Files.walk(folder.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	/**
	 * Closes every factory of the data source (dropping the tables) and forgets them, so the next
	 * open builds anew.
	 */
	public static void close() {
		// Removing through the iterator lets entries go during the loop. Every key starting with
		// the data source name is closed.
		for (Iterator<Map.Entry<String, SessionFactory>> factories = HibernateUtil.getSessionFactories().entrySet().iterator(); factories.hasNext();) {
			Map.Entry<String, SessionFactory> factory = factories.next();

			if (factory.getKey().startsWith(DATASOURCE)) {
				factory.getValue().close();
				factories.remove();
			}
		}
		// Also drops the stored configurations under testmodel/, so the next open reads the newly
		// written settings.
		HibernateUtil.getFactoryConfigurations().keySet().removeIf(key -> key.startsWith(DATASOURCE + "/"));
	}

	/**
	 * @return the first column of the rows the SQL selects, read over a plain JDBC connection (so
	 *         only committed data is seen)
	 */
	public static List<Object> select(String sql) throws SQLException {
		List<Object> values = new ArrayList<Object>();

		// try-with-resources closes the connection and the result set, even when the query fails.
		try (Connection connection = TestDatabases.connect("postgresql"); ResultSet rows = connection.createStatement().executeQuery(sql)) {
			while (rows.next()) {
				// JDBC column indices start at 1.
				values.add(rows.getObject(1));
			}
		}
		return values;
	}

	/**
	 * @return the definitions of the given attributes, for the test entities
	 */
	static IBeanAttributesDefinition definitions(final AttributeDefinition... attributes) {
		// Each call returns its own definitions object, filled from the given attributes by name.
		return new AbstractBeanAttributesDefinition() {

			@Override
			protected CaseInsensitiveHashMap<AttributeDefinition> createDefinitionsMap() {
				CaseInsensitiveHashMap<AttributeDefinition> definitions = new CaseInsensitiveHashMap<AttributeDefinition>();

				for (AttributeDefinition attribute : attributes) {
					definitions.put(attribute.getName(), attribute);
				}
				return definitions;
			}
		};
	}
}
