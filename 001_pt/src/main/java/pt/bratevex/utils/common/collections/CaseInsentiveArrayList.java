/*
 * A string list whose indexOf ignores case; contains and remove(Object) both go through it, so
 * "Name" finds or removes "NAME", the first match winning.
 */
package pt.bratevex.utils.common.collections;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list of names that finds and removes them ignoring case.
 */
public class CaseInsentiveArrayList extends ArrayList<String> {

	private static final long serialVersionUID = 1L;

	public CaseInsentiveArrayList() {
		super();
	}

	public CaseInsentiveArrayList(Collection<String> values) {
		super(values);
	}

	@Override
	public int indexOf(Object value) {
		for (int i = 0; i < size(); i++) {
			// A null value matches only a null element; any other value is cast to String, so a
			// non-string value throws ClassCastException.
			if (value == null ? get(i) == null : ((String) value).equalsIgnoreCase(get(i))) {
				return i;
			}
		}

		return -1;
	}

	@Override
	public boolean contains(Object value) {
		return indexOf(value) >= 0;
	}

	@Override
	public boolean remove(Object value) {
		int index = indexOf(value);

		if (index < 0) {
			return false;
		}

		// The int argument picks ArrayList's remove by index, not this method.
		remove(index);
		return true;
	}
}
