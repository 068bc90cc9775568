package pt.bratevex.utils.common.collections;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of names whose keys match ignoring case: "Name", "NAME" and "name" are one entry. The key keeps the
 * case it was first put with, and entries iterate in the order they were added.
 */
public class CaseInsensitiveHashMap<V> extends LinkedHashMap<String, V> {

	private static final long serialVersionUID = 1L;

	/**
	 * Lower-cased key to the key as stored.
	 */
	private final Map<String, String> storedKeys = new HashMap<String, String>();

	private static String lowerCase(Object key) {
		return key == null ? null : key.toString().toLowerCase();
	}

	private String storedKey(Object key) {
		return storedKeys.get(lowerCase(key));
	}

	@Override
	public V get(Object key) {
		return super.get(storedKey(key));
	}

	@Override
	public boolean containsKey(Object key) {
		return super.containsKey(storedKey(key));
	}

	@Override
	public V put(String key, V value) {
		// put("Name", 1) then put("NAME", 2) leaves one entry, with key "Name" and value 2.
		String storedKey = storedKey(key);

		if (storedKey == null) {
			storedKey = key;
			storedKeys.put(lowerCase(key), key);
		}

		return super.put(storedKey, value);
	}

	@Override
	public void putAll(Map<? extends String, ? extends V> map) {
		// Each entry goes through put, so storedKeys learns its key.
		for (Map.Entry<? extends String, ? extends V> entry : map.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public V remove(Object key) {
		// storedKeys.remove hands back the key as stored, with its case, and the entry is removed
		// by that key.
		return super.remove(storedKeys.remove(lowerCase(key)));
	}

	@Override
	public void clear() {
		// Both maps are emptied together, else an old key's case would be reused.
		storedKeys.clear();
		super.clear();
	}
}
