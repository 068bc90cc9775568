/*
 * Sort direction; SortComparator negates results for DESCENDING but leaves null ordering as it is.
 */
package pt.bratevex.dif.model.dataset;

public enum SortMode {
	ASCENDING,
	DESCENDING
}
