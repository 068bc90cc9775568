package pt.bratevex.utils.common;

import org.apache.commons.lang.ObjectUtils;

/**
 * General object helpers.
 */
public class CommonUtils {

	/**
	 * Null-safe equals: two nulls are equal, a null and a value are not.
	 */
	public static boolean isEqual(Object object1, Object object2) {
		// Otherwise object1.equals(object2) decides, so a one-sided equals makes the result depend
		// on argument order.
		return ObjectUtils.equals(object1, object2);
	}
}
