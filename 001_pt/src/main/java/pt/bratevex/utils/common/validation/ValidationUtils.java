package pt.bratevex.utils.common.validation;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;
import java.util.regex.Pattern;

import pt.bratevex.utils.common.DateUtils;

/**
 * Checks a value in memory against a filter operation, the way the SQL filters would in the database.
 */
public class ValidationUtils {

	/**
	 * Tells whether the object passes the operation with the given filter values. The values are text read
	 * as the object's type: numbers compare numerically, dates as simple dates ("dd/MM/yyyy"), booleans as
	 * booleans, anything else as its text. As in SQL, a null object passes only IS_NULL, and a missing value
	 * matches nothing. IN / NOT_IN take comma separated values ("1,2,3"); LIKE / NOT_LIKE ignore case, read
	 * % and _ as wildcards and, when the value has no %, look for it anywhere ("ana" is "%ana%").
	 * BETWEEN includes both ends. With no operation (a filter that only SQL can run) the object passes.
	 */
	public static boolean isObjectValid(Object object, FilterOperation operation, String value, String value2) {
		if (operation == null) {
			return true;
		}
		// These null checks come before the guard below because they are the only operations a
		// null object can pass.
		if (operation == FilterOperation.IS_NULL) {
			return object == null;
		}
		if (operation == FilterOperation.IS_NOT_NULL) {
			return object != null;
		}
		// NOT_EQUALS, NOT_IN and NOT_LIKE fail here too, as in SQL a negation involving null is
		// not true.
		if (object == null || value == null) {
			return false;
		}

		switch (operation) {
			case EQUALS					: return compare(object, value) == 0;
			case EQUALS_INSENSITIVE		: return object instanceof String ? ((String) object).equalsIgnoreCase(value) : compare(object, value) == 0;
			case NOT_EQUALS				: return compare(object, value) != 0;
			case GRATER_THAN			: return compare(object, value) > 0;
			case GRATER_OR_EQUALS_THAN	: return compare(object, value) >= 0;
			case LESSER_THAN			: return compare(object, value) < 0;
			case LESSER_OR_EQUALS_THAN	: return compare(object, value) <= 0;
			case LIKE					: return isLike(object, value);
			case NOT_LIKE				: return !isLike(object, value);
			case IN						: return isIn(object, value);
			case NOT_IN					: return !isIn(object, value);
			case BETWEEN				: return value2 != null && compare(object, value) >= 0 && compare(object, value2) <= 0;
			// A missing second value fails NOT_BETWEEN as well.
			case NOT_BETWEEN			: return value2 != null && !(compare(object, value) >= 0 && compare(object, value2) <= 0);
			default						: return false;
		}
	}

	/**
	 * Compares the object with the value read as the object's type.
	 */
	private static int compare(Object object, String value) {
		if (object instanceof Number) {
			// Comparing as BigDecimal makes 1.0 equal "1" across Number types; non-numeric text
			// throws NumberFormatException.
			return new BigDecimal(object.toString()).compareTo(new BigDecimal(value.trim()));
		}
		if (object instanceof Date) {
			try {
				return ((Date) object).compareTo(DateUtils.stringToSimpleDate(value.trim()));
			} catch (ParseException e) {
				throw new IllegalArgumentException(e);
			}
		}
		if (object instanceof Boolean) {
			// Any text but "true" (in any case) reads as false, and false sorts before true.
			return ((Boolean) object).compareTo(Boolean.valueOf(value.trim()));
		}
		return object.toString().compareTo(value);
	}

	private static boolean isIn(Object object, String values) {
		// Only typed values are trimmed: for a text object, "a, b" holds " b", not "b".
		for (String value : values.split(",")) {
			if (compare(object, value) == 0) {
				return true;
			}
		}

		return false;
	}

	private static boolean isLike(Object object, String value) {
		String pattern = value.contains("%") ? value : "%" + value + "%";
		StringBuffer regex = new StringBuffer();

		for (char c : pattern.toCharArray()) {
			if (c == '%') {
				regex.append(".*");
			} else if (c == '_') {
				regex.append('.');
			} else if (Character.isLetterOrDigit(c)) {
				regex.append(c);
			} else {
				regex.append('\\').append(c);
			}
		}

		// matches() must cover the whole text, hence the % wrapping; "a_c%" becomes a.c.* .
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL)
				.matcher(object.toString()).matches();
	}
}
