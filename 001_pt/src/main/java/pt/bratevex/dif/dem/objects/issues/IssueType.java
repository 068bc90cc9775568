package pt.bratevex.dif.dem.objects.issues;

/**
 * How serious a usage issue is.
 */
public enum IssueType {
	/**
	 * Declared from most to least serious, which ordinal comparisons follow.
	 */
	ERROR,
	WARN,
	INFO
}
