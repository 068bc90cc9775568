/*
 * Renders a subquery criterion over several properties, then passes the trimmed SQL to
 * DIFRestrictions.limitSQLResult and returns that call's result. The call receives the current
 * session's dialect, the property count and the firstResult and lastResult bounds. The left-hand
 * side is computed on the first toLeftSqlString call and the same text is returned on every later
 * call.
 */
package pt.bratevex.dif.model.hibernate;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.criterion.DetachedCriteria;

import pt.bratevex.dif.model.sql.SQLDialect;

public class PropertiesSubqueryExpressionWithLimit
	extends PropertiesSubqueryExpression {


    private static final long serialVersionUID = 8443267523327179184L;
    
    private final Integer firstResult;
    private final Integer lastResult;
    /**
     * A separate reference to the property names, kept because toSqlString passes their count; a
     * null array passes a null count instead of a number.
     */
    private final String[] propertyNamesCache;
	
    /**
     * Set on the first toLeftSqlString call and never reset, so a later call with another Criteria
     * or CriteriaQuery still gets the first text.
     */
    private String toLeftSqlStringCache = null;
    
	protected PropertiesSubqueryExpressionWithLimit(String[] propertyNames, String op, 
			DetachedCriteria dc, Integer firstResult, Integer lastResult) {
		super(propertyNames, op, dc);
		this.firstResult = firstResult;
		this.lastResult = lastResult;
		propertyNamesCache = propertyNames;

	}


	@Override
	protected String toLeftSqlString(Criteria criteria,
			CriteriaQuery criteriaQuery) {
		
		// The left side is computed once and reused on later calls
		if (toLeftSqlStringCache == null) {
			toLeftSqlStringCache = super.toLeftSqlString(criteria, criteriaQuery);
		}
		
		return toLeftSqlStringCache;
	}
	
	@Override
	public String toSqlString(Criteria criteria, CriteriaQuery criteriaQuery)
			throws HibernateException {

		// The dialect is looked up on every call from the JDBC connection of the factory's current
		// session, so rendering needs a current session.
		SQLDialect sqlDialect = SQLDialect.getDialect(criteriaQuery.getFactory().getCurrentSession().connection());

		String sql = super.toSqlString(criteria, criteriaQuery).trim();
		
		// For property names {"a","b"} the count passed is 2.
		sql = DIFRestrictions.limitSQLResult(this, propertyNamesCache == null ? null : Integer.valueOf(propertyNamesCache.length), sqlDialect, sql, firstResult, lastResult);
		
		return sql;
	}
	
}
