package pt.bratevex.utils.common;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Runtime helpers: stack traces rendered as HTML and the application code behind the current thread.
 */
public class SystemUtils {

	/**
	 * Packages of the JDK, the libraries and this framework, skipped when looking for the calling code.
	 */
	private static final String[] FRAMEWORK_PACKAGES = {"java.", "javax.", "sun.", "com.sun.", "jdk.", "org.hibernate.",
			"org.apache.", "com.mchange.", "org.postgresql.", "com.mysql.", "pt.bratevex.dif.", "pt.bratevex.utils."};

	/**
	 * The exception's text followed by its stack, one HTML line per element.
	 */
	public static String getStackTraceHTML(Exception exception) {
		// Escaping keeps names such as "<init>" from being read as HTML tags.
		return StringEscapeUtils.escapeHtml(exception.toString()) + "<br/>\n" + getStackTraceListHTML(exception.getStackTrace());
	}

	/**
	 * One HTML line per element, e.g. "&amp;nbsp;&amp;nbsp;at pt.x.MyClass.run(MyClass.java:10)&lt;br/&gt;".
	 */
	public static StringBuffer getStackTraceListHTML(StackTraceElement[] stackTrace) {
		StringBuffer result = new StringBuffer();

		for (StackTraceElement element : stackTrace) {
			result.append("&nbsp;&nbsp;at ").append(StringEscapeUtils.escapeHtml(element.toString())).append("<br/>\n");
		}

		return result;
	}

	/**
	 * The first frame of the current thread's stack outside the JDK, the libraries and this framework, e.g.
	 * "(from pt.x.MyStage.execute:42)"; empty when the stack holds no such frame.
	 */
	public static String getWhoIsRunningSQL() {
		// The first frames are Thread.getStackTrace and this method, which the "java." and
		// "pt.bratevex.utils." prefixes skip.
		for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
			// Prefix order does not matter; adding a package hides its frames from the result.
			if (!org.apache.commons.lang.StringUtils.startsWithAny(element.getClassName(), FRAMEWORK_PACKAGES)) {
				// The line number is negative when unknown, e.g. for native methods.
				return "(from " + element.getClassName() + "." + element.getMethodName() + ":" + element.getLineNumber() + ")";
			}
		}

		return "";
	}
}
