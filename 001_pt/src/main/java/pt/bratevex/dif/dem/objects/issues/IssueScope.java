package pt.bratevex.dif.dem.objects.issues;

/**
 * When a usage issue was found: while loading classes or while running.
 */
public enum IssueScope {
	/**
	 * The declaration order sets ordinal() and compareTo.
	 */
	LOADTIME,
	RUNTIME
}
