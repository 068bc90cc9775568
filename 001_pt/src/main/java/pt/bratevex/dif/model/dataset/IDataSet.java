package pt.bratevex.dif.model.dataset;

import java.util.List;
import java.util.Map;

import pt.bratevex.dif.model.sql.GenericBeanAttributes;
import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.collections.CaseInsentiveArrayList;

/**
 * A data access contract for one bean type, with ids passed as strings.
 */
public interface IDataSet<T extends IBeanAttributes> {

	/**
	 * Retrieves the record count that <tt>query</tt> would return. 
	 *
	 * @param query
	 * @return the number of matching records
	 * @throws DataSetException
	 */
	public abstract long countQueryRecords(Query<T> query) throws DataSetException;

	/**
	 * @param id	Record ID
	 * @throws DataSetException	If <tt>id</tt> is null or not found
	 */
	public abstract boolean delete(String id) throws DataSetException;

	/**
	 * Deletes the record.
	 * 
	 * <p>
	 * If <tt>Tracking Changes</tt> is on, stores the original 
	 * instance in the internal <tt>changes</tt> collection.
	 * 
	 * <p>
	 * If <tt>Tracking Changes</tt> is off, does nothing 
	 * (the changes map <i>may</i> be reseted).
	 * 
	 * @param instance	Instance to delete
	 * @throws DataSetException
	 * @see Changes
	 */
	public abstract boolean delete(T instance) throws DataSetException;

	/**
	 * Performs the specified <tt>query</tt>.
	 * 
	 * @param query	Query to execute
	 * @param listProcessor	List processor to execute
	 * @throws DataSetException	If an error occurs
	 */
	public abstract void executeQuery(Query<T> query, IListProcessor<?> listProcessor) throws DataSetException;

	/**
	 * @param id	Record ID
	 */
	public abstract T get(String id) throws DataSetException;

	public abstract AttributeDefinition getAttributeDefinition(String attributeName);

	/**
	 * @return the list of the bean attribute names
	 */
	public abstract CaseInsentiveArrayList getAttributeList();

	/**
	 * Returns the attributes definition.
	 */
	public abstract Map<String, AttributeDefinition> getAttributesDefinition();

	public abstract Class<T> getBeanClass();

	/**
	 * Returns the change history, mapped by the instace ID.
	 * 
	 * <p>
	 * The map may be empty 
	 * (if <tt>trackChanges</tt> is <tt>false</tt> or if no changes were made).
	 * 
	 * @return A <em>copy</em> of the change history
	 * @see Changes
	 * @throws DataSetException
	 */
	public abstract Map<String, ChangeDescriptor<T>> getChanges() throws DataSetException;

	/**
	 * Returns the field name of the ID (PK) field.
	 */
	public abstract String getIDFieldName();

	/**
	 * Inserts a record with the specified <tt>id</tt> and <tt>data</tt>.
	 * 
	 * <p>
	 * If the <tt>id</tt> is already used, an exception will be throw.
	 * 
	 * @param id	ID of the instance
	 * @param data	Data contained
	 * @throws DataSetException
	 */
	public abstract T insert(String id, Map<String, String> data) throws DataSetException;

	/**
	 * Inserts the bean passed in the parameter in the dataset.
	 * 
	 * <p>
	 * The ID used for the new record is calculated 
	 * using the ID Generator set for the dataset:
	 * <li>Sequential: the next sequential ID is used.
	 * <li>Prefix + Existing attribute: builds the new ID by prefixing an existing attribute to the sequential ID.
	 * <li>Existing attribute: the new ID is the same as given attribute of the bean.
	 * 
	 * @param bean	bean instance
	 * @return inserted bean
	 * @throws DataSetException	If <tt>instance</tt> is null or duplicated.
	 */
	public abstract T insert(T bean) throws DataSetException;

	/**
	 * The flag's effect depends on the implementation.
	 */
	public abstract T insert(T bean, boolean forceRefreshFromPersistence) throws DataSetException;

	public abstract boolean isAllowFilterSets();

	public abstract boolean isAllowSQLFilter();

	/**
	 * Composite-id datasets cannot use IDGeneratorSequencial.
	 */
	public abstract boolean isCompositeID();

	public abstract boolean isIgnoreDevelopmentErrors();

	public abstract void setIgnoreDevelopmentErrors(boolean ignoreDevelopmentErrors);

	public abstract boolean isTrackChanges();

	public abstract void setTrackChanges(boolean trackChanges);

	/**
	 * @return new dependant bean instance
	 */
	public abstract T newDataInstance();

	/**
	 * Creates an instance of the <tt>Query</tt> model object
	 * for this model class.
	 * 
	 * @return New query instance
	 */
	public abstract Query<T> query() throws DataSetException;

	/**
	 * method used to revalidate the bean
	 * 
	 * @param bean
	 * @throws DataSetException
	 */
	public abstract T refresh(T bean) throws DataSetException;

	/**
	 * Clear the history changes list.
	 * 
	 * @see Changes
	 */
	public abstract void resetTrackChanges();

	/**
	 * The results are returned as generic beans, not as T.
	 */
	public abstract List<GenericBeanAttributes> rotateDataSet(Query<T> query, String attributeName)
			throws DataSetException;

	public abstract List<GenericBeanAttributes> rotateDataSet(String attributeName) throws DataSetException;

	/**
	 * Returns the dataset size.
	 * 
	 * @throws DataSetException
	 */
	public abstract long size() throws DataSetException;

	public abstract T undelete(String id) throws DataSetException;

	/**
	 * @param id	Record ID
	 * @param data	Data
	 * @throws DataSetException	If <tt>id</tt> is null or not found
	 */
	public abstract T update(String id, Map<String, String> data) throws DataSetException;

	/**
	 * Stores the <tt>updatedBean</tt>.
	 * 
	 * <p>
	 * If <tt>Tracking Changes</tt> is <tt>false</tt>, 
	 * updates the instance and does nothing more.
	 * 
	 * <p>
	 * If <tt>Tracking Changes</tt> is <tt>true</tt>, 
	 * updates the instance, stores <tt>updatedBean</tt> in the internal 
	 * <tt>changes</tt> collection and removes the 
	 * entrie (instance) that may exist for the same instance in the map. 
	 * 
	 * @param updatedBean	Instance to update
	 * @throws DataSetException
	 * @see Changes
	 */
	public abstract T update(T updatedBean) throws DataSetException;

	public abstract T updateBean(T updatedBean) throws DataSetException;

}
