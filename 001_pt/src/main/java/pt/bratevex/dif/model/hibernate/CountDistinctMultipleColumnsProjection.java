package pt.bratevex.dif.model.hibernate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.criterion.RowCountProjection;
import org.hibernate.dialect.function.SQLFunction;
import org.hibernate.impl.CriteriaImpl;
import org.hibernate.type.StringType;
import org.hibernate.type.Type;

/**
 * A projection which will produce a select clause like count(distinct property) or count(distinct property1|property2)
 */
public class CountDistinctMultipleColumnsProjection extends RowCountProjection {

	/**
	 * The count expression is aliased y<position>_, e.g. position 0 gives "y0_".
	 */
	private static final long serialVersionUID = 6351012253870488115L;

	/**
	 * The comma separated properties that will have a count distinct
	 */
	private String            propertyNames;

	/**
	 *
	 * @param propertyNames the comma separated properties to count
	 */
	protected CountDistinctMultipleColumnsProjection(String propertyNames) {

		this.propertyNames = propertyNames;
	}

	/**
	 * Attempts to retrieve the property type, resolving joined paths through the sub criteria aliases.
	 *
	 * @param criteria
	 * @param criteriaQuery
	 * @param attributePath
	 * @return the property type, or the string type when the alias is not found
	 */
	private Type getAttributeType(Criteria criteria, CriteriaQuery criteriaQuery, String attributePath) {

		//we check for "." so we can be sure the attributePath is not a simple path (i.e. is a path through a join)
		int lastSepPosition = attributePath.lastIndexOf(".");
		// A path without a dot is a plain property of the root criteria.
		if (lastSepPosition == -1) return criteriaQuery.getType(criteria, attributePath);
		// A joined path maps to its sub-criteria alias by turning dots into underscores, e.g.
		// "a.b.c" gives alias "a_b" and attribute "c".
		String alias = attributePath.substring(0, lastSepPosition).replace(".", "_");
		String attributeName = attributePath.substring(lastSepPosition + 1);

		CriteriaImpl criteriaImpl = (CriteriaImpl) criteria;
		Iterator subCriteriaIterator = criteriaImpl.iterateSubcriteria();
		while (subCriteriaIterator.hasNext()) {

			Criteria subCriteria = (Criteria) subCriteriaIterator.next();
			if (alias.equals(subCriteria.getAlias())) return criteriaQuery.getType(subCriteria, attributeName);
		}

		// Fallback type when no sub criteria matches the alias
		return StringType.INSTANCE;

	}

	public String toSqlString(Criteria criteria, int position, CriteriaQuery criteriaQuery) throws HibernateException {

		StringBuffer buffer = new StringBuffer();
		// Names are split on commas with no trimming, so spaces around names stay part of them.
		String[] attributes = this.propertyNames.split(",");
		String fields = null;
		List<String> concatFunctionArgs = new ArrayList<String>();
		// Placeholders let the dialect's concat template be rendered once and then filled with
		// real columns.
		concatFunctionArgs.add("${field}");
		concatFunctionArgs.add("${replacement}");

		SQLFunction concatSQLFunction = criteriaQuery.getFactory().getDialect().getFunctions().get("concat");

		buffer.append("count(distinct ");
		for (int i = 0; i < attributes.length; i++) {
			String attributeName = attributes[i];
			String[] attributeParsed = attributes[i].split("\\.");
			// Paths deeper than two parts are rewritten to alias.attribute, e.g. "a.b.c" becomes
			// "a_b.c".
			if (attributeParsed.length > 2) {

				attributeName = "";
				for (int j = 0; j < attributeParsed.length - 1; j++) {
				   if(j >0) {
					   attributeName = attributeName + "_";
				   }
				   attributeName = attributeName + attributeParsed[j];
				}
				attributeName = attributeName +"."+ attributeParsed[attributeParsed.length - 1];
			}
			// A single property is counted directly without concatenation.
			if (attributes.length == 1) {
				fields = criteriaQuery.getColumn(criteria, attributeName);
			} else {

				Type fieldType = this.getAttributeType(criteria, criteriaQuery, attributeName);
				String concatFunc = concatSQLFunction.render(fieldType, concatFunctionArgs, criteriaQuery.getFactory());
				// Each column is concatenated with a '|' separator so distinct combinations stay
				// apart.
				String field = concatFunc.replace("${field}", criteriaQuery.getColumn(criteria, attributeName)).replace("${replacement}", "'|'");

				if (fields != null) {
					// Earlier columns are nested after the current one, so the concat chain grows
					// one level per property.
					fields = concatFunc.replace("${field}", field).replace("${replacement}", fields);
				} else {
					fields = field;
				}
			}
		}
		buffer.append(fields);
		buffer.append(") as y");
		buffer.append(position);
		buffer.append('_');
		return buffer.toString();
	}

	@Override
	public String toString() {

		return "count(distinct " + this.propertyNames + ")";
	}

}
