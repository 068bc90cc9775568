package pt.bratevex.utils.common;

/**
 * String helpers of the framework; the plain checks and searches are handed on to commons-lang.
 */
public class StringUtils {

	/**
	 * Turns an identifier into words, e.g. "firstName" or "first_name" into "First Name" / "First name".
	 */
	public static String camelCaseToString(String value) {
		// A null value is not accepted: value.replace throws NullPointerException.
		StringBuffer result = new StringBuffer();

		// Underscores become spaces first. The split returns those spaces as tokens of their own,
		// and the blank check below drops them.
		for (String word : org.apache.commons.lang.StringUtils.splitByCharacterTypeCamelCase(value.replace('_', ' '))) {
			if (isNotBlank(word)) {
				if (result.length() > 0) {
					result.append(" ");
				}
				result.append(word);
			}
		}

		// Only the first letter is raised: "first_name" gives "first name", then "First name".
		return toUpperFirstChar(result.toString());
	}

	/**
	 * The wrappers below keep commons-lang's null handling: isBlank(null) and isEmpty(null) are
	 * true, and capitalize(null) is null.
	 */
	public static boolean isBlank(String value) {
		return org.apache.commons.lang.StringUtils.isBlank(value);
	}

	public static boolean isEmpty(String value) {
		return org.apache.commons.lang.StringUtils.isEmpty(value);
	}

	public static boolean isNotBlank(String value) {
		return org.apache.commons.lang.StringUtils.isNotBlank(value);
	}

	public static boolean isNotEmpty(String value) {
		return org.apache.commons.lang.StringUtils.isNotEmpty(value);
	}

	public static int lastIndexOf(String value, String searchValue) {
		return org.apache.commons.lang.StringUtils.lastIndexOf(value, searchValue);
	}

	/**
	 * The value as text, or the default value when it is null.
	 */
	public static String nvl(Object value, String defaultValue) {
		return value == null ? defaultValue : value.toString();
	}

	public static String replace(String value, String searchValue, String replacement) {
		return org.apache.commons.lang.StringUtils.replace(value, searchValue, replacement);
	}

	public static String substringAfterLast(String value, String separator) {
		return org.apache.commons.lang.StringUtils.substringAfterLast(value, separator);
	}

	public static String toLowerFirstChar(String value) {
		return org.apache.commons.lang.StringUtils.uncapitalize(value);
	}

	public static String toUpperFirstChar(String value) {
		return org.apache.commons.lang.StringUtils.capitalize(value);
	}

	/**
	 * The object's toString, or null for a null object.
	 */
	public static String toStringOrNull(Object value) {
		return value == null ? null : value.toString();
	}
}
