package pt.bratevex.utils.common;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang.time.DateFormatUtils;

/**
 * Converts dates to and from the framework's simple date text, "dd/MM/yyyy" (e.g. "05/03/2020"), the form
 * the SQL dialects read back with their DD/MM/YYYY masks.
 */
public class DateUtils {

	private static final String SIMPLE_DATE_FORMAT = "dd/MM/yyyy";

	public static Date stringToSimpleDate(String value) throws ParseException {
		// Lenient parsing: "32/01/2020" rolls over to 1 February; text not fully in the pattern
		// throws ParseException.
		return org.apache.commons.lang.time.DateUtils.parseDate(value, new String[] {SIMPLE_DATE_FORMAT});
	}

	public static String simpleDateToString(Date date) {
		// Formatted in the default time zone, so the day given is the local one.
		return DateFormatUtils.format(date, SIMPLE_DATE_FORMAT);
	}
}
