package pt.bratevex.dif.exception;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;

import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.log.LogLevel;

/**
 * Exception that describes a misuse or failure with named context values, rendered into its
 * description and logged at a chosen level.
 */
public class BusinessException extends Exception {

	private static final long serialVersionUID = 6530952180127746915L;

	/**
	 * Insertion order fixes the rendering order. Replacing a name keeps the position it was first
	 * added at.
	 */
	private final Map<String, Object> exceptionContext = new LinkedHashMap<String, Object>();

	public BusinessException(String message) {
		super(message);
	}

	public BusinessException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Adds a named value to the context, replacing any value of the same name.
	 *
	 * @return this exception, so calls can be chained
	 */
	public BusinessException addToExceptionContext(String name, Object value) {
		exceptionContext.put(name, value);
		return this;
	}

	/**
	 * The message followed by one "name = value" line for each context value, in the order they
	 * were added.
	 */
	public String getRenderedExceptionContext() {
		// valueOf turns a null message into "null" instead of failing.
		StringBuilder rendered = new StringBuilder(String.valueOf(getMessage()));

		for (Map.Entry<String, Object> entry : exceptionContext.entrySet()) {
			rendered.append("\n").append(entry.getKey()).append(" = ").append(entry.getValue());
		}

		return rendered.toString();
	}

	/**
	 * Logs the rendered context, and the stack trace of the cause when there is one, at the given
	 * level.
	 */
	public void log(LogLevel level) {
		String text = getRenderedExceptionContext();

		if (getCause() != null) {
			// Only the cause's stack trace is logged, never this exception's own.
			text += "\n" + ExceptionUtils.getFullStackTrace(getCause());
		}

		DIFLogger.getLogger().log(level, text);
	}

}
