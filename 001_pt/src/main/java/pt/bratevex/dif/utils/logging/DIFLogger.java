package pt.bratevex.dif.utils.logging;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pt.bratevex.log.LogLevel;

/**
 * The framework's logger: one shared instance, handing every message on to the commons-logging
 * log named "DIF".
 */
public class DIFLogger {

	/**
	 * Created when the class loads; the private constructor keeps it the only instance.
	 */
	private static final DIFLogger logger = new DIFLogger();

	/**
	 * All output goes to the one log named "DIF", so its level is set under that name.
	 */
	private final Log log = LogFactory.getLog("DIF");

	private DIFLogger() {}

	public static DIFLogger getLogger() {
		return logger;
	}

	public void trace(Object message) {
		log.trace(message);
	}

	public void debug(Object message) {
		log.debug(message);
	}

	public void info(Object message) {
		log.info(message);
	}

	public void warn(Object message) {
		log.warn(message);
	}

	public void error(Object message) {
		log.error(message);
	}

	public void fatal(Object message) {
		log.fatal(message);
	}

	public boolean isTraceEnabled() {
		return log.isTraceEnabled();
	}

	public boolean isDebugEnabled() {
		return log.isDebugEnabled();
	}

	public boolean isInfoEnabled() {
		return log.isInfoEnabled();
	}

	public boolean isWarnEnabled() {
		return log.isWarnEnabled();
	}

	public boolean isErrorEnabled() {
		return log.isErrorEnabled();
	}

	public boolean isFatalEnabled() {
		return log.isFatalEnabled();
	}

	/**
	 * Logs the message at the given level; a level other than DEBUG, INFO or WARN logs as an error.
	 */
	public void log(LogLevel level, Object message) {
		// ERROR, and a null level, match no branch and log as errors; trace and fatal are never
		// reached through this method.
		if (level == LogLevel.DEBUG) {
			debug(message);
		}
		else if (level == LogLevel.INFO) {
			info(message);
		}
		else if (level == LogLevel.WARN) {
			warn(message);
		}
		else {
			error(message);
		}
	}

}
