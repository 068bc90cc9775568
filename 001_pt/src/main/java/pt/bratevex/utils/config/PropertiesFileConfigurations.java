package pt.bratevex.utils.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Keeps each configuration section as the properties file
 * &lt;folder&gt;/&lt;repository&gt;/&lt;section&gt;.properties, under the folder named by the system
 * property dif.configurations.folder. Without that folder, or without the file, a section reads
 * as empty.
 */
public class PropertiesFileConfigurations implements IConfigurations {

	public static final String FOLDER_PROPERTY = "dif.configurations.folder";

	public Properties readConfiguration(String repository, String section) throws ConfigurationException {
		Properties properties = new Properties();
		File file = getFile(repository, section);

		if (file != null && file.isFile()) {
			try {
				InputStream in = new FileInputStream(file);
				try {
					properties.load(in);
				}
				finally {
					// Closed in finally, so a failed load still releases the file.
					in.close();
				}
			}
			catch (IOException e) {
				throw new ConfigurationException(e);
			}
		}

		return properties;
	}

	public void writeConfiguration(String repository, String section, Properties properties)
			throws ConfigurationException {
		File file = getFile(repository, section);

		// Unlike reading, writing without a folder fails.
		if (file == null) {
			throw new ConfigurationException("No configurations folder: set the system property " + FOLDER_PROPERTY);
		}

		try {
			// Creates the repository folder and any folders of a path section such as "Model/ds".
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				// The whole file is rewritten; keys absent from properties are gone.
				properties.store(out, null);
			}
			finally {
				out.close();
			}
		}
		catch (IOException e) {
			throw new ConfigurationException(e);
		}
	}

	/**
	 * @return the section's file, or null when no configurations folder is set
	 */
	private File getFile(String repository, String section) {
		String folder = System.getProperty(FOLDER_PROPERTY);

		if (folder == null || folder.trim().length() == 0) {
			return null;
		}

		// E.g. folder "cfg", repository "App" and section "Model/ds" give
		// cfg/App/Model/ds.properties.
		return new File(new File(folder, repository), section + ".properties");
	}

}
