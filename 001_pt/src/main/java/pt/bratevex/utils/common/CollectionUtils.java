package pt.bratevex.utils.common;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Collection helpers: joins lists into text and builds maps from flat arrays.
 */
public class CollectionUtils {

	/**
	 * Joins the elements with "," and no spaces, e.g. "a,b,c", the form SQL lists and the IN filters split on.
	 */
	public static String listToCommaSeparatedString(List<?> list) {
		return listToSeparatedString(list, ",");
	}

	/**
	 * Joins the elements with the separator; no list gives an empty text.
	 */
	public static String listToSeparatedString(List<?> list, String separator) {
		// Null elements join as empty text, e.g. [a, null, b] gives "a,,b".
		return list == null ? "" : StringUtils.join(list, separator);
	}

	/**
	 * Reads the array as key, value, key, value... into a map that keeps that order.
	 */
	public static Map<String, String> toMap(String[] keysAndValues) {
		Map<String, String> result = new LinkedHashMap<String, String>();

		// A last key with no value is dropped, e.g. {"a","1","b"} gives {a=1}; a repeated key
		// keeps its first place but takes the later value.
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			result.put(keysAndValues[i], keysAndValues[i + 1]);
		}

		return result;
	}
}
