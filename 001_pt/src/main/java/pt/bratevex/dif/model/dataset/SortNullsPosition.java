/*
 * Chooses whether null values sort before (FIRST) or after (LAST) non-null values.
 */
package pt.bratevex.dif.model.dataset;

public enum SortNullsPosition {
	FIRST, LAST;
}
