package pt.bratevex.utils.common.collections;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A map that keeps its entries in the order their keys were first put; putting an existing key again
 * replaces the value in place.
 */
public class IndexedHashMap<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	/**
	 * A copy of the keys, in insertion order.
	 */
	public List<K> getOrderedKeys() {
		// These are copies, so changing the list leaves the map as it was.
		return new ArrayList<K>(keySet());
	}

	/**
	 * A copy of the values, in the insertion order of their keys.
	 */
	public List<V> getOrderedValues() {
		// Putting a key again keeps its position in this order.
		return new ArrayList<V>(values());
	}
}
