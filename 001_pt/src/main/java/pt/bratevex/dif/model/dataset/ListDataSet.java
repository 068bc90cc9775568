/*
 * Keeps beans in memory in a map keyed by the string value of each bean's id attribute, and
 * answers queries by scanning every stored bean. Inserts and updates put a bean under its id
 * string, and deletes remove by that string. executeQuery applies the plain filters first, then
 * the filter sets through the recursive validateFilterSet. Unsorted results are paged during the
 * scan; sorted results are sorted first and paged afterwards. The final list goes to the given
 * list processor, and countQueryRecords reuses the same path to count matches.
 */
package pt.bratevex.dif.model.dataset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.exception.ExceptionUtils;

import pt.bratevex.dif.dem.managers.impl.UsageIssuesManagerImpl;
import pt.bratevex.dif.dem.objects.issues.IssueScope;
import pt.bratevex.dif.dem.objects.issues.IssueType;
import pt.bratevex.dif.dem.objects.issues.UsageIssue;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.startup.DIFStartupConfiguration;
import pt.bratevex.log.LogLevel;
import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;
import pt.bratevex.utils.common.collections.IndexedHashMap;

/**
 * Implements a generic in-memory dataset
 * 
 */
public class ListDataSet<T extends IBeanAttributes> extends AbstractDataSet<T> {

    /**
     * Keyed by getAttributeAsString(idAttribute), so two beans with the same id string share one
     * key.
     */
    protected IndexedHashMap<String, T> data = new IndexedHashMap<String, T>();

    /**
     * The expected dataset bean
     * 
     * @param clazz
     *            A class that implements {@link IBeanAttributes} interface.
     */
    public ListDataSet(Class<T> clazz, String idAttributeName) {
        super(clazz);
        // The id attribute is set here, before the chained constructors call setData, because
        // setData needs it to build each key.
        idAttribute = idAttributeName;
    }

    public ListDataSet(Class<T> clazz, String idAttributeName, List<T> data) {
        this(clazz, idAttributeName);
        if (data != null) {
            // A null list leaves the dataset empty.
            setData(data);
        }
    }

    public ListDataSet(Class<T> clazz, String idAttributeName, Collection<T> data) {
        this(clazz, idAttributeName);
        if (data != null) {
            // The collection is copied into a list only because setData takes a List.
            setData(new ArrayList<T>(data));
        }
    }
    
    public ListDataSet(Class<T> clazz, String idAttributeName, List<T> data, CaseInsensitiveHashMap<AttributeDefinition> attributeDefinition) {
        this(clazz, idAttributeName);
        setData(data);
        this.attributesDefinition = attributeDefinition;
    }    

    public void clear() {
        data.clear();
    }

    @Override
    public long countQueryRecords(Query<T> query) throws DataSetException {
        // Counts by running the whole query, so paging bounds apply: a query limited to records 2
        // to 4 counts at most three.
        CollectorListProcessor processor = new CollectorListProcessor();        
        executeQuery(query, processor);
        
        return processor.getList().size();
    }

    @Override
    protected boolean deleteSpecific(T instance) throws DataSetException {        
        // Removes by id string and returns true even when no bean had that key.
        data.remove(instance.getAttributeAsString(idAttribute));
        return true;
    }

    
    @Override
    public void executeQuery(Query<T> query, IListProcessor<?> listProcessor) throws DataSetException {
        // In developer or testing mode these flags raise a usage issue and a RuntimeException;
        // otherwise the error is only logged and the query runs without them.
        if (query.isDistinctEntities() || query.isFilterOnlyRootEntities()) {
            BusinessException exception = new BusinessException(
                    "The  \"distinctEntities\" and the \"filterOnlyRootEntities\" aren't supported !");
            exception.addToExceptionContext("DataSet", query.getDataSet());

            if ((DIFStartupConfiguration.getDeveloperMode()) || (DIFStartupConfiguration.getTestingMode())) {
                UsageIssue issue = new UsageIssue();
                issue.setIssueScope(IssueScope.RUNTIME);
                issue.setIssueType(IssueType.ERROR);
                issue.setIssueDescription(exception.getRenderedExceptionContext());

                // A fresh exception captures the current call stack as the issue's location.
                String fullStackTrace = ExceptionUtils.getFullStackTrace(new Exception());
                issue.setLocation(fullStackTrace);

                UsageIssuesManagerImpl.getInstance().addIssue(issue);

                throw new RuntimeException(exception);
            } else {
                exception.log(LogLevel.ERROR);
            }
        }

        List<T> result = new ArrayList<T>();
        int recordNumber = 0;

        for (T obj : data.values()) {
            boolean objPassesFilters = true;

            // Plain filters must all pass, and the first failing one stops the check for this
            // bean.
            for (Filter filter : query.getFilters()) {
                if (!filter.validateValue(obj.getAttribute(filter.getAttributeName()))) {
                    objPassesFilters = false;
                    break;
                }
            }

            // Each top-level filter set must also pass; the loop stops at the first one that
            // fails.
            if (objPassesFilters && query.getFilterSets() != null && !query.getFilterSets().isEmpty()) {
                Iterator<FilterSet<T>> filterSetIterator = query.getFilterSets().iterator();

                while (filterSetIterator.hasNext() && objPassesFilters) {
                    FilterSet<T> filterSet = filterSetIterator.next();

                    objPassesFilters = objPassesFilters && validateFilterSet(obj, filterSet);
                }
            }

            if (objPassesFilters) {
                // Sorted queries collect every match, because paging has to happen after the sort.
                if (query.isSortedQuery()) {
                    result.add(obj);
                } else {
                    // Record numbers are zero-based and both bounds are inclusive: with first 2
                    // and last 4, matches 0 and 1 are skipped and 2, 3 and 4 are kept.
                    if (query.getFirstRecord() == null || recordNumber >= query.getFirstRecord()) {
                        result.add(obj);
                    }

                    recordNumber++;

                    // After match 4 is added the counter reaches 5, which exceeds last 4, so the
                    // scan stops early.
                    if (query.getLastRecord() != null && recordNumber > query.getLastRecord()) {
                        break;
                    }
                }
            }
        }

        if (query.isSortedQuery()) {
            Collections.sort(result, query.getComparator());

            // Paging after the sort happens when a first or a last record is set, with the same
            // bounds as the unsorted path.
            if (query.getFirstRecord() != null || query.getLastRecord() != null) {
                List<T> pagedResults = new ArrayList<T>();

                recordNumber = 0;
                for (T obj : result) {
                    if (query.getFirstRecord() == null || recordNumber >= query.getFirstRecord()) {
                        pagedResults.add(obj);
                    }

                    recordNumber++;

                    if (query.getLastRecord() != null && recordNumber > query.getLastRecord()) {
                        break;
                    }
                }

                result = pagedResults;
            }
        }

        // Any failure inside the processor is wrapped as a DataSetException.
        try {
            listProcessor.processAllRecords(result);
        } catch (Exception e) {
            throw new DataSetException(e);
        }
    }

    @Override
    public T get(String id) {
        return data.get(id);
    }

    public List<T> getData() {
        // Returns a new list, so changes to it do not alter the stored beans.
        return new ArrayList<T>(data.getOrderedValues());
    }

    public void setData(List<T> data) {
        // The list must not be null; a bean whose id string is already present takes over that
        // key.
        for (T obj : data) {
            this.data.put(obj.getAttributeAsString(idAttribute), obj);
        }
    }

    Set<String> getRecordKeys() {
        // The TreeSet returns the keys in natural string order, not in the map's order.
        return new TreeSet<String>(data.getOrderedKeys());
    }

    @Override
    public T insertSpecific(T instance, boolean forceRefreshFromPersistence) {
        // Insert and update both put by id string, so inserting an existing id replaces the stored
        // bean.
        data.put(instance.getAttributeAsString(idAttribute), instance);
        
        return instance;
    }

    @Override
    public boolean isAllowFilterSets() {
        return true;
    }

    @Override
    public boolean isAllowSQLFilter() {
        return false;
    }

    @Override
    public long size() {
        return data.size();
    }

    @Override
    public T updateSpecific(T instance) {    	
        data.put(instance.getAttributeAsString(idAttribute), instance);
        
        return instance;
    }

    /**
     * Checks one filter set recursively. In AND mode every filter and inner set must pass. In OR
     * mode one passing filter or inner set is enough.
     */
    private boolean validateFilterSet(T object, FilterSet<T> filterSet) {
        // In OR mode a set with no plain filters starts as passing and leaves the result to its
        // inner sets; with no inner sets either, it passes.
        boolean objPassesFilters = true;

        for (Filter filter : filterSet.getFilters()) {
            boolean filterValid = filter.validateValue(object.getAttribute(filter.getAttributeName()));
            if (filterSet.getOperator() == ConditionOperator.AND) {
                objPassesFilters = objPassesFilters && filterValid;

                if (!objPassesFilters) {
                    break;
                }
            } else {
                objPassesFilters = filterValid;

                if (objPassesFilters) {
                    break;
                }
            }
        }

        // In OR mode the inner sets are checked only when no plain filter passed.
        boolean passedAPlainFilterOfAnOrSet = filterSet.getOperator() == ConditionOperator.OR && objPassesFilters && !filterSet.getFilters().isEmpty();

        // In AND mode the inner sets are still checked after a plain filter fails, but the result
        // stays false.
        if (!passedAPlainFilterOfAnOrSet && filterSet.getFilterSets() != null && !filterSet.getFilterSets().isEmpty()) {
            for (FilterSet<T> innerFilterSet : filterSet.getFilterSets()) {
                boolean filterSetValid = validateFilterSet(object, innerFilterSet);

                if (filterSet.getOperator() == ConditionOperator.AND) {
                    if (!filterSetValid) {
                        objPassesFilters = false;
                        break;
                    }
                } else {
                    // In OR mode each inner set overwrites the result until one passes: if the
                    // plain filters fail and the inner sets give false then true, the set passes.
                    objPassesFilters = filterSetValid;

                    if (objPassesFilters) {
                        break;
                    }
                }
            }
        }

        return objPassesFilters;
    }
}
