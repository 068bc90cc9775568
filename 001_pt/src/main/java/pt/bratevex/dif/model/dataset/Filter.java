/*
 * Describes one query condition: an attribute, a FilterType and one or two string values. It can
 * render itself as a SQL fragment for a given dialect, as a short inline text, or through
 * ObjectFormatter. It can also check a Java value against the same condition using
 * ValidationUtils. The setters return this, so calls can be chained.
 */
package pt.bratevex.dif.model.dataset;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import pt.bratevex.dif.model.sql.SQLDialect;
import pt.bratevex.dif.model.utils.AbstractBeanRelationsAttributes;
import pt.bratevex.dif.utils.IObjectFormatter;
import pt.bratevex.dif.utils.ObjectFormatter;
import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.DateUtils;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.common.validation.FilterOperation;
import pt.bratevex.utils.common.validation.ValidationUtils;
import pt.bratevex.utils.config.annotations.ConfigIgnore;

public class Filter implements IObjectFormatter {
	
	private String		attributeName;
	private FilterType	type;
	private String		value;
	/**
	 * Second operand; in SQL rendering it is only read by BETWEEN and NOT_BETWEEN, as the upper
	 * bound.
	 */
	private String		value2;
	
	public Filter(FilterType filterType, String value) {
		this(null, filterType, value, null);
	}
	public Filter(FilterType filterType, String value, AbstractBeanRelationsAttributes.AbstractRelations relation){
		this(filterType,value,relation.path());
	}
	
	public Filter(FilterType filterType, String value, String value2) {
		this(null, filterType, value, value2);
	}
	
	public Filter(String attributeName, FilterType type) {
		this(attributeName, type, null, null);
	}
	
	public Filter(String attributeName, FilterType type, String value) {
		this(attributeName, type, value, null);
	}
	
	public Filter(String attributeName, FilterType type, String value, String value2) {
		this.attributeName	= attributeName;
		this.type			= type;
		this.value			= value;
		this.value2			= value2;
	}
	
	public String getAttributeName() {
		return attributeName;
	}
	
	public Filter setAttributeName(String attributeName) {
		this.attributeName = attributeName;
		return this;
	}
	
	/**
	 * Joins the non-blank parts with ", ". The type is always included, while the attribute name,
	 * value and value2 are left out when blank. For example, attribute "name", EQUALS and value
	 * "x" give "name, <type text>, x".
	 */
	public String getInlineStringRepresentation() {
		List<String> list = new ArrayList<String>();
		
		if (StringUtils.isNotBlank(getAttributeName())) {
			list.add(getAttributeName());
		}
		
		list.add(getType().toString());
		
		if (StringUtils.isNotBlank(getValue())) {
			list.add(getValue());
		}
		
		if (StringUtils.isNotBlank(getValue2())) {
			list.add(getValue2());
		}
		
		return CollectionUtils.listToSeparatedString(list, ", ");
	}

    /**
     * Renders one operand as a SQL literal. Null stays null. A value starting with "sql:" in any
     * case, after trimming, is passed through raw, so " SQL:col + 1" becomes "col + 1". String
     * attributes are quoted, Date attributes are parsed and written by the dialect, and any other
     * type is inserted verbatim. attrDef must be non-null on every path that passes the first two
     * checks.
     */
    private String getParameterValueAsString(SQLDialect dialect, String value, AttributeDefinition attrDef) throws DataSetException {
    	if (value == null) {
    		return null;
    	}
		if (value.trim().toLowerCase().startsWith("sql:")) {
			return value.trim().substring(4);
		}
		if (String.class.isAssignableFrom(attrDef.getType())) {
			return "'" + escapeStringLiteral(value) + "'";
		} else if (Date.class.isAssignableFrom(attrDef.getType())) {
			try {
				return dialect.getDateValueExpression(DateUtils.stringToSimpleDate(value));
			} catch (ParseException e) {
				throw new DataSetException(e);
			}
		} else {
			return value;
		}
	}

    /**
     * Doubles single quotes so the text stays inside one SQL literal. O'Brien becomes O''Brien.
     */
    private static String escapeStringLiteral(String value) {
    	return value.replace("'", "''");
    }
    
	public String getSQLExpresionRepresentation(AttributeDefinition attrDef, SQLDialect dialect) throws DataSetException {
		return getSQLExpresionRepresentation(attrDef, dialect, null);
	}
	
	/**
	 * Chooses the SQL form by type, prefixing the attribute with "alias." when an alias is given.
	 * SQL inserts the value as-is. A type with no branch here, such as EXTENDED_SQL, gives an
	 * empty string.
	 */
	public String getSQLExpresionRepresentation(AttributeDefinition attrDef, SQLDialect dialect, String alias) throws DataSetException {
		
		StringBuffer	sqlExpression 				= new StringBuffer();
		String			attributeNameWithAlias		= StringUtils.isNotBlank(alias)? alias + "." + getAttributeName(): getAttributeName();
		
		if (getType().equals(FilterType.SQL)) { // SQL
			sqlExpression.append(getValue());
		} else if (getType().equals(FilterType.EQUALS)) { // Equals
			sqlExpression.append(attributeNameWithAlias + " = " + getParameterValueAsString(dialect, getValue(), attrDef));
		} else if (getType().equals(FilterType.NOT_EQUALS)) { // Not Equals
			sqlExpression.append(attributeNameWithAlias + " <> " + getParameterValueAsString(dialect, getValue(), attrDef));
		} else if (getType().equals(FilterType.IS_NULL)) { // Is Null
			sqlExpression.append(attributeNameWithAlias + " is null");
		} else if (getType().equals(FilterType.IS_NOT_NULL)) { // Is Not Null
			sqlExpression.append(attributeNameWithAlias + " is not null");
		} else if (getType().equals(FilterType.IN) || getType().equals(FilterType.NOT_IN)) {
			String values = this.getValue();
			// With a null attrDef, or a type that String is not assignable to, the list is used
			// verbatim. Otherwise "a,b" becomes "'a','b'", with quotes doubled first.
			if (attrDef != null && attrDef.getType().isAssignableFrom(String.class)) {
				values = "'" + escapeStringLiteral(values).replaceAll(",", "','") + "'";
			}
			// Fewer than 1000 commas means at most 1000 values, so a single in/not in clause is
			// enough.
			long commaCount = values.chars().filter(ch -> ch == ',').count();
			if (commaCount < 1000) {
				if (getType().equals(FilterType.IN)) {
					sqlExpression.append(attributeNameWithAlias + " in (" + values + ")");
				} else { // NOT_IN
					sqlExpression.append(attributeNameWithAlias + " not in (" + values + ")");
				}
			} else {
				// Splits the values in blocks of at most 1000 elements: "in" blocks joined with "or", "not in" blocks with "and"
				String[] valuesAsString = values.split(",");
				// For example, 2500 values give "(x in (first 1000) or x in (next 1000) or x in
				// (last 500))". NOT_IN joins its blocks with " and " instead, so the value must be
				// absent from every block.
				if (valuesAsString.length > 1000) {
					sqlExpression.append("(");
					while (valuesAsString.length > 0) {
						String[] parcialValues = Arrays.copyOf(valuesAsString, Math.min(1000, valuesAsString.length));
						sqlExpression.append(attributeNameWithAlias + (getType().equals(FilterType.NOT_IN) ? " not in (" : " in (") + CollectionUtils.listToCommaSeparatedString(Arrays.asList(parcialValues)) + ")");
						if (valuesAsString.length > 1000) {
							sqlExpression.append(getType().equals(FilterType.NOT_IN) ? " and " : " or ");
							// Drops the block just written. The loop ends when 1000 or fewer
							// values remained for the last block.
							valuesAsString = Arrays.copyOfRange(valuesAsString, 1000, valuesAsString.length);
						} else {
							break;
						}
					}
				}
				// Closes the parenthesis opened before the first block, so the or/and chain is
				// read as one condition.
				sqlExpression.append(")");
			}
		} else if (getType().equals(FilterType.GRATER_THAN)) { // Greater Than
			sqlExpression.append(attributeNameWithAlias + " > " + getParameterValueAsString(dialect, getValue(), attrDef));
		} else if (getType().equals(FilterType.GRATER_OR_EQUALS_THAN)) { // Greater Or Equals Than
			sqlExpression.append(attributeNameWithAlias + " >= " + getParameterValueAsString(dialect, getValue(), attrDef));
		} else if (getType().equals(FilterType.LESSER_THAN)) { // Lesser Than
			sqlExpression.append(attributeNameWithAlias + " < " + getParameterValueAsString(dialect, getValue(), attrDef));
		} else if (getType().equals(FilterType.LESSER_OR_EQUALS_THAN)) { // Lesser Or Equals Than
			sqlExpression.append(attributeNameWithAlias + " <= " + getParameterValueAsString(dialect, getValue(), attrDef));
		} else if (getType().equals(FilterType.BETWEEN)) { // Between
			sqlExpression.append(attributeNameWithAlias + " between " + getParameterValueAsString(dialect, getValue(), attrDef) + " and " + getParameterValueAsString(dialect, getValue2(), attrDef));
		} else if (getType().equals(FilterType.NOT_BETWEEN)) { // Not Between
			sqlExpression.append(attributeNameWithAlias + " not between " + getParameterValueAsString(dialect, getValue(), attrDef) + " and " + getParameterValueAsString(dialect, getValue2(), attrDef));
		} else if (getType().equals(FilterType.LIKE)) { // Like
			// LIKE, NOT_LIKE and EQUALS_INSENSITIVE pass the raw value to the dialect, which
			// builds the whole expression. getParameterValueAsString quoting is not applied here.
			sqlExpression.append(dialect.getLikeExpression(attributeNameWithAlias, getValue()));
		} else if (getType().equals(FilterType.NOT_LIKE)) { // Not Like
			sqlExpression.append(dialect.getNotLikeExpression(attributeNameWithAlias, getValue()));
		} else if (getType().equals(FilterType.EQUALS_INSENSITIVE)) { // Equals Insensitive
			sqlExpression.append(dialect.getEqualsInsensitiveExpression(attributeNameWithAlias, getValue()));
		}
		
		
		return sqlExpression.toString();
	}
	
	public FilterType getType() {
		return type;
	}
	
	public Filter setType(FilterType type) {
		this.type = type;
		return this;
	}
	
	/**
	 * Maps each FilterType to the FilterOperation of the same name. Types without a counterpart,
	 * such as SQL and EXTENDED_SQL, give null.
	 */
	@ConfigIgnore
	private FilterOperation getValidationUtilsFilterOperationEquivalent() {
		switch (getType()) {
		case BETWEEN				: return FilterOperation.BETWEEN;
		case EQUALS					: return FilterOperation.EQUALS;
		case EQUALS_INSENSITIVE		: return FilterOperation.EQUALS_INSENSITIVE;
		case GRATER_OR_EQUALS_THAN	: return FilterOperation.GRATER_OR_EQUALS_THAN;
		case GRATER_THAN			: return FilterOperation.GRATER_THAN;
		case IN						: return FilterOperation.IN;
		case IS_NOT_NULL			: return FilterOperation.IS_NOT_NULL;
		case IS_NULL				: return FilterOperation.IS_NULL;
		case LESSER_OR_EQUALS_THAN	: return FilterOperation.LESSER_OR_EQUALS_THAN;
		case LESSER_THAN			: return FilterOperation.LESSER_THAN;
		case LIKE					: return FilterOperation.LIKE;
		case NOT_BETWEEN			: return FilterOperation.NOT_BETWEEN;
		case NOT_EQUALS				: return FilterOperation.NOT_EQUALS;
		case NOT_IN					: return FilterOperation.NOT_IN;
		case NOT_LIKE				: return FilterOperation.NOT_LIKE;
		default						: return null;			
		}
	}
	
	public String getValue() {
		return value;
	}
	
	public Filter setValue(String value) {
		this.value = value;
		return this;
	}
	
	public String getValue2() {
		return value2;
	}
	
	public Filter setValue2(String value2) {
		this.value2 = value2;
		return this;
	}

	/* (non-Javadoc)
	 * @see pt.bratevex.dif.utils.IObjectFormatter#toObjectFormatter(pt.bratevex.dif.utils.ObjectFormatter.Format, java.util.List)
	 */
	@Override
	public ObjectFormatter toObjectFormatter(ObjectFormatter.Format format, List<Object> dumpedObjects) {
		// Attribute and Value2 are added only when non-null, while Type and Value are always
		// added.
		ObjectFormatter formatter = new ObjectFormatter(format, dumpedObjects);
		formatter.addItemIfNotNull("Attribute", getAttributeName());
		formatter.addItem("Type",getType());
		formatter.addItem("Value",getValue());
		formatter.addItemIfNotNull("Value2",getValue2());
		return formatter;
	}
	
	@Override
	public String toString() {
		return this.toObjectFormatter(ObjectFormatter.Format.TEXT, null).getFormatedObject();
	}
	
	/**
	 * An SQL filter accepts any value, because its condition lives in raw SQL. Every other type is
	 * checked by ValidationUtils with the mapped operation and both operands.
	 */
	public boolean validateValue( Object valueToValidate ) {
		return 	FilterType.SQL.equals(getType()) ||
				ValidationUtils.isObjectValid(valueToValidate, this.getValidationUtilsFilterOperationEquivalent(), this.getValue(), this.getValue2());
	}
	
}
