package pt.bratevex.utils.config;

/**
 * Raised when a configuration section cannot be read or written.
 */
public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 2871305874203149562L;

	public ConfigurationException(String message) {
		super(message);
	}

	/**
	 * Wraps the I/O failure met while reading or writing a section file.
	 */
	public ConfigurationException(Throwable cause) {
		super(cause);
	}

}
