package pt.bratevex.dif.model.dataset;

import pt.bratevex.utils.common.IBeanAttributes;

/**
 * Interceptor for a Query.
 * 
 * <p>
 * An interceptor can be added to a dataset so 
 * it can change the query before we try to execute it on the database.
 * <p>
 * Ex.: This can be used to add filters to all queries executed on the dataset.
  * 
 * @param <T> Model class type
 */
public interface IDataSetQueryInterceptor<T extends IBeanAttributes> {
	/**
	 * Called before execution and may change the query in place.
	 */
	public void processQuery(Query<T> query) throws DataSetException;
}
