package pt.bratevex.dif.model.dataset;

import java.util.List;

/**
 * The records are given to the processor either all at once or one at a time.
 */
public interface IListProcessor<T> {

    /**
     * used to fetch unlimited records pages to parse
     * @return fetchPageSize
     */
    public Integer getFetchPageSize();

    /**
     * Tells the query system if the list contains beans or object[].
     * 
     * <p>
     * The active unit of work ({@link DIFDataSet#getUnitOfWork()}) has to use this option
     * to determine how to place the query results on its beans list, but at the same time
     * this cannot be bound to a transaction (to not mandatory the hibernate dependency) 
     * so it must be set explicitly (either on the list processor or in the next method parameter).
     * 
     * @return true if the list contains instances, false if they are object[]
     */
    public boolean needsToConvertBeansToObjectArray();

    /**
     * Processes the full list of records.
     * 
     * @param instances
     * @throws Exception 
     */
    public void processAllRecords(List<?> instances) throws Exception;

    /**
     * Processes a single record.
     * 
     * @param record
     * @throws Exception 
     */
    public void processRecord(Object record) throws Exception;

}
