package pt.bratevex.dif.model.sql;

/**
 * The dataset can see a QuerySQLDataSet as IQuerySQLDataSetInternal
 * 
 */
public interface IQuerySQLDataSetInternal {
	
	/**
	 * Replaces the SQL text and returns the value that was passed in.
	 */
	public String setQuerySQL (String querySQL);	
	
}
