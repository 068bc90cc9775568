package pt.bratevex.dif.model.dataset;

/**
 * Lets a collecting list processor skip items and know the query's total size.
 */
public interface ICollectorListProcessorFilter {

	/**
	 * Filter the current set of items.
	 * 
	 * @param item
	 * @return <code>true</code> if the item should be returned, <code>false</code> if it should be ignored
	 */
	public boolean filter(Object item);
	
	/**
	 * Set the total number of records in the query.
	 * 
	 * @param totalRecords
	 */
	public void setTotalRecords(Long totalRecords);
	
	/**
	 * Initializes the filter, if needed.
	 */
	public default void init() {}
	
}
