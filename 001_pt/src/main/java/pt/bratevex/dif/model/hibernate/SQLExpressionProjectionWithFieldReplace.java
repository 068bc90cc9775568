/*
 * An SQLProjection whose select text and group-by text are both passed through HibernateUtil's
 * alias rewrite after the parent has rendered them.
 */
package pt.bratevex.dif.model.hibernate;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.criterion.SQLProjection;
import org.hibernate.type.Type;

public class SQLExpressionProjectionWithFieldReplace extends SQLProjection {

	private static final long serialVersionUID = 1764756350113583827L;
	
	protected SQLExpressionProjectionWithFieldReplace(String sql, String[] columnAliases, Type[] types) {
		super(sql, columnAliases, types);
	}

	protected SQLExpressionProjectionWithFieldReplace(String sql, String groupBy, String[] columnAliases, Type[] types) {
		super(sql, groupBy, columnAliases, types);
	}

	@Override
	public String toGroupSqlString(Criteria criteria, CriteriaQuery criteriaQuery) {
		// The group-by text is rewritten with the flag set to true, while the select text below
		// uses false, so the two parts are translated under different settings.
		return HibernateUtil.replaceSQLExpressionFieldNamesWithCriteriaAliases(super.toGroupSqlString(criteria, criteriaQuery), criteria, criteriaQuery, true);
	}

	@Override
	public String toSqlString(Criteria criteria, int loc,
			CriteriaQuery criteriaQuery) throws HibernateException {
		
		// The loc argument goes only to the parent; the rewrite works on the finished text alone.
		return HibernateUtil.replaceSQLExpressionFieldNamesWithCriteriaAliases(super.toSqlString(criteria, loc, criteriaQuery), criteria, criteriaQuery, false);
	}

	
	
}
