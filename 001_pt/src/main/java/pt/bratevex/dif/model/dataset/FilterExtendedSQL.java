/*
 * Builds an extended-SQL filter and renames its placeholders through field correspondences,
 * rewriting each {key} in the stored expression to {value}.
 */
package pt.bratevex.dif.model.dataset;

import java.util.HashMap;
import java.util.Map;

import pt.bratevex.utils.common.StringUtils;

public class FilterExtendedSQL extends Filter {

	public FilterExtendedSQL(String sqlExpression) {
		super(FilterType.EXTENDED_SQL, sqlExpression);
	}

	public FilterExtendedSQL(String sqlExpression, Map<String, String> fieldCorrespondences) {
		this(sqlExpression);
		parseFieldCorrespondences(fieldCorrespondences);
	}

	public FilterExtendedSQL(String sqlExpression, String... fieldCorrespondences) {
		this(sqlExpression);
		Map<String, String> map = new HashMap<String, String>();
		// Arguments are read as key, value pairs; an odd trailing argument is ignored, so 3
		// arguments give 1 pair.
		int totalFieldParams = fieldCorrespondences.length / 2;
		for (int i = 0; i < totalFieldParams; i++) {
			map.put(fieldCorrespondences[i * 2], fieldCorrespondences[i * 2 + 1]);
		}
		parseFieldCorrespondences(map);
	}

	private void parseFieldCorrespondences(Map<String, String> map) {
		String sqlTemplate = getValue();

		// Entries are applied in the map's iteration order, each replacement working on the
		// already rewritten text.
		for (Map.Entry<String, String> param : map.entrySet()) {
			String key = "{" + param.getKey() + "}";
			sqlTemplate = StringUtils.replace(sqlTemplate, key, "{" + param.getValue() + "}");
		}

		setValue(sqlTemplate);
	}

}
