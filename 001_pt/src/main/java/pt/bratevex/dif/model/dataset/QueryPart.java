/*
 * Builds a query as a tree of parts: the root Query and one child QueryPart per joined relation,
 * each with its requested fields and its own join map keyed by join path. Dotted field names and
 * join paths are split at each dot and walked down the tree, with getOrAddJoin creating or reusing
 * one child per segment and giving it a path, an underscore alias and a dotted full path. The
 * hooks innerAddFilter and innerNewFieldSet write into the root query's lists. Every builder
 * method returns the root query so calls can be chained.
 */
package pt.bratevex.dif.model.dataset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.model.utils.AbstractBeanRelationsAttributes;
import pt.bratevex.dif.utils.IObjectFormatter;
import pt.bratevex.dif.utils.ObjectFormatter;
import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.IBeanAttributes;

public class QueryPart<T extends IBeanAttributes> extends AbstractQueryFiltersContainer<T, FilterSet<T>> implements IQueryPart<T>, IObjectFormatter {

	/**
	 * Message passed on when getOrAddJoin is called on a part built with allowJoins false.
	 */
	public final static String JOINS_NOT_SUPPORTED = "Joins not supported";

	/**
	 * Copied into every child part; when false, any join request, including those caused by dotted
	 * fields, goes to the unsupported-operation call in getOrAddJoin.
	 */
	private final boolean allowJoins;
	/**
	 * When true, addField stores dotted names as they are and creates no joins.
	 */
	private final boolean flatMode;
	protected IDataSet<T> dataSet;
	/**
	 * Root query; child parts hold the same instance, and all builder methods return it.
	 */
	protected Query<T> query;

	/**
	 * Requested field names without duplicates; dotted names are stored whole, e.g. "a.b.c", in
	 * the part addField was called on.
	 */
	private List<String> fields = new ArrayList<String>();

	/**
	 * Dotted path from the root, e.g. "a.b" for a second-level join; empty on the root.
	 */
	private String fullPath = "";

	/**
	 * Child joins keyed by join path, so asking for the same path again returns the existing join.
	 */
	private Map<String, Join<T>> joins = new HashMap<String, Join<T>>();

	/**
	 * Parent path with dots turned into underscores, then a dot and the segment, e.g. "a_b.c" for
	 * a third-level join; also this part's key in its parent's joins map.
	 */
	private String path = "";

	/**
	 * Underscore alias, e.g. "a_b_c", set from getOrAddJoin's alias argument.
	 */
	private String prefix = "";


	public QueryPart(IDataSet<T> dataSet, Query<T> query, boolean flatMode, boolean allowJoins) {

		this.dataSet = dataSet;
		this.query = query;
		this.flatMode = flatMode;
		this.allowJoins = allowJoins;
	}

	/**
	 * Maps "id" to the data set's ID field, then for a new dotted name creates a join for every
	 * segment but the last: "a.b.c" adds join "a" (alias "a") here and join "a.b" (alias "a_b",
	 * full path "a.b") under it, then stores "a.b.c". Names starting with "id." in any case, or
	 * whose first dot begins ".id" such as "a.id", make no join. A name already present changes
	 * nothing.
	 */
	@Override
	public Query<T> addField(String fieldName) throws DataSetException {

		if ("id".equals(fieldName)) {
			fieldName = getDataSet().getIDFieldName();
		}
		if (!getFields().contains(fieldName)) {
			if (!this.flatMode && (fieldName != null) && fieldName.contains(".") 
					&& !fieldName.toLowerCase().startsWith("id.")
					&& (fieldName.split("\\.").length < 2 || fieldName.indexOf(".id") != fieldName.indexOf('.'))) {
				QueryPart<T> queryPart = this;
				String[] parts = fieldName.split("\\.", 2);
				String fullPath = parts[0];
				String path = parts[0];
				String alias = parts[0];
				queryPart = queryPart.getOrAddJoin(path, alias, fullPath, false).getQueryPart();
				while (parts[1].contains(".")) {
					parts = parts[1].split("\\.", 2);
					fullPath += ("." + parts[0]);
					// Turns the previous path into alias form before appending, so "a.b" becomes
					// "a_b.c" on the third level.
					path = path.replace(".", "_") + "." + parts[0];
					alias += ("_" + parts[0]);
					queryPart = queryPart.getOrAddJoin(path, alias, fullPath, false).getQueryPart();
				}
			}
			fields.add(fieldName);
		}

		return this.query;
	}

	/**
	 * Splits on commas and trims each piece before addField, so "a, b.c" adds "a" and "b.c" with
	 * the usual join handling; null adds nothing.
	 */
	@Override
	public Query<T> addFields(String fieldNames) throws DataSetException {

		if (fieldNames != null) {
			String[] fields = fieldNames.split(",");
			for (String fieldName : fields) {
				addField(fieldName.trim());
			}
		}
		return this.query;
	}

	@Override
	public Query<T> addFilter(Filter filter) throws DataSetException {

		addFilterToContainer(filter);
		return query;
	}

	/**
	 * Keeps each set's operator and copies its filters and nested sets into new sets created on
	 * this part.
	 */
	@Override
	public Query<T> addFilterSets(List<FilterSet<T>> filterSets) throws DataSetException {

		innerAddFilterSets(this, filterSets);
		return query;
	}

	@Override
	public Query<T> addFilters(List<Filter> filters) throws DataSetException {

		for (Filter filter : filters) {
			addFilter(filter);
		}
		return this.query;
	}

	@Override
	public Query<T> addJoin(AbstractBeanRelationsAttributes.AbstractRelations join, JoinType joinType) throws DataSetException {

		addJoin(join.path(), joinType, false);
		return query;
	}

	@Override
	public Query<T> addJoin(AbstractBeanRelationsAttributes.AbstractRelations join, JoinType joinType, boolean eagerJoin) throws DataSetException {

		addJoin(join.path(), joinType, eagerJoin);
		return query;
	}

	@Override
	public Query<T> addJoin(String join, JoinType joinType) throws DataSetException {

		addJoin(join, joinType, false);
		return query;
	}

	/**
	 * Always starts at the root query, not this part, and joins every segment including the last,
	 * all with the same type and eager flag: "a.b.c" yields joins "a", "a.b" (alias "a_b") and
	 * "a_b.c" (alias "a_b_c", full path "a.b.c"). A name without dots joins directly on the root.
	 */
	@Override
	public Query<T> addJoin(String join, JoinType joinType, boolean eagerJoin) throws DataSetException {

		String[] parts = join.split("\\.", 2);

		String fullPath = parts[0];
		String path = parts[0];
		String alias = parts[0];

		QueryPart<? extends IBeanAttributes> queryPart = query;

		if (parts.length > 1) {
			queryPart = queryPart.getOrAddJoin(path, alias, fullPath, joinType, eagerJoin).getQueryPart();
			while (parts[1].contains(".")) {
				parts = parts[1].split("\\.", 2);

				fullPath += ("." + parts[0]);
				path = path.replace(".", "_") + "." + parts[0];
				alias += ("_" + parts[0]);
				queryPart = queryPart.getOrAddJoin(path, alias, fullPath, joinType, eagerJoin).getQueryPart();
			}
			// The last segment is appended after the loop, because the loop only handles segments
			// that are followed by another dot.
			fullPath += ("." + parts[1]);
			path = path.replace(".", "_") + "." + parts[1];
			alias += ("_" + parts[1]);
		}
		queryPart.getOrAddJoin(path, alias, fullPath, joinType, eagerJoin);

		return query;
	}

	/**
	 * This and the comparison helpers below only wrap their arguments in a Filter of the matching
	 * FilterType and go through addFilter.
	 */
	@Override
	public Query<T> between(String attribute, String first, String last) throws DataSetException {

		addFilter(new Filter(attribute, FilterType.BETWEEN, first, last));
		return this.query;
	}

	@Override
	public Query<T> equals(String attribute, String value) throws DataSetException {

		addFilter(new Filter(attribute, FilterType.EQUALS, value));
		return this.query;
	}

	@Override
	public Query<T> equalsInsensitive(String attribute, String value) throws DataSetException {

		addFilter(new Filter(attribute, FilterType.EQUALS_INSENSITIVE, value));
		return this.query;
	}

	@Override
	public Map<String, AttributeDefinition> getAttributesDefinition() {

		return getDataSet().getAttributesDefinition();
	}

	@Override
	public IDataSet<T> getDataSet() {

		return dataSet;
	}

	@Override
	public List<String> getFields() {

		return fields;
	}

	@Override
	public String getFullPath() {

		return fullPath;
	}

	@Override
	public void setFullPath(String fullPath) {

		this.fullPath = fullPath;
	}

	@Override
	public Map<String, Join<T>> getJoins() {

		return joins;
	}

	/**
	 * Uses JoinType.NORMAL, the type addField relies on.
	 */
	public Join<T> getOrAddJoin(String joinName, String alias, String fullPath, boolean eager) throws DataSetException {

		return getOrAddJoin(joinName, alias, fullPath, JoinType.NORMAL, eager);
	}

	public Join<T> getOrAddJoin(String joinName, String alias, String fullPath, JoinType joinType) throws DataSetException {

		return getOrAddJoin(joinName, alias, fullPath, joinType, false);
	}

	/**
	 * Returns the child join for joinName, creating it with a new part that shares this part's
	 * data set, root query and flags. For an existing join, a NORMAL request keeps the current
	 * type while any other type replaces it, and eager can be turned on but never off.
	 */
	public Join<T> getOrAddJoin(String joinName, String alias, String fullPath, JoinType joinType, boolean eager) throws DataSetException {

		if (!this.allowJoins) {
			AbstractDataSet.throwUnsuportedOperationException(JOINS_NOT_SUPPORTED);
		}

		Join<T> join = getJoins().get(joinName);

		if (join == null) {
			QueryPart<T> joinQueryPart = new QueryPart<T>(getDataSet(), this.query, this.flatMode, this.allowJoins);
			joinQueryPart.setPath(joinName);
			joinQueryPart.setPrefix(alias);
			joinQueryPart.setFullPath(fullPath);
			join = new Join<T>(joinName, joinType, joinQueryPart);
			joins.put(joinName, join);
			join.setEager(eager);
		} else {
			if (joinType != JoinType.NORMAL) {
				join.setJoinType(joinType);
			}
			if (eager && !join.isEager()) {
				join.setEager(true);
			}
		}

		return join;
	}

	public String getPath() {

		return path;
	}

	@Override
	public void setPath(String path) {

		this.path = path;
	}

	public String getPrefix() {

		return prefix;
	}

	@Override
	public void setPrefix(String prefix) {

		this.prefix = prefix;
	}

	public Query<T> getQuery() {

		return query;
	}

	/**
	 * Filters of the root query, shared by every part in the tree.
	 */
	public List<Filter> getQueryFilters() {

		return query.getFilters();
	}

	@Override
	protected QueryPart<T> getQueryPart() {

		return this;
	}

	@Override
	public Query<T> graterOrEqualsThan(String attribute, String value) throws DataSetException {

		addFilter(new Filter(attribute, FilterType.GRATER_OR_EQUALS_THAN, value));
		return this.query;
	}

	@Override
	public Query<T> graterThan(String attribute, String value) throws DataSetException {

		addFilter(new Filter(attribute, FilterType.GRATER_THAN, value));
		return this.query;
	}

	/**
	 * Turns the list into one comma-separated string via CollectionUtils, so both in overloads
	 * carry the same kind of value.
	 */
	@Override
	public Query<T> in(String attribute, List<? extends Object> valueList) throws DataSetException {

		addFilter(new Filter(attribute, FilterType.IN, CollectionUtils.listToCommaSeparatedString(valueList)));
		return this.query;
	}

	@Override
	public Query<T> in(String attribute, String valueList) throws DataSetException {

		addFilter(new Filter(attribute, FilterType.IN, valueList));
		return this.query;
	}

	/**
	 * Adds to the root query's filter list, not to a list held by this part.
	 */
	@Override
	protected void innerAddFilter(Filter filter) {

		getQueryFilters().add(filter);
	}

	/**
	 * Recursion passes each new set as the container for its nested sets, so the nesting depth is
	 * kept; an empty list adds nothing.
	 */
	private void innerAddFilterSets(AbstractQueryFiltersContainer<T, FilterSet<T>> filterContainer, List<FilterSet<T>> originalFilterSets) throws DataSetException {

		for (FilterSet<T> originalFilterSet : originalFilterSets) {
			AbstractQueryFiltersContainer<T, FilterSet<T>> newFilterSet = filterContainer.filterSet(originalFilterSet.getOperator());
			for (Filter filter : originalFilterSet.getFilters()) {
				newFilterSet.addFilter(filter);
			}
			innerAddFilterSets(newFilterSet, originalFilterSet.getFilterSets());
		}
	}

	/**
	 * The new set is tied to the root query and registered in the query's list of filter sets.
	 */
	@Override
	protected FilterSet<T> innerNewFieldSet() {

		FilterSet<T> filterSet = new FilterSet<T>(getQuery());
		query.getFilterSets().add(filterSet);

		return filterSet;
	}

	@Override
	public Query<T> isNotNull(String attribute) throws DataSetException {

		addFilter(new Filter(attribute, FilterType.IS_NOT_NULL));
		return this.query;
	}

	@Override
	public Query<T> isNull(String attribute) throws DataSetException {

		addFilter(new Filter(attribute, FilterType.IS_NULL));
		return this.query;
	}

	@Override
	public Query<T> lesserOrEqualsThan(String attribute, String value) throws DataSetException {

		addFilter(new Filter(attribute, FilterType.LESSER_OR_EQUALS_THAN, value));
		return this.query;
	}

	@Override
	public Query<T> lesserThan(String attribute, String value) throws DataSetException {

		addFilter(new Filter(attribute, FilterType.LESSER_THAN, value));
		return this.query;
	}

	@Override
	public Query<T> like(String attribute, String expression) throws DataSetException {

		addFilter(new Filter(attribute, FilterType.LIKE, expression));
		return this.query;
	}

	@Override
	public Query<T> notBetween(String attribute, String first, String last) throws DataSetException {

		addFilter(new Filter(attribute, FilterType.NOT_BETWEEN, first, last));
		return this.query;
	}

	@Override
	public Query<T> notEquals(String attribute, String value) throws DataSetException {

		addFilter(new Filter(attribute, FilterType.NOT_EQUALS, value));
		return this.query;
	}

	@Override
	public Query<T> notIn(String attribute, List<?> valueList) throws DataSetException {

		addFilter(new Filter(attribute, FilterType.NOT_IN, CollectionUtils.listToCommaSeparatedString(valueList)));
		return this.query;
	}

	@Override
	public Query<T> notIn(String attribute, String valueList) throws DataSetException {

		addFilter(new Filter(attribute, FilterType.NOT_IN, valueList));
		return this.query;
	}

	@Override
	public Query<T> notLike(String attribute, String expression) throws DataSetException {

		addFilter(new Filter(attribute, FilterType.NOT_LIKE, expression));
		return this.query;
	}

	/**
	 * Lists data set, prefix, path, fields and joins; fullPath and filters are left out.
	 */
	public ObjectFormatter toObjectFormatter(ObjectFormatter.Format format, List<Object> dumpedObjects) {

		ObjectFormatter formatter = new ObjectFormatter(format, dumpedObjects);

		formatter.addItem("DataSet", getDataSet());
		formatter.addItem("Prefix", this.prefix);
		formatter.addItem("Path", this.path);
		formatter.addItem("Fields", getFields());
		formatter.addItem("Joins", getJoins());

		return formatter;
	}

	@Override
	public String toString() {

		return toObjectFormatter(ObjectFormatter.Format.TEXT, null).getFormatedObject();
	}
}
