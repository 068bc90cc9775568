/*
 * Builds one group of query conditions as a fluent chain. Every condition method wraps its
 * arguments in a Filter tagged with a FilterType, hands it to the inherited addFilter and returns
 * this set so calls can be chained. The overridden hooks innerAddFilter and innerNewFieldSet keep
 * the results in two lists, plain filters and nested filter sets, so sets can form a tree whose
 * members are combined by the operator held in the base class. toObjectFormatter dumps that
 * operator with both lists, and toString renders the dump as text.
 */
package pt.bratevex.dif.model.dataset;

import java.util.ArrayList;
import java.util.List;

import pt.bratevex.dif.utils.IObjectFormatter;
import pt.bratevex.dif.utils.ObjectFormatter;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.IBeanAttributes;

/**
 * 
 * @param <T> Model class type
 */
public class FilterSet<T extends IBeanAttributes>
	extends AbstractQueryFiltersContainer<T, FilterSet<T>>
	implements IBeanReferenceClass<T>, IObjectFormatter {

	/**
	 * Plain conditions of this set, in the order they were added; innerAddFilter is the only
	 * method here that fills it.
	 */
	private List<Filter>	filters;
	/**
	 * Nested sets created by innerNewFieldSet, kept in creation order.
	 */
	private ArrayList<FilterSet<T>>	filterSets;

	/**
	 * Query part this set belongs to; getQueryPart returns it, and a nested set reaches its query
	 * through it.
	 */
	private QueryPart<T>		queryPart;

	/**
	 * @param queryPart
	 */
	public FilterSet(QueryPart<T> queryPart) {

		this.filterSets = new ArrayList<FilterSet<T>>();
		this.filters = new ArrayList<Filter>();		
		this.queryPart = queryPart;

	}

	/**
	 * @param filters
	 * @throws DataSetException	
	 */
	public FilterSet<T> addFilters(List<Filter> filters) throws DataSetException {

		// Adds each filter in list order through addFilter. An empty list adds nothing, and a null
		// list throws NullPointerException. If one add throws, the filters before it stay added.
		for (Filter filter : filters) {
			this.addFilter(filter);
		}

		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see pt.bratevex.dif.model.dataset.IQueryFilters#between(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public FilterSet<T> between(String attribute, String first, String last) throws DataSetException {

		// BETWEEN keeps both bounds in one Filter, first then last.
		addFilter(new Filter(attribute, FilterType.BETWEEN, first, last));

		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see pt.bratevex.dif.model.dataset.IQueryFilters#equals(java.lang.String, java.lang.String)
	 */
	@Override
	public FilterSet<T> equals(String attribute, String value) throws DataSetException {

		addFilter(new Filter(attribute, FilterType.EQUALS, value));

		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see pt.bratevex.dif.model.dataset.IQueryFilters#equalsInsensitive(java.lang.String, java.lang.String)
	 */
	@Override
	public FilterSet<T> equalsInsensitive(String attribute, String value) throws DataSetException {

		addFilter(new Filter(attribute, FilterType.EQUALS_INSENSITIVE, value));

		return this;
	}

	/**
	 * @return the filterSets
	 */
	public ArrayList<FilterSet<T>> getFilterSets() {

		// Returns the internal list itself, so a caller that edits it changes this set.
		return filterSets;
	}

	/**
	 * @return the filters
	 */
	public List<Filter> getFilters() {

		// Also the live internal list, not a copy.
		return filters;
	}

	/*
	 * (non-Javadoc)
	 * @see pt.bratevex.dif.model.dataset.AbstractQueryFiltersContainer#getQueryPart()
	 */
	@Override
	protected QueryPart<T> getQueryPart() {

		return queryPart;
	}

	/*
	 * (non-Javadoc)
	 * @see pt.bratevex.dif.model.dataset.IQueryFilters#graterOrEqualsThan(java.lang.String, java.lang.String)
	 */
	@Override
	public FilterSet<T> graterOrEqualsThan(String attribute, String value) throws DataSetException {

		addFilter(new Filter(attribute, FilterType.GRATER_OR_EQUALS_THAN, value));

		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see pt.bratevex.dif.model.dataset.IQueryFilters#graterThan(java.lang.String, java.lang.String)
	 */
	@Override
	public FilterSet<T> graterThan(String attribute, String value) throws DataSetException {

		addFilter(new Filter(attribute, FilterType.GRATER_THAN, value));

		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see pt.bratevex.dif.model.dataset.IQueryFilters#in(java.lang.String, java.util.List)
	 */
	@Override
	public FilterSet<T> in(String attribute, List<? extends Object> valueList) throws DataSetException {

		// The list is flattened into one comma-separated string, so this overload and the String
		// overload both yield an IN filter holding a string.
		addFilter(new Filter(attribute, FilterType.IN, CollectionUtils.listToCommaSeparatedString(valueList)));

		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see pt.bratevex.dif.model.dataset.IQueryFilters#in(java.lang.String, java.lang.String)
	 */
	@Override
	public FilterSet<T> in(String attribute, String valueList) throws DataSetException {

		addFilter(new Filter(attribute, FilterType.IN, valueList));

		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see pt.bratevex.dif.model.dataset.AbstractQueryFiltersContainer#innerAddFilter(pt.bratevex.dif.model.dataset.Filter)
	 */
	@Override
	protected void innerAddFilter(Filter filter) {

		// Stores the filter as given, with no duplicate check, so adding the same condition twice
		// keeps both.
		filters.add(filter);
	}

	/*
	 * (non-Javadoc)
	 * @see pt.bratevex.dif.model.dataset.AbstractQueryFiltersContainer#innerNewFieldSet()
	 */
	@Override
	protected FilterSet<T> innerNewFieldSet() {

		// The child is built from the query reached through this set's query part. It is
		// registered in filterSets before it is returned, so the caller can chain conditions onto
		// it.
		FilterSet<T> filterSet = new FilterSet<T>(getQueryPart().getQuery());
		filterSets.add(filterSet);
		return filterSet;
	}

	/*
	 * (non-Javadoc)
	 * @see pt.bratevex.dif.model.dataset.IQueryFilters#isNotNull(java.lang.String)
	 */
	@Override
	public FilterSet<T> isNotNull(String attribute) throws DataSetException {

		// Null checks take only the attribute; the Filter carries no value.
		addFilter(new Filter(attribute, FilterType.IS_NOT_NULL));

		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see pt.bratevex.dif.model.dataset.IQueryFilters#isNull(java.lang.String)
	 */
	@Override
	public FilterSet<T> isNull(String attribute) throws DataSetException {

		addFilter(new Filter(attribute, FilterType.IS_NULL));

		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see pt.bratevex.dif.model.dataset.IQueryFilters#lesserOrEqualsThan(java.lang.String, java.lang.String)
	 */
	@Override
	public FilterSet<T> lesserOrEqualsThan(String attribute, String value) throws DataSetException {

		addFilter(new Filter(attribute, FilterType.LESSER_OR_EQUALS_THAN, value));

		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see pt.bratevex.dif.model.dataset.IQueryFilters#lesserThan(java.lang.String, java.lang.String)
	 */
	@Override
	public FilterSet<T> lesserThan(String attribute, String value) throws DataSetException {

		addFilter(new Filter(attribute, FilterType.LESSER_THAN, value));

		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see pt.bratevex.dif.model.dataset.IQueryFilters#like(java.lang.String, java.lang.String)
	 */
	@Override
	public FilterSet<T> like(String attribute, String expression) throws DataSetException {

		addFilter(new Filter(attribute, FilterType.LIKE, expression));

		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see pt.bratevex.dif.model.dataset.IQueryFilters#notBetween(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public FilterSet<T> notBetween(String attribute, String first, String last) throws DataSetException {

		addFilter(new Filter(attribute, FilterType.NOT_BETWEEN, first, last));

		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see pt.bratevex.dif.model.dataset.IQueryFilters#notEquals(java.lang.String, java.lang.String)
	 */
	@Override
	public FilterSet<T> notEquals(String attribute, String value) throws DataSetException {

		addFilter(new Filter(attribute, FilterType.NOT_EQUALS, value));

		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see pt.bratevex.dif.model.dataset.IQueryFilters#notIn(java.lang.String, java.util.List)
	 */
	@Override
	public FilterSet<T> notIn(String attribute, List<?> valueList) throws DataSetException {

		// Same flattening as in(attribute, List): the values become one comma-separated string.
		addFilter(new Filter(attribute, FilterType.NOT_IN, CollectionUtils.listToCommaSeparatedString(valueList)));

		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see pt.bratevex.dif.model.dataset.IQueryFilters#notIn(java.lang.String, java.lang.String)
	 */
	@Override
	public FilterSet<T> notIn(String attribute, String valueList) throws DataSetException {

		addFilter(new Filter(attribute, FilterType.NOT_IN, valueList));

		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see pt.bratevex.dif.model.dataset.IQueryFilters#notLike(java.lang.String, java.lang.String)
	 */
	@Override
	public FilterSet<T> notLike(String attribute, String expression) throws DataSetException {

		addFilter(new Filter(attribute, FilterType.NOT_LIKE, expression));

		return this;
	}

	/*
	 * (non-Javadoc)
	 * @see pt.bratevex.dif.utils.IObjectFormatter#toObjectFormatter(pt.bratevex.dif.utils.ObjectFormatter.Format, java.util.List)
	 */
	public ObjectFormatter toObjectFormatter(ObjectFormatter.Format format, List<Object> dumpedObjects) {

		ObjectFormatter formatter = new ObjectFormatter(format, dumpedObjects);

		// Items are added operator first, then plain filters, then nested sets, which fixes their
		// order in the dump.
		formatter.addItem("Operator", getOperator());
		formatter.addItem("Filters", getFilters());
		formatter.addItem("FilterSets", getFilterSets());

		return formatter;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {

		// Asks for the TEXT format and passes null for the list of already dumped objects.
		return toObjectFormatter(ObjectFormatter.Format.TEXT, null).getFormatedObject();
	}
}
