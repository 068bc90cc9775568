/*
 * A Hibernate criterion built from a raw SQL expression. Each time its SQL is produced,
 * HibernateUtil rewrites the field names in the expression to the criteria's aliases. The
 * translateFromOriginalDBNames flag is passed straight through to that rewrite.
 */
package pt.bratevex.dif.model.hibernate;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.criterion.Criterion;
import org.hibernate.engine.TypedValue;

public class SQLCriterionWithFieldReplace implements Criterion {

	private static final long serialVersionUID = -5386565902517464632L;
	
	private final String sqlExpression;
    private final TypedValue[] typedValues;
    private boolean translateFromOriginalDBNames = false;
    
	protected SQLCriterionWithFieldReplace(String sqlExpression, boolean translateFromOriginalDBNames) {
        this.sqlExpression = sqlExpression;  
        // An empty array means no JDBC parameters are bound, so any values must already be literal
        // text inside sqlExpression.
        this.typedValues = new TypedValue[0];
        this.translateFromOriginalDBNames = translateFromOriginalDBNames;
    }

	public TypedValue[] getTypedValues(Criteria criteria,
			CriteriaQuery criteriaQuery) throws HibernateException {
        return typedValues;
	}

	public String toSqlString(Criteria criteria, CriteriaQuery criteriaQuery)
			throws HibernateException {
		
		return HibernateUtil.replaceSQLExpressionFieldNamesWithCriteriaAliases(sqlExpression, criteria, 
				criteriaQuery, translateFromOriginalDBNames);
		
	}

	@Override
	public String toString() {
        // Returns the expression as given, without the alias rewrite that toSqlString applies.
        return sqlExpression;
    }
}
