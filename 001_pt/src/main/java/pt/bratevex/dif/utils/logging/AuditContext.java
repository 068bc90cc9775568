package pt.bratevex.dif.utils.logging;

/**
 * Who is changing data: the user and process set for the current thread, and the application name
 * (system property dif.appName), recorded with every audited change.
 */
public class AuditContext {

	/**
	 * Per thread: values set on one thread are unseen on others, the jobs thread included; null
	 * until set, and kept until replaced.
	 */
	private static final ThreadLocal<String> processName = new ThreadLocal<String>();
	private static final ThreadLocal<String> user = new ThreadLocal<String>();

	public static String getAppName() {
		return System.getProperty("dif.appName");
	}

	public static String getProcessNameForCurrentThread() {
		return processName.get();
	}

	public static String getUserForCurrentThread() {
		return user.get();
	}

	public static void setProcessNameForCurrentThread(String name) {
		processName.set(name);
	}

	public static void setUserForCurrentThread(String userID) {
		user.set(userID);
	}

}
