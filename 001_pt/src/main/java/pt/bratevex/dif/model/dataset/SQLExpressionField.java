package pt.bratevex.dif.model.dataset;

import java.util.Map;

import org.hibernate.type.Type;

import pt.bratevex.utils.common.StringUtils;

public class SQLExpressionField {

	private String				fieldName;
	private String				sqlExpression;
	private Map<String, String>	templateFieldMappings;
	private Type						type;

	/**
	 * <p>
	 * Specifies a SQL expression, field name and type to use in a dataset query.
	 * Each <code>{key}</code> of the template field mappings in the expression is replaced by
	 * <code>{value}</code>.
	 * </p>
	 * 
	 * @param sqlExpression
	 * 	A SQL expression string , optionally containing replaceable parameters between brackets, ex: <code>{field}</code> 
	 * @param fieldName
	 * @param type
	 * @param templateFieldMappings
	 */
	public SQLExpressionField(String sqlExpression, String fieldName, Type type, Map<String, String> templateFieldMappings) {

		// Mapping keys are renamed in place, so "{field}" with mapping field -> col becomes
		// "{col}"; the braces stay for later substitution.
		if (StringUtils.isNotBlank(sqlExpression) && (templateFieldMappings != null) && !templateFieldMappings.isEmpty()) {
			for (Map.Entry<String, String> param : templateFieldMappings.entrySet()) {
				String key = "{" + param.getKey() + "}";
				// Entries are applied in map order, so one mapping's output can be renamed again
				// by a later key.
				sqlExpression = StringUtils.replace(sqlExpression, key, "{" + param.getValue() + "}");
			}
		}

		this.sqlExpression = sqlExpression;
		this.fieldName = fieldName;
		this.templateFieldMappings = templateFieldMappings;
		this.type = type;
	}

	public String getFieldName() {

		return this.fieldName;
	}

	public String getSqlExpression() {

		return this.sqlExpression;
	}

	public Map<String, String> getTemplateFieldMappings() {

		return this.templateFieldMappings;
	}

	public Type getType() {

		return this.type;
	}
	
}
