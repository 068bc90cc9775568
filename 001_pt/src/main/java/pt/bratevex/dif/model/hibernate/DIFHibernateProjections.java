/*
 * Static factory that wraps the given property-names string in a new
 * CountDistinctMultipleColumnsProjection, passing it through unchanged.
 */
package pt.bratevex.dif.model.hibernate;

public class DIFHibernateProjections {

    public static CountDistinctMultipleColumnsProjection distinctRowCountMultipleColumns(String propertyNames) {
        return new CountDistinctMultipleColumnsProjection(propertyNames);
    }
}
