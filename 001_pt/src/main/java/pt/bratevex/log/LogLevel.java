package pt.bratevex.log;

/**
 * Severity levels a message can be logged with, from the most to the least verbose.
 */
public enum LogLevel {
	/**
	 * DIFLogger.log handles DEBUG, INFO and WARN by identity; any other constant logs as an error.
	 */
	DEBUG,
	INFO,
	WARN,
	ERROR
}
