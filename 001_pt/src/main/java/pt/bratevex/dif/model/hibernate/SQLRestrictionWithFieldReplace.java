/*
 * Criterion for a raw SQL fragment whose {property} or {alias.property} placeholders are replaced
 * with real column references when Hibernate renders the query. toSqlString resolves each
 * placeholder against the root criteria or the subcriteria with that alias, through the property
 * mapping or, when translation from original names is set, by prefixing the attribute with the
 * subcriteria's SQL alias. No bind parameters are contributed.
 */
package pt.bratevex.dif.model.hibernate;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.criterion.Criterion;
import org.hibernate.engine.TypedValue;
import org.hibernate.impl.CriteriaImpl;

public class SQLRestrictionWithFieldReplace implements Criterion {

	private static final long serialVersionUID = -5386565902517464632L;
	private final String sqlExpression;
	private final TypedValue[] typedValues;
	private boolean translateFromOriginalDBNames = false;

	protected SQLRestrictionWithFieldReplace(String sqlExpression,
			boolean translateFromOriginalDBNames) {
		this.sqlExpression = sqlExpression;
		this.typedValues = new TypedValue[0];
		this.translateFromOriginalDBNames = translateFromOriginalDBNames;
	}

	public TypedValue[] getTypedValues(Criteria criteria,
			CriteriaQuery criteriaQuery) throws HibernateException {
		return typedValues;
	}

	public String toSqlString(Criteria criteria, CriteriaQuery criteriaQuery)
			throws HibernateException {

		// Matches a brace pair holding no brace or caret, e.g. {customer.name}.
		String fieldPattern = "\\{[^\\{^\\}]+\\}";

        Matcher filterMatcher = Pattern.compile(fieldPattern).matcher(
                sqlExpression);
		String translatedSQLExpresion = sqlExpression;
		while (filterMatcher.find()) {
			String match = filterMatcher.group();
			String matchWithoutParenteses = match.substring(1,
					match.length() - 1);
			String realNameColumn = null;
			int lastSepPosition = matchWithoutParenteses.lastIndexOf(".");
			if (lastSepPosition == -1) {
				realNameColumn = criteriaQuery.getColumnsUsingProjection(
						criteria, matchWithoutParenteses)[0];
			} else {
				// Text before the last dot becomes the subcriteria alias with dots turned into
				// underscores: {a.b.name} gives alias a_b and attribute name.
				String alias = matchWithoutParenteses.substring(0,
						lastSepPosition).replace(".", "_");
				String attributeName = matchWithoutParenteses
						.substring(lastSepPosition + 1);

                CriteriaImpl criteriaImpl = (CriteriaImpl) criteria;
				Iterator subCriteriaIterator = criteriaImpl
						.iterateSubcriteria();

				if (!"id".equals(alias)) {

                    // {order.id.code} gives alias order_id, which becomes alias order with
                    // attribute id.code, reaching the composite id.
                    if (alias.endsWith("_id")) {

                        alias = alias.substring(0, alias.length() - 3);
						attributeName  = "id." + attributeName;
                    }
					while (subCriteriaIterator.hasNext()) {
						Criteria subCriteria = (Criteria) subCriteriaIterator
								.next();

						if (alias.equals(subCriteria.getAlias())) {
							if (translateFromOriginalDBNames) {
								realNameColumn = criteriaQuery
										.getSQLAlias(subCriteria)
										+ "."
										+ attributeName;

							} else {
								realNameColumn = criteriaQuery
										.getColumnsUsingProjection(subCriteria,
												attributeName)[0];
							}
							break;
						}
					}
				} else {
					// An alias of exactly id, as in {id.code}, is resolved as a root property
					// path.
					realNameColumn = criteriaQuery.getColumnsUsingProjection(
							criteria, matchWithoutParenteses)[0];
				}
				// Only dotted placeholders reach this check; it fails when no subcriteria carries
				// the alias.
				if (realNameColumn == null) {
					throw new HibernateException(
							"The real column name wasn't found for alias '"
									+ attributeName + "'");
				}
			}
            // replace swaps every occurrence at once, so a repeated placeholder is fully
            // substituted on its first match.
            translatedSQLExpresion = translatedSQLExpresion.replace(match,
                    realNameColumn);
		}
		return translatedSQLExpresion;
	}

	public String toString() {
		return sqlExpression;
	}
}
