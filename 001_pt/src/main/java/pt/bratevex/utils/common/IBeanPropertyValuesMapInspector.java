package pt.bratevex.utils.common;

import java.util.Map;

/**
 * A bean that keeps its attribute values in a map and hands that map out.
 */
public interface IBeanPropertyValuesMapInspector {

	/**
	 * Keys are the bean's attribute names, each mapped to its value.
	 */
	public Map<String, Object> getValuesAsMap();

}
