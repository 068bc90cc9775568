/*
 * Criterion that matches a property's text form against a bound pattern without regard to case, so
 * numeric columns can be searched like strings. toSqlString renders an SQL fragment with one
 * placeholder, and getTypedValues supplies the pattern as the single string parameter for it.
 */
package pt.bratevex.dif.model.hibernate;

import org.hibernate.Criteria;
import org.hibernate.EntityMode;
import org.hibernate.HibernateException;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.criterion.Criterion;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.PostgreSQLDialect;
import org.hibernate.engine.TypedValue;
import org.hibernate.type.StringType;

public class NumericLikeCriterion implements Criterion {
	
	private static final long serialVersionUID = -5386565902517464632L;
	private final String propertyName;
	private final String valueExpression;

	public NumericLikeCriterion(String propertyName, String valueExpression) {
		this.propertyName = propertyName;
		this.valueExpression = valueExpression;
	}

	public TypedValue[] getTypedValues(Criteria criteria, CriteriaQuery criteriaQuery) throws HibernateException {
		StringType stringType = null;
		try {
			Class clazz = null;
			// StringType is loaded through the thread's context class loader and instantiated; any
			// failure is rethrown as a HibernateException.
			clazz = Class.forName(StringType.class.getName(), true, Thread.currentThread().getContextClassLoader());

			stringType = (StringType) clazz.newInstance();
		} catch (Exception e) {
			throw new HibernateException(e);
		} 
		return new TypedValue[] { new TypedValue(stringType, valueExpression,  EntityMode.POJO) };
	}

	public String toSqlString(Criteria criteria, CriteriaQuery criteriaQuery) throws HibernateException {
	    String[] columns = criteriaQuery.getColumnsUsingProjection(criteria, propertyName);
	    Dialect dialect = criteriaQuery.getFactory().getDialect();
	    // Only the first mapped column is used, so multi-column properties are matched on that
	    // column alone.
	    String fieldExpression = columns[0];
	    // The exact class is compared, so PostgreSQL dialect subclasses take the generic branch;
	    // PostgreSQL renders, e.g., price::text ilike ?.
	    if (dialect.getClass() == PostgreSQLDialect.class) {
	    	return fieldExpression + "::text ilike ?";
	    } else {
	    	// The column is lowercased but the bound pattern is not, so the pattern must already
	    	// be lowercase to match regardless of case.
	    	return dialect.getLowercaseFunction() + '(' + fieldExpression + ") like ?";
	    }
	}

	public String toString() {
		return propertyName + " like " + valueExpression;
	}
}
