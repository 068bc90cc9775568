/*
 * Renders a single-property subquery criterion through Hibernate's PropertySubqueryExpression. The
 * trimmed SQL is then passed to DIFRestrictions.limitSQLResult together with the current session's
 * dialect and the firstResult and lastResult bounds. The left-hand side is cached after its first
 * computation.
 */
package pt.bratevex.dif.model.hibernate;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.PropertySubqueryExpression;

import pt.bratevex.dif.model.sql.SQLDialect;

public class PropertySubqueryExpressionWithLimit
	extends PropertySubqueryExpression {

	private static final long serialVersionUID = -5355438575361201700L;
	
	private final Integer firstResult;
    private final Integer lastResult;

    /**
     * Set once and never cleared, so the Criteria of the first call decides the left side for the
     * lifetime of this object.
     */
    private String toLeftSqlStringCache = null;
    
	protected PropertySubqueryExpressionWithLimit(String propertyName, String op,
			String quantifier, DetachedCriteria dc, Integer firstResult, Integer lastResult) {
		
		super(propertyName, op, quantifier, dc);
		
		this.firstResult = firstResult;
		this.lastResult = lastResult;
		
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

		// Looked up per call from the current session's connection, so a current session must be
		// bound when the SQL is built.
		SQLDialect sqlDialect = SQLDialect.getDialect(criteriaQuery.getFactory().getCurrentSession().connection());

		String sql = super.toSqlString(criteria, criteriaQuery).trim();
		
		// The count is fixed at 1 because one property is compared, just as the several-property
		// variant passes its array length.
		sql = DIFRestrictions.limitSQLResult(this, 1, sqlDialect, sql, firstResult, lastResult);
		
		return sql;
	}

	
}
