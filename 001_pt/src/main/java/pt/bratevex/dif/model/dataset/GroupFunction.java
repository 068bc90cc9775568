/*
 * Names the aggregate functions a query can group by, and encodes each function-and-field pair as
 * a result attribute name. getGroupFieldName builds those names from the Query prefixes, and
 * isGroupFunctionAttributeName recognises them. processGroupFieldAssignment parses a name coming
 * back from a result row and stores the value through the matching setter on the bean. Builder and
 * parser must agree on the prefixes and the underscore separator.
 */
package pt.bratevex.dif.model.dataset;

import java.math.BigDecimal;

import pt.bratevex.utils.common.IBeanAttributesDBFunctions;
import pt.bratevex.utils.common.StringUtils;

/**
 * Functions supported by the query grouping operations.
 *
 */
public enum GroupFunction {
    MAX, MIN, COUNT, AVG, COUNT_DISTINCT, SUM;

    /**
     * Identifies if a given query attribute name specifies a grouping operation
     * @param attribute
     * @return true if the attribute name is a grouping attribute name
     */
    public static boolean isGroupFunctionAttributeName(String attribute){
        // True only for a non-blank name that starts with one of the four Query prefixes.
        return      StringUtils.isNotBlank(attribute) &&
                       (    attribute.startsWith(Query.GROUP_FUNCTION_PREFIX)
                        ||  attribute.startsWith(Query.COUNT_ROWS_FIELD_NAME)
                        ||  attribute.startsWith(Query.COUNT_VALUES_FIELD_NAME)
                        ||  attribute.startsWith(Query.COUNT_DISTINCT_VALUES_FIELD_NAME));
    }

    /**
     * Assigns the attribute value on the bean depending on the grouping attribute name.
     * @param bean
     * @param attribute
     * @param value
     * @return true if the value was assigned
     */
    public static boolean processGroupFieldAssignment(IBeanAttributesDBFunctions bean, String attribute, Object value){

        boolean     assignedValue   =   false;

        // The prefix tests run in this order and the first match wins. A null bean or a blank name
        // leaves the result false.
        if(bean != null && StringUtils.isNotBlank(attribute)){
            if(attribute.startsWith(Query.COUNT_ROWS_FIELD_NAME)){
                // Row counts are cast to Long; a value of another type throws ClassCastException.
                bean.setGroupCount((Long)value);
                assignedValue = true;
            }
            else if(attribute.startsWith(Query.COUNT_VALUES_FIELD_NAME)){
                // The extra 1 skips the underscore that getGroupFieldName puts between prefix and
                // field.
                attribute   =   attribute.substring(Query.COUNT_VALUES_FIELD_NAME.length() + 1);
                bean.setGroupCount(attribute, (Long)value);
                assignedValue = true;
            }
            else if(attribute.startsWith(Query.COUNT_DISTINCT_VALUES_FIELD_NAME)){
                attribute   =   attribute.substring(Query.COUNT_DISTINCT_VALUES_FIELD_NAME.length() + 1);
                bean.setGroupCountDistinct(attribute, (Long)value);
                assignedValue = true;
            }
            else if(attribute.startsWith(Query.GROUP_FUNCTION_PREFIX)){
                attribute   =   attribute.substring(Query.GROUP_FUNCTION_PREFIX.length());
                
                // Limit 2 splits only at the first underscore, so SUM_unit_price gives function
                // SUM and field unit_price. valueOf throws IllegalArgumentException for an unknown
                // function name.
                String []   parts           =   attribute.split("\\_", 2);
                GroupFunction   groupFunction   =   GroupFunction.valueOf(parts[0]);
                
                attribute   =   parts[1];
                
                // COUNT and COUNT_DISTINCT have no case here, so such names leave the result
                // false.
                switch(groupFunction){
                    case AVG:
                        // Non-null values go through their string form into BigDecimal, so any
                        // numeric type the row returns is accepted; null stays null.
                        bean.setGroupAvg(attribute, (value == null ? null : new BigDecimal(StringUtils.toStringOrNull(value))));
                        assignedValue = true;
                        break;
                    case MIN:
                        bean.setGroupMin(attribute, (value == null ? null : new BigDecimal(StringUtils.toStringOrNull(value))));
                        assignedValue = true;
                        break;
                    case MAX:
                        bean.setGroupMax(attribute, (value == null ? null : new BigDecimal(StringUtils.toStringOrNull(value))));
                        assignedValue = true;
                        break;
                    case SUM:
                        bean.setGroupSum(attribute, (value == null ? null : new BigDecimal(StringUtils.toStringOrNull(value))));
                        assignedValue = true;
                        break;        
                }
            }
        }

        return assignedValue;
    }

    /**
     * Builds the attribute/field name for the grouping operation
     * @param fieldName
     * @return the name to use with for the select and hibernate query
     */
    public String getGroupFieldName(String fieldName){
        switch(this){
            // Example: field price gives the distinct-count prefix, an underscore and price.
            case COUNT_DISTINCT:    return Query.COUNT_DISTINCT_VALUES_FIELD_NAME   + "_" + fieldName;
            case COUNT:
                // COUNT with a blank field counts rows and takes no field suffix.
                if(StringUtils.isBlank(fieldName))  return Query.COUNT_ROWS_FIELD_NAME;
                else                                return Query.COUNT_VALUES_FIELD_NAME           +   "_" +   fieldName;
            // MAX, MIN, AVG and SUM embed their own name. For example, SUM with price gives the
            // group prefix followed by SUM_price, which is the form the parser splits.
            default:                return Query.GROUP_FUNCTION_PREFIX              +   name()      +   "_" + fieldName;
        }
    }

    public String noField(){
        // Passes null as the field; only COUNT turns that into the row-count name.
        return getGroupFieldName(null);
    }
}
