/*
 * Static factory methods for the custom Hibernate criteria: a case-insensitive like on a
 * property's text form, and raw SQL restrictions whose {property} placeholders become column
 * names.
 */
package pt.bratevex.dif.model.hibernate;

import org.hibernate.criterion.Criterion;

public class DIFRestrictions {

	public static NumericLikeCriterion like(String propertyName, String expressionValue) {
		return new NumericLikeCriterion(propertyName,expressionValue);
	}
	
	public static Criterion sqlRestriction(String sqlExpression){
    	return new SQLRestrictionWithFieldReplace(sqlExpression, false);
    }
	
	public static Criterion sqlRestriction(String sqlExpression,boolean translateFromOriginalDBNames){
    	return new SQLRestrictionWithFieldReplace(sqlExpression, translateFromOriginalDBNames);
    }
	
}
