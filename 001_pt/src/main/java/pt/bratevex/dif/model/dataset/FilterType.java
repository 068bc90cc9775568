/*
 * Lists the comparison kinds a Filter can carry, and maps the equally named FilterOperation values
 * onto them.
 */
package pt.bratevex.dif.model.dataset;

import pt.bratevex.utils.common.validation.FilterOperation;

/**
 * Filter types supported by the queries
 * 
 */
public enum FilterType {
	BETWEEN,
	EQUALS,
	EQUALS_INSENSITIVE,
	/**
	 * EXTENDED_SQL and SQL have no case in fromFilterOperation, so that conversion never produces
	 * them.
	 */
	EXTENDED_SQL,
	GRATER_OR_EQUALS_THAN,
	GRATER_THAN,
	IN,
	IS_NOT_NULL,
	IS_NULL,
	LESSER_OR_EQUALS_THAN,
	LESSER_THAN,
	LIKE,
	NOT_BETWEEN,
	NOT_EQUALS,
	NOT_IN,
	NOT_LIKE,
	SQL;

    /**
     * Convert a FilterOperation to a FilterType.
     * @param filterOperation
     * @return the matching filter type, or null if there is none
     */
    public static FilterType fromFilterOperation(FilterOperation filterOperation){

            // Each case returns the constant with the same name. A null argument makes the switch
            // throw NullPointerException.
            switch(filterOperation){
                case BETWEEN:                       return BETWEEN;
                case EQUALS:                        return EQUALS;
                case EQUALS_INSENSITIVE:            return EQUALS_INSENSITIVE;
                case GRATER_OR_EQUALS_THAN:         return GRATER_OR_EQUALS_THAN;
                case GRATER_THAN:                   return GRATER_THAN;
                case IN:                            return IN;
                case IS_NOT_NULL:                   return IS_NOT_NULL;
                case IS_NULL:                       return IS_NULL;
                case LESSER_OR_EQUALS_THAN:         return LESSER_OR_EQUALS_THAN;
                case LESSER_THAN:                   return LESSER_THAN;
                case LIKE:                          return LIKE;
                case NOT_BETWEEN:                   return NOT_BETWEEN;
                case NOT_EQUALS:                    return NOT_EQUALS;
                case NOT_IN:                        return NOT_IN;
                case NOT_LIKE:                      return NOT_LIKE;
            }

            // Reached for any FilterOperation value that has no case above.
            return null;
    }
}
