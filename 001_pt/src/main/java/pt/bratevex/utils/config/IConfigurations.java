package pt.bratevex.utils.config;

import java.util.Properties;

/**
 * Reads and writes configuration sections, each a set of properties named by a repository and a
 * section (the section may be a path such as "Model/ds").
 */
public interface IConfigurations {

	/**
	 * @return the section's properties; empty when the section was never written
	 */
	public Properties readConfiguration(String repository, String section) throws ConfigurationException;

	/**
	 * Replaces the section's properties with the given ones.
	 */
	public void writeConfiguration(String repository, String section, Properties properties)
			throws ConfigurationException;

}
