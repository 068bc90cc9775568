/*
 * Builds a Hibernate Criteria count over one or more comma-separated property paths, optionally
 * distinct. A plain single-property count is left to the parent; otherwise each path is resolved
 * to a column, joined with a '|' separator through the dialect's concat function, and counted as
 * one expression. setDistinct must be called before SQL is rendered for distinct to apply.
 */
package pt.bratevex.dif.model.hibernate;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.criterion.CountProjection;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.dialect.function.SQLFunction;

public class CountMultipleColumnsProjection extends CountProjection {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Kept here so toSqlString and toString can tell whether setDistinct was called.
	 */
	private boolean distinct = false;

	protected CountMultipleColumnsProjection(String propertyName) {
		super(propertyName);
	}

	@Override
	public CountMultipleColumnsProjection setDistinct() {
		distinct = true;
		super.setDistinct();

		return this;
	}

	@Override
	public String toSqlString(Criteria criteria, int position, CriteriaQuery criteriaQuery) throws HibernateException {

		// A single property without distinct needs no concatenation, so the parent's rendering is
		// used.
		if(!distinct && !this.propertyName.contains(",")) {

			return super.toSqlString(criteria, position, criteriaQuery);
		} else {

			StringBuffer buffer = new StringBuffer();

			String path;
			String field = null;
			String fields = null;
			String[] properties = this.propertyName.split(",");
			List<String> args = new ArrayList<String>();
			args.add("${field}");
			args.add("${replacement}");

			// Render the dialect's concat function as a template with placeholders
			SQLFunction concatSQLFunction = criteriaQuery.getFactory().getDialect().getFunctions().get("concat");
			// Rendering with placeholder arguments yields a template into which each column and
			// separator is substituted below.
			String concatFunc = concatSQLFunction.render(null, args, criteriaQuery.getFactory());

			buffer.append(distinct ? "count(distinct " : "count(");

			for(int i=0; i<properties.length; i++) {
				path = properties[i];
				String split[] = properties[i].split("\\.");

				// Nested paths become an alias joined by "_" followed by the last property
				if(split.length > 2) {

					path = "";
					// For example "a.b.c" becomes "a_b.c".
					for(int j=0; j<split.length-1; j++) {

						if(j > 0) {
							path+= "_";
						}

						path+= split[j];
					}

					path+= "." + split[split.length-1];
				}

				if(properties.length == 1) {
					// A lone property under distinct is counted on its bare column.
					fields = criteriaQuery.getColumn(criteria, path);
				} else {
					field = concatFunc.replace("${field}", criteriaQuery.getColumn(criteria, path));
					field = field.replace("${replacement}", "'|'");

					if(fields != null) {
						// Each new column is prepended, so "a,b" yields concat(concat(colB,'|'),
						// concat(colA,'|')).
						fields = concatFunc.replace("${field}", field).replace("${replacement}", fields);
					} else {
						fields = field;
					}
				}
			}

			buffer.append(fields);
			// The alias follows the position, so position 0 gives "as y0_".
			buffer.append(") as y");
			buffer.append(position);
			buffer.append('_');

			return buffer.toString();
		}
	}

	@Override
	public String toString() {

		if(distinct)
			return "distinct " + super.toString();

		return super.toString();
	}
}
