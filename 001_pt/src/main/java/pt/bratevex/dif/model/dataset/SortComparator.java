/*
 * Orders beans by a list of Sort keys read with getAttribute, using later keys only while earlier
 * ones tie; a null or empty list makes every pair equal.
 */
package pt.bratevex.dif.model.dataset;

import java.text.Collator;
import java.util.Comparator;
import java.util.List;

import pt.bratevex.utils.common.IBeanAttributes;

public class SortComparator<T extends IBeanAttributes> implements Comparator<T> {

	List<Sort> sorts;

	public SortComparator(List<Sort> sorts) {

		this.sorts = sorts;
	}

	/**
	 * Nulls always go after non-null values, even for DESCENDING, since negation only touches
	 * compared values. Two strings are uppercased and compared by a default-locale Collator at
	 * PRIMARY strength, so case differences tie; other values use value1's compareTo. E.g.
	 * DESCENDING on 3 and 5 gives -1, negated to 1, so 5 comes first.
	 */
	public int compare(T o1, T o2) {

		int result = 0;

		if ((this.sorts != null) && !this.sorts.isEmpty()) {
			for (Sort sort : sorts) {
				Object value1 = o1.getAttribute(sort.getAttribute());
				Object value2 = o2.getAttribute(sort.getAttribute());
				if (result == 0) {
					if ((value1 == null) && (value2 == null)) {
						result = 0;
					} else if (value1 == null) {
						result = 1;
					} else if (value2 == null) {
						result = -1;
					} else {
						Comparable comp = (Comparable) value1;
						if ((value1 instanceof String) && (value2 instanceof String)) {
							String strValue1 = value1.toString().toUpperCase();
							String strValue2 = value2.toString().toUpperCase();
							Collator collator = Collator.getInstance();
							collator.setStrength(Collator.PRIMARY);
							result = collator.compare(strValue1, strValue2);
						} else {
							result = comp.compareTo(o2.getAttribute(sort.getAttribute()));
						}
						if (sort.getMode() == SortMode.DESCENDING) {
							result = -result;
						}
					}
				}
			}
		} else {
			result = 0;
		}

		return result;
	}
}
