package pt.bratevex.utils.common;

/**
 * Number conversion helpers.
 */
public class NumericUtils {

	/**
	 * Any number, or a number's text, as a Long; null stays null.
	 */
	public static Long toLong(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Number) {
			// Fractions are cut, not rounded: 2.9 gives 2.
			return ((Number) value).longValue();
		}
		// After trimming, the text must be a whole number, else NumberFormatException; "2.9"
		// throws.
		return Long.valueOf(value.toString().trim());
	}
}
