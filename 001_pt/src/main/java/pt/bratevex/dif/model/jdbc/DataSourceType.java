/*
 * Kinds of data source; DatabaseSessionFactory tags its pools DIF.
 */
package pt.bratevex.dif.model.jdbc;

public enum DataSourceType {

	DIF,
	HIBERNATE;

}
