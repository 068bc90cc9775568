package pt.bratevex.dif.model.dataset;

import pt.bratevex.utils.common.IBeanAttributes;

/**
 * Class that describes generic behaviour for query filter container objects.
 * 
 * @param <T>
 * 			The type of Bean related to queries.
 * @param <FieldSetContainerClass>
 * 			The type of the FieldSetContainer object, may be a query or similar objects.  
 * 
 */
public abstract class AbstractFiltersContainer<T extends IBeanAttributes, FieldSetContainerClass extends IQueryFilters<T, AbstractFiltersContainer<T, FieldSetContainerClass>>> implements IQueryFiltersContainer<T, AbstractFiltersContainer<T, FieldSetContainerClass>, FieldSetContainerClass>, IBeanReferenceClass<T> {

	/**
	 * Error text for an SQL expression filter placed inside a filter set, where only the main
	 * query level accepts them.
	 */
	public static final String SQL_FILTER_UNSUPORTED_IN_FILTERSETS	=	"SQL expression filters are only supported in the main query level. Cannot add them inside filterSets";
	
	/**
	 * Defaults to AND, so filters added without an explicit operator must all match.
	 */
	private ConditionOperator operator = ConditionOperator.AND;
	
	/**
	 * Adds a filter expression directly to the container object. Concrete classes are expected 
	 * to implement their own validation and logic when creating the filter.
	 * 
	 * @see #filterSet(ConditionOperator)
	 */
	@Override
	public AbstractFiltersContainer<T,FieldSetContainerClass> addFilter( Filter filter ) throws DataSetException {
		// Storage goes through addFilterToContainer so subclasses can check or rewrite the filter
		// before it is kept; returning this allows chained calls.
		addFilterToContainer(filter);
		return this;
	}
	
	/**
	 * Adds the filter to the container. Subclasses may override it to validate or transform the filter.
	 * 
	 * @param filter
	 * 			The filter object.
	 * @throws DataSetException
	 */
	@SuppressWarnings("unchecked")
	protected void addFilterToContainer(Filter filter) throws DataSetException {
		innerAddFilter(filter);
	}
	
	@Override
	public final FieldSetContainerClass filterSet( ConditionOperator conditionOperator ) throws UnsupportedDataSetFeature {
		// Checked before anything is created, so a data set without filter set support never gets
		// a new set.
		if( !getDataSet().isAllowFilterSets() ) {
			throw new UnsupportedDataSetFeature();
		}
		
		FieldSetContainerClass filterSet = innerNewFieldSet();
		
		// Only the new set gets the operator; this container's own operator is left as it was.
		filterSet.setOperator(conditionOperator);
		
		return filterSet;
	}
	
	/**
	 * Retrieves the data set.
	 * 
	 * @return {@link IDataSet}
	 */
	protected abstract IDataSet<T> getDataSet();

	@Override
	public ConditionOperator getOperator() {
		return operator;
	}
	
	@Override
	public void setOperator( ConditionOperator operator ) {
		this.operator = operator;
	}

	/**
	 * Really adds a filter to the container object. At this time, it is assured 
	 * that it will be valid. Method implementation varies according to container 
	 * class.
	 * 
	 * @param filter
	 * 			{@link Filter} object to be added.
	 */
	protected abstract void innerAddFilter( Filter filter );
	
	/**
	 * Really creates a new field set container object. Method implementation 
	 * varies according to container class. 
	 * 
	 * @return An instance of the field set container class.
	 */
	protected abstract FieldSetContainerClass innerNewFieldSet();

}
