/*
 * Callback type that receives an SQL query string through reportSQLQuery.
 */
package pt.bratevex.dif.model.sql;

public interface ISQLTraceInterceptor {

	public void reportSQLQuery(String sqlQuery);
}
