/*
 * Callback contract that handles one record at a time and may throw any exception.
 */
package pt.bratevex.dif.model.dataset;

public interface ISimpleListProcessor<T> {

	public void processRecord(T record) throws Exception;

}
