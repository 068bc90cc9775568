/*
 * Factory for Hibernate SQL projections that builds SQLExpressionProjectionWithFieldReplace from a
 * raw SQL expression, column aliases and result types, with or without a group-by expression.
 */
package pt.bratevex.dif.model.hibernate;

import org.hibernate.criterion.Projection;
import org.hibernate.type.Type;

public class DIFProjections {

	public static Projection sqlGroupProjection(String sqlExpression, String groupBy, String[] columnAliases, Type[] types) {
		return new SQLExpressionProjectionWithFieldReplace(sqlExpression, groupBy, columnAliases, types);
	}

	public static Projection sqlProjection(String sqlExpression, String[] columnAliases, Type[] types) {
		return new SQLExpressionProjectionWithFieldReplace(sqlExpression, columnAliases, types);
	}

}
