/*
 * Checks single Filter rules on their own. Each case builds a Filter on a fixed attribute and asks
 * it whether one value passes. The cases cover comparisons that follow the value's own type,
 * negated operations, case handling, LIKE wildcards and null values.
 */
package pt.bratevex.dif.model.dataset;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.GregorianCalendar;

import org.junit.Test;

/**
 * The in-memory filter rules that ListDataSet queries rest on.
 */
public class FilterTest {

	/**
	 * Tests only the value given, so each case runs the rule without any bean or dataset; value2
	 * is given only for the BETWEEN and NOT_BETWEEN cases.
	 */
	private static boolean passes(Object value, FilterType type, String value1, String value2) {
		return new Filter("a", type, value1, value2).validateValue(value);
	}

	@Test
	public void valuesCompareByTheirOwnType() {
		assertTrue(passes(10L, FilterType.GRATER_THAN, "9", null));
		assertTrue(passes(new BigDecimal("2.50"), FilterType.EQUALS, "2.5", null));
		// The long 10 passes against "9" but the string "10" fails, so a String value is compared
		// as text, where "10" sorts before "9".
		assertFalse(passes("10", FilterType.GRATER_THAN, "9", null));
		// The bounds are written day/month/year, while GregorianCalendar months count from zero,
		// so month index 2 falls inside the bounds and index 3 falls just past them, which is why
		// NOT_BETWEEN passes for it.
		assertTrue(passes(new GregorianCalendar(2020, 2, 5).getTime(), FilterType.BETWEEN, "01/03/2020", "31/03/2020"));
		assertTrue(passes(new GregorianCalendar(2020, 3, 1).getTime(), FilterType.NOT_BETWEEN, "01/03/2020", "31/03/2020"));
	}

	@Test
	public void negatedOperationsAndNulls() {
		assertTrue(passes(3L, FilterType.NOT_IN, "1,2", null));
		assertFalse(passes(2L, FilterType.NOT_IN, "1,2", null));
		assertTrue(passes("Bruno", FilterType.NOT_LIKE, "an", null));
		// A pattern with no wildcard matches anywhere in the value and ignores case, so "AN" is
		// found in "Joana" and NOT_LIKE fails.
		assertFalse(passes("Joana", FilterType.NOT_LIKE, "AN", null));
		// Wildcard matching ignores case too; "ana_" needs one more character after the final
		// "ana" and so fails.
		assertTrue(passes("Joana", FilterType.LIKE, "jo%", null));
		assertFalse(passes("Joana", FilterType.LIKE, "ana_", null));
		assertTrue(passes("x", FilterType.NOT_EQUALS, "y", null));
		// Only EQUALS_INSENSITIVE ignores case
		assertFalse(passes("Ana", FilterType.EQUALS, "ANA", null));
		assertTrue(passes("Ana", FilterType.EQUALS_INSENSITIVE, "ANA", null));

		// A null value passes only IS_NULL, as in SQL.
		assertTrue(passes(null, FilterType.IS_NULL, null, null));
		// A null gets no pass from negation: it fails NOT_EQUALS and NOT_IN, though it equals
		// neither value.
		assertFalse(passes(null, FilterType.NOT_EQUALS, "y", null));
		assertFalse(passes(null, FilterType.NOT_IN, "1", null));
		assertFalse(passes(null, FilterType.IS_NOT_NULL, null, null));
	}
}
