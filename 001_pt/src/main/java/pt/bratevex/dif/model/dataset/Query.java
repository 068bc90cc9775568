package pt.bratevex.dif.model.dataset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;

import pt.bratevex.dif.dem.managers.impl.UsageIssuesManagerImpl;
import pt.bratevex.dif.dem.objects.issues.IssueScope;
import pt.bratevex.dif.dem.objects.issues.IssueType;
import pt.bratevex.dif.dem.objects.issues.UsageIssue;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.startup.DIFStartupConfiguration;
import pt.bratevex.dif.utils.IObjectFormatter;
import pt.bratevex.dif.utils.ObjectFormatter;
import pt.bratevex.log.LogLevel;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.IBeanAttributes;

/**
 * A data set query view. <br>
 * <br>
 * This class should be used in any DataSet to create a query. <br>
 * <br>
 * The order of all methods and setters should be respected for performance
 * reasons. Almost all methods return the same query so they can be chained.<br>
 * This query should have a return type of &lt;T&gt; but some of the methods
 * can return other type (the return type is written in the method row).<br>
 * <br>
 * 1. Execute method <code>addField()</code><br>
 * 2. Execute method <code>addJoin()</code> and <code>addJoinConditions()</code>
 * 3. Execute method <code>addFilter()</code><br>
 * 4. Execute method <code>addRawFilter()</code><br> To get query results
 * execute one of the following methods:<br>
 * 5. Execute method <code>asList()</code>, <code>singleValue()</code> or
 * <code>processList()</code>
 * <br>
 * Note: Example is on DirectoryDataSet
 *
 * @param <T> The bean type to work with
 */
public class Query<T extends IBeanAttributes> extends QueryPart<T> implements IObjectFormatter {

	public static final String                   CANNOT_USE_PAGED_LIST_PROCCESSING_WITH_DISTINCT_ENTITIES = "Cannot use paged list processing with DistinctEntities option!";
    public static String                         COUNT_DISTINCT_VALUES_FIELD_NAME                         = "count_distinct";
	public static String                         COUNT_ROWS_FIELD_NAME                                    = "count_rows";
	public static String                         COUNT_VALUES_FIELD_NAME                                  = "count_values";
	public static String                         FILTER_ONLY_ROOT_ONLY_WITH_DISTINCT_ERRO_MSG             = "The \"filterOnlyRootEntities\" is not supported when \"distinctEntities\" is disable!";
	public static String                         GROUP_FUNCTION_PREFIX                                    = "gf_";

	private final boolean                        allowJoins;

	private final boolean                        flatMode;

	private final List<Sort>                     sorts                                                    = new ArrayList<Sort>();

	private boolean                              bypassInterceptors                                       = false;

	private String                               cacheName                                                = null;

	private boolean                              distinct                                                 = false;

	private boolean                              distinctEntities                                         = false;

	private boolean                              filterOnlyRootEntities                                   = false;

	private List<FilterSet<T>>                   filterSets                                               = new ArrayList<FilterSet<T>>();

	private List<Filter>                         filters                                                  = new ArrayList<Filter>();

	private Integer                              firstRecord                                              = null;

	private boolean                              forceResultAsObjectArray                                 = false;

	private List<String>                         groupByFields                                            = new ArrayList<String>();

	private List<GroupFunctionItem>              groupFunctionItems                                       = new ArrayList<GroupFunctionItem>();

    private boolean                              hasProcessedInterceptors                                 = false;

	private Integer                              lastRecord                                               = null;

	private boolean                              returnOnlySelectedFields                                 = false;

	private LinkedHashMap<String, SQLExpressionField>    sqlFieldExpressions                                      = new LinkedHashMap<String, SQLExpressionField>();

	public Query(IDataSet<T> dataSet, boolean flatMode, boolean allowJoins) {

		super(dataSet, null, flatMode, allowJoins);

		// The base constructor runs before this line, so it sees no query reference; pointing the
		// root part at itself lets removeFilters, removeSorts and setDistinctEntities use the
		// shared query field.
		this.query = this;

		this.flatMode = flatMode;
		this.allowJoins = allowJoins;
	}

	/**
	 * Adds a query group count
	 * 
	 * @return This query
	 */
	public Query<T> addGroupCount() {

		// A null field name marks a count of rows rather than a count over a column.
		groupFunctionItems.add(new GroupFunctionItem(GroupFunction.COUNT, null));

		return this;
	}

	/**
	 * Adds a query group function
	 * 
	 * @param groupFunction
	 *            The group function
	 * @param fieldName
	 *            The field to apply the function
	 * 
	 * @return This query
	 */
	public Query<T> addGroupFunction(GroupFunction groupFunction, String fieldName) {

		groupFunctionItems.add(new GroupFunctionItem(groupFunction, fieldName));

		return this;
	}

	/**
	 * To add a SQL expression field to the dataset query
	 * 
	 * @param fieldName
	 * @param sqlExpression
	 * @param type
	 * @param fieldCorrespondences
	 * @return This query
	 */
	public Query<T> addSQLExpressionField(String fieldName, String sqlExpression, org.hibernate.type.Type type, String... fieldCorrespondences) {

		// Correspondences are given as a flat varargs list turned into a map by
		// CollectionUtils.toMap.
		return this.addSQLExpressionField(fieldName, sqlExpression, type, CollectionUtils.toMap(fieldCorrespondences));
	}

	/**
	 * To add a SQL expression field to the dataset query
	 * 
	 * @param fieldName
	 * @param sqlExpression
	 * @param type
	 * @param fieldCorrespondences
	 * @return This query
	 */
	public Query<T> addSQLExpressionField(String fieldName, String sqlExpression, org.hibernate.type.Type type, Map<String, String> fieldCorrespondences) {

		// Keyed by field name, so a second expression with the same name replaces the first while
		// keeping the original insertion position of the LinkedHashMap.
		sqlFieldExpressions.put(fieldName, new SQLExpressionField(sqlExpression, fieldName, type, fieldCorrespondences));

		return this;
	}

	/**
	 * Returns a resultSet as a list. If there isn't any results the list will
	 * be empty
	 * 
	 * @return A list of <T>
	 * @throws DataSetException
	 */
	public List<T> asList() throws DataSetException {

		CollectorListProcessor listProcessor = new CollectorListProcessor();

		processInterceptors();

	    innerProcessList(listProcessor);

		// The cast is unchecked because the collector is not typed to T; rows are not
		// checked, so a mismatch shows up only where elements are read.
		return (List<T>) listProcessor.getList();
	}

	/**
	 * Counts the records this query would return.
	 *
	 * @return The record count
	 * @throws DataSetException
	 */
	public long count() throws DataSetException {

		processInterceptors();

		return this.dataSet.countQueryRecords(this);
	}

	/**
	 * Limits the results to the records between the given bounds (0-based and inclusive). Null
	 * bounds remove the limit.
	 *
	 * @param firstRecord the first record
	 * @param lastRecord the last record
	 * @return The query
	 */
	public Query<T> filterResults(Integer firstRecord, Integer lastRecord) {

		this.firstRecord = firstRecord;
		this.lastRecord = lastRecord;

		return this;
	}

	/**
	 * Returns a resultSet as a list with only the selected columns
	 *
	 * @return A list of the selected column values
	 * @throws DataSetException
	 */
	public List<?> asSelectedColumnsList() throws DataSetException {

		// These flags stay set on the query after the call, so a later asList on the same query
		// also returns only the selected fields as object arrays.
		setReturnOnlySelectedFields(true);
		setForceResultAsObjectArray(true);

		CollectorListProcessorAsObjectArray listProcessor = new CollectorListProcessorAsObjectArray();

		// Goes straight to the data set, so no interceptors are run and no DistinctEntities
		// warning is raised, unlike asList and processList.
		this.dataSet.executeQuery(this, listProcessor);

		return listProcessor.getList();
	}

	/**
	 * Gets the query cache name.
	 * 
	 * @return The cache name
	 */
	public String getCacheName() {

		return cacheName;
	}

	/**
	 * Sets the query cache name. If the cache name is not null a cache will be
	 * done. The cache name must be valid on the hibernate cache configuration.
	 * 
	 * @param cacheName
	 *            The cache name to set
	 */
	public void setCacheName(String cacheName) {

		this.cacheName = cacheName;
	}

	/**
	 * Returns the comparator to be used on sorts
	 * 
	 * @return The sorts comparator
	 */
	public SortComparator<T> getComparator() {

		// Built on the live sorts list, so sorts added later also affect this comparator.
		return new SortComparator<T>(getSorts());
	}

	/**
	 * @return The filterSets
	 */
	public List<FilterSet<T>> getFilterSets() {

		return filterSets;
	}

	/**
	 * @return The filters
	 */
	public List<Filter> getFilters() {

		return filters;
	}

	/**
	 * @return the firstRecord
	 */
	public Integer getFirstRecord() {

		return firstRecord;
	}

	/**
	 * @return The group by fields names
	 */
	public List<String> getGroupByFields() {

		return groupByFields;
	}

	/**
	 * @return The group function items which should be aplied to this query
	 */
	public List<GroupFunctionItem> getGroupFunctionItems() {

		return groupFunctionItems;
	}

	/**
	 * @return the lastRecord
	 */
	public Integer getLastRecord() {

		return lastRecord;
	}

	/**
	 * Returns the sort mode map
	 * 
	 * @return The sort mode map
	 */
	public List<Sort> getSorts() {

		return sorts;
	}

	public LinkedHashMap<String, SQLExpressionField> getSqlFieldExpressions() {
		return sqlFieldExpressions;
	}

	/**
	 * Group query by fields
	 * 
	 * @param fieldNames
	 *            The field names
	 * 
	 * @return This query
	 * 
	 * @throws DataSetException
	 *             If the field is already in use
	 */
	public Query<T> groupBy(String... fieldNames) throws DataSetException {

		// Replaces any earlier group-by list instead of appending. Arrays.asList gives a
		// fixed-size list, so adding to the list returned by getGroupByFields throws
		// UnsupportedOperationException.
		groupByFields = Arrays.asList(fieldNames);

		for (String groupByField : groupByFields) {

			// Each group-by field is also added as a selected field so its value is present in the
			// grouped rows.
			addField(groupByField);
		}

		return this;
	}

	/**
	 * Gets if the results should be filtered.
	 * 
	 * @return <i>true</i> if the results should be filtered, <i>false</i>
	 *         otherwise
	 */
	public boolean hasFilteredResults() {

		// Paging applies only when both bounds are set; one bound alone is ignored.
		return firstRecord != null && lastRecord != null;
	}

	private IListProcessor<?> innerProcessList(IListProcessor<?> listProcessor) throws DataSetException {

		this.dataSet.executeQuery(this, listProcessor);

		return listProcessor;
	}

	/**
	 * @return the allowJoins
	 */
	public boolean isAllowJoins() {

		return allowJoins;
	}

	/**
	 * Gets if this query should bypass the configured interceptors
	 *
	 * @return <i>true</i> if this query should bypass the interceptors,
	 *         <i>false</i> otherwise
	 */
	public boolean isBypassInterceptors() {
		return bypassInterceptors;
	}

	/**
	 * Used to specify if this query should bypass the configured interceptors
	 * @param bypassInterceptors If this query should bypass the interceptors
	 * @return This query
	 */
	public Query<T> setBypassInterceptors(boolean bypassInterceptors) {
		this.bypassInterceptors = bypassInterceptors;

		return this;
	}

	/**
	 * @return the distinct
	 */
	public boolean isDistinct() {

		return distinct;
	}

	/**
	 * @param distinct
	 *            the distinct to set
	 */
	public Query<T> setDistinct(boolean distinct) {

		this.distinct = distinct;
		return this;
	}

	/**
	 * @return the distinctEntities
	 */
	public boolean isDistinctEntities() {

		return distinctEntities;
	}

	/**
	 * @param distinctEntities
	 *            the distinctEntities to set
	 */
	public Query<T> setDistinctEntities(boolean distinctEntities) {

		this.distinctEntities = distinctEntities;
		return this;
	}

	/**
	 * @return the filterOnlyRootEntities
	 */
	public boolean isFilterOnlyRootEntities() {

		return filterOnlyRootEntities;
	}

	/**
	 * @return the flatMode
	 */
	public boolean isFlatMode() {

		return flatMode;
	}

	/**
	 * Gets if to force the result as an object array
	 * 
	 * @return <i>true</i> if the result should be forced to be an object array,
	 *         <i>fale</i> if it is not
	 */
	public boolean isForceResultAsObjectArray() {

		return forceResultAsObjectArray;
	}

	/**
	 * Setter method for forcing the result as an object array
	 * 
	 * @param forceResultAsObjectArray
	 *            The force result as an object array
	 */
	public void setForceResultAsObjectArray(boolean forceResultAsObjectArray) {

		this.forceResultAsObjectArray = forceResultAsObjectArray;
	}

	/**
	 * Getter method to check if only the selected fields should be returned on
	 * the result
	 * 
	 * @return The return only selected fields
	 */
	public boolean isReturnOnlySelectedFields() {

		return returnOnlySelectedFields;
	}

	/**
	 * Setter method to set if only the selected fields should be returned on
	 * the result
	 * 
	 * @param returnOnlySelectedFields
	 *            The returnOnlySelectedFields flag
	 */
	public void setReturnOnlySelectedFields(boolean returnOnlySelectedFields) {

		this.returnOnlySelectedFields = returnOnlySelectedFields;
	}

	/**
	 * Returns true if is any a sort mode for each field;
	 * 
	 * @return <code>true</code> is the query is sorted; <code>false</code>
	 *         otherwise.
	 */
	public boolean isSortedQuery() {

		return !sorts.isEmpty();
	}

    private void processInterceptors() throws DataSetException {

        // Runs interceptors at most once per query; asList, processList and singleValue all call
        // this, and a second pass would apply each interceptor's changes to the query again.
        // Setting bypassInterceptors skips them, and the flag stays false so they can still run if
        // bypass is cleared later.
        if (!bypassInterceptors && !hasProcessedInterceptors) {
            List<IDataSetQueryInterceptor> interceptors = DIFIoCRegistry.getRegistry().getImplementations(IDataSetQueryInterceptor.class);

            for (IDataSetQueryInterceptor interceptor : interceptors) {
                interceptor.processQuery(this);
            }

            // Set only after every interceptor returned; if one throws, the flag stays false and
            // the next execution runs all interceptors again, including those that already ran.
            hasProcessedInterceptors = true;
        }
    }

    /**
	 * Processes a list using a list processor
	 * 
	 * @param listProcessor
	 *            The list processor
	 * 
	 * @return The list processor
	 * 
	 * @throws DataSetException
	 *             If the list processing fails
	 */
	public IListProcessor<?> processList(IListProcessor<?> listProcessor) throws DataSetException {

		processInterceptors();
		// Always reports DistinctEntities misuse, since callers of this overload process results
		// page by page.
		return processList(listProcessor, true);
	}

	/**
	 * Processes a list using a list processor
	 *
	 * @param listProcessor
	 *            The list processor
	 * @param checkForDistinctEntities
	 *            If the use of the DistinctEntities option should be reported
	 *
	 * @return The list processor
	 *
	 * @throws DataSetException
	 *             If the list processing fails
	 */
	public IListProcessor<?> processList(IListProcessor<?> listProcessor, boolean checkForDistinctEntities) throws DataSetException {

		// DistinctEntities finds duplicate entities across the whole result, which paged
		// processing breaks. The issue is always recorded; only developer mode turns it into a
		// failure, so other modes carry on with possibly repeated entities.
		if(checkForDistinctEntities && isDistinctEntities()){

			UsageIssue usageIssue = new UsageIssue();
			// Each call records a new issue with a fresh UID, so repeated calls add repeated
			// entries.
			usageIssue.setUID(UsageIssuesManagerImpl.getInstance().generateUID());
			usageIssue.setIssueScope(IssueScope.RUNTIME);
			usageIssue.setIssueType(IssueType.WARN);
			usageIssue.setLocation(Query.class.getCanonicalName());
			usageIssue.setIssueSmallDescription(CANNOT_USE_PAGED_LIST_PROCCESSING_WITH_DISTINCT_ENTITIES);

			usageIssue.setIssueDescription(CANNOT_USE_PAGED_LIST_PROCCESSING_WITH_DISTINCT_ENTITIES + "\nWhen processList is used on a query the result set is processed in pages. This breaks the DistinctEntities capability of identifing duplicates entities and so cannot be used toghether.");
			usageIssue.setIssuePlainDescription(CANNOT_USE_PAGED_LIST_PROCCESSING_WITH_DISTINCT_ENTITIES + "\nWhen processList is used on a query the result set is processed in pages. This breaks the DistinctEntities capability of identifing duplicates entities and so cannot be used toghether.");

			UsageIssuesManagerImpl.getInstance().addIssue(usageIssue);

			//force devs to correct this issue
			if(DIFStartupConfiguration.getDeveloperMode()){

				throw new DataSetException(usageIssue.getIssueSmallDescription());
			}
		}

		return innerProcessList(listProcessor);
	}

	/**
	 * Processes a list using the simple list processor
	 *
	 * @param listProcessor
	 *            The list processor
	 *
	 * @return The list processor
	 *
	 * @throws DataSetException
	 *             If the list processing fails
	 */
	public IListProcessor<?> processListSimple(final ISimpleListProcessor<T> listProcessor) throws DataSetException {

		return processList(new IListProcessor<Object>(){

			@Override
			public Integer getFetchPageSize() {

				// Records are fetched in pages of 100 and handed one at a time to the simple
				// processor.
				return 100;
			}

			@Override
			public boolean needsToConvertBeansToObjectArray() {

				return false;
			}


			@Override
			public void processAllRecords(List<?> records) throws Exception {

				for(Object object : records){
					this.processRecord(object);
				}
				
			}

			@Override
			public void processRecord(Object record) throws Exception {

				// Unchecked cast; needsToConvertBeansToObjectArray returns false so records arrive
				// as beans, and a non-T record fails with ClassCastException here.
				listProcessor.processRecord((T)record);
			}

		});
	}

	/**
	 * Removes all the query filters.
	 * 
	 * @return This query
	 * @throws DataSetException
	 */
	public Query<T> removeFilters() throws DataSetException {

		filters.clear();
		// Returns the shared query reference; for this root part it is the same instance as this.
		// Only plain filters are cleared; filter sets stay.
		return query;
	}

	/**
	 * Removes all the query sorts.
	 * 
	 * @return This query
	 * @throws DataSetException
	 */
	public Query<T> removeSorts() throws DataSetException {

		// Group-function sorts added by sortByGroupCount and sortByGroupFunction are cleared as
		// well.
		sorts.clear();
		return query;
	}

	/**
	 * This function should be used when doing joins. If there aren't any joins
	 * this function isn't applicable. When doing a select that will use the
	 * join facility, the query results will not have distinct entities. <br>
	 * <br>
	 * For example again the sql join user group: select info of all users
	 * logged, and belonging to 'A' and 'B' groups.<br>
	 * If <code>distinctEntities</code> is false the result will be:<br>
	 * User01 GroupA <br>
	 * User01 GroupB <br>
	 * User02 GroupA <br>
	 * User02 GroupB <br>
	 * The repeated records are the result of no duplicate removal. If
	 * <code>distinctEntities</code> is true, all records will be on the
	 * results.
	 * 
	 * @param distinctEntities
	 *            If entities should be distinct (<code>false</code> by default)
	 * @param filterOnlyRootEntities
	 *            If only root entities should be filtered. Note: This is only
	 *            supported when distinctEntities is true!
	 */
	public void setDistinctEntities(boolean distinctEntities, boolean filterOnlyRootEntities) {

		this.filterOnlyRootEntities = filterOnlyRootEntities;
		this.distinctEntities = distinctEntities;

		// The flags are stored before the check, so in non developer, non testing modes the
		// unsupported combination stays set and is only logged.
		if (!this.distinctEntities && this.filterOnlyRootEntities) {

			//Filter on root only entities only works whe distinct entities is enabled
			BusinessException exception = new BusinessException(FILTER_ONLY_ROOT_ONLY_WITH_DISTINCT_ERRO_MSG);

			exception.addToExceptionContext("DataSet", this.query.getDataSet());

			if (DIFStartupConfiguration.getDeveloperMode() || DIFStartupConfiguration.getTestingMode()) {

				//Generate a critical development issue
				UsageIssue usageIssue = new UsageIssue();
				usageIssue.setIssueScope(IssueScope.RUNTIME);
				usageIssue.setIssueType(IssueType.ERROR);
				usageIssue.setIssueDescription(exception.getRenderedExceptionContext());

				// A new Exception is created only to capture the current call stack as the issue
				// location, pointing at the code that asked for the combination.
				String currentStackTrace = ExceptionUtils.getFullStackTrace(new Exception());

				usageIssue.setLocation(currentStackTrace);

				UsageIssuesManagerImpl.getInstance().addIssue(usageIssue);

				// Unchecked, so callers of this setter need no throws clause, yet developer and
				// testing runs stop at once.
				throw new RuntimeException(exception);
			} else {

				//Log the error but don't stop the application
				exception.log(LogLevel.ERROR);
			}
		}
	}

	/**
	 * This is similar to the asList() method. In this case the method returns
	 * only the first result. Similar to getSingleResult() method.
	 *
	 * @return The dataset model object.
	 * @throws DataSetException
	 */
	public T singleValue() throws DataSetException {

        // Paging bounds are read before interceptors run, so the reset below depends only on what
        // the caller set, not on bounds an interceptor adds.
        Integer firstRecord = this.getFirstRecord();
        Integer lastRecord = this.getLastRecord();

        this.processInterceptors();

        CollectorListProcessor collectorListProcessor = new CollectorListProcessor();
        // Passes false so the paged-processing DistinctEntities warning is not raised here;
        // singleValue collects the whole result in memory rather than handling it page by page.
        this.processList(collectorListProcessor, false);

        List<T> singleResult = (List<T>) collectorListProcessor.getList();

        // When the caller set no bounds, any bounds set during execution are cleared so a reused
        // query is not left paged.
        if (firstRecord == null && lastRecord == null) {

        	this.filterResults(null, null);
        }

		// An empty result yields null rather than an exception; with several rows only the first
		// is returned, in the order the data set produced.
		if (singleResult == null || singleResult.size() == 0) {
			return null;
		} else {
			return singleResult.get(0);
		}
	}

	/**
	 * Returns a single value from a singleColumnSelect.
	 */
	public Object singleValueSelectedColumns() throws DataSetException {

		List<?> singleResult = this.asSelectedColumnsList();

		if (singleResult == null || singleResult.size() == 0) {
			return null;
		} else {
			return singleResult.get(0);
		}
	}

	/**
	 * Adds a sort mode similar to sorting by ascending order<br>
	 * Note: Example is on directoryDataSet
	 * 
	 * <pre>
	 * <code>DataSetQuery<User> userQuery = directoryDataSet.user().query();
	 * userQuery.sortBy(User.NAME);</code>
	 * </pre>
	 * 
	 * Which is equivalent to: <br>
	 * 
	 * <pre>
	 * <code>DataSetQuery<User> userQuery = directoryDataSet.user().query();
	 * userQuery.sortBy(User.NAME, SortMode.ASCENDING);</code>
	 * </pre>
	 * 
	 * @param attribute
	 *            The attribute to apply sort.
	 * @return This query
	 */
	public Query<T> sortBy(String attribute) {

		return sortBy(attribute, SortMode.ASCENDING);
	}

	/**
	 * Adds a sort mode.<br>
	 * 
	 * Note: Example is on directoryDataSet
	 * 
	 * <pre>
	 * <code>DataSetQuery<User> userQuery = directoryDataSet.user().query();
	 * userQuery.sortBy(User.NAME, SortMode.DESCENDING);</code>
	 * </pre>
	 * 
	 * @param attribute
	 *            The attribute to apply sort.
	 * @param mode
	 *            The sort mode.
	 * @return This query
	 */
	public Query<T> sortBy(String attribute, SortMode mode) {

		// Sorts are applied in the order added; the first added is the primary key.
		sorts.add(new Sort(mode, attribute));

		return this;
	}

	/**
	 * Adds a sort mode to the query group count
	 * 
	 * @param mode
	 *            The sort mode
	 * 
	 * @return This query
	 */
	public Query<T> sortByGroupCount(SortMode mode) {

		// Uses the field name GroupFunction.COUNT gives for no field, matching the count from
		// addGroupCount, which was added with a null field.
		sorts.add(new Sort(mode, GroupFunction.COUNT.noField()));

		return this;
	}

	/**
	 * Adds a sort mode to a query group function
	 * 
	 * @param groupFunction
	 *            The group function
	 * @param id
	 *            The group function id
	 * @param mode
	 *            The sort mode
	 * 
	 * @return This query
	 */
	public Query<T> sortByGroupFunction(GroupFunction groupFunction, String id, SortMode mode) {

		// The id must be the same one given to addGroupFunction so the sort names the same group
		// function column.
		sorts.add(new Sort(mode, groupFunction.getGroupFieldName(id)));

		return this;
	}

	@Override
	public ObjectFormatter toObjectFormatter(ObjectFormatter.Format format, List<Object> dumpedObjects) {

		ObjectFormatter formater = new ObjectFormatter(format, dumpedObjects);

		formater.addItem("DataSet", this.getDataSet());
		formater.addItem("Fields", this.getFields());
		formater.addItem("Filters", this.getFilters());
		formater.addItem("FilterSets", this.getFilterSets());
		formater.addItem("Distinct", this.isDistinct());
		formater.addItem("ReturnOnlySelectedRecords", this.isReturnOnlySelectedFields());
		// Filters is added a second time under the same label.
		formater.addItem("Filters", this.getFilters());
		formater.addItem("Sorts", this.getSorts());
		formater.addItem("Joins", this.getJoins());
		
		return formater;
	}

	@Override
	public String toString() {
		return toObjectFormatter(ObjectFormatter.Format.TEXT, null).getFormatedObject();
	}
}
