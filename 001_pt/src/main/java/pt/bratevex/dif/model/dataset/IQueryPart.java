/*
 * Declares the chainable operations for one part of a dataset query over beans of type T. These
 * operations add selected fields, filters, filter sets, joins and comparison shortcuts, and each
 * one returns the owning Query so calls can be chained. Accessors expose the fields, joins and
 * attribute definitions this part has gathered, along with the path, prefix and full path that
 * place it.
 */
package pt.bratevex.dif.model.dataset;

import java.util.List;
import java.util.Map;

import pt.bratevex.dif.model.utils.AbstractBeanRelationsAttributes;
import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.IBeanAttributes;

/**
 * T is bound to IBeanAttributes, so every Query, Join and FilterSet produced here is typed to the
 * same bean kind.
 */
public interface IQueryPart<T extends IBeanAttributes> extends IBeanReferenceClass<T> {

	public Query<T> addField(String field) throws DataSetException;

	/**
	 * Takes all the fields in one string, unlike addField, which takes a single name.
	 */
	public Query<T> addFields(String fields) throws DataSetException;

	Query<T> addFilter(Filter filter) throws DataSetException;

	/**
	 * Takes whole FilterSet groups typed to T, whereas addFilter and addFilters take individual
	 * Filter objects.
	 */
	Query<T> addFilterSets(List<FilterSet<T>> filterSets) throws DataSetException;

	public Query<T> addFilters(List<Filter> filters) throws DataSetException;

    /**
     * Joins can be named either by a relation from AbstractBeanRelationsAttributes or by a plain
     * string name; each form has an overload with an explicit eager flag.
     */
    public Query<T> addJoin(AbstractBeanRelationsAttributes.AbstractRelations relation, JoinType joinType) throws DataSetException;

    public Query<T> addJoin(AbstractBeanRelationsAttributes.AbstractRelations relation, JoinType joinType, boolean eager) throws DataSetException;

	public Query<T> addJoin(String name, JoinType joinType) throws DataSetException;

	public Query<T> addJoin(String name, JoinType joinType, boolean eager) throws DataSetException;

	/**
	 * Both bounds are passed as strings, like the values of the other comparison methods.
	 */
	Query<T> between(String attribute, String first, String last) throws DataSetException;

	/**
	 * Filters the results to have the attribute with the the specified value.
	 * 
	 * @param attribute
	 *            field name
	 * @param value
	 *            value to match
	 * @return the query object
	 * @throws DataSetException
	 */
	public Query<T> equals(String attribute, String value) throws DataSetException;

	Map<String, AttributeDefinition> getAttributesDefinition();

	List<String> getFields();

	String getFullPath();

	/**
	 * Joins added to this part, keyed by a string.
	 */
	Map<String, Join<T>> getJoins();

	String getPath();

	String getPrefix();

	/**
	 * The owning Query, the same object the mutating methods return.
	 */
	public Query<T> getQuery();

	public Query<T> graterOrEqualsThan(String attribute, String value) throws DataSetException;

	public Query<T> graterThan(String attribute, String value) throws DataSetException;

	/**
	 * Values can be given either as a list or as one string named csvList; notIn has the same
	 * pair.
	 */
	public Query<T> in(String attribute, List<? extends Object> valueList) throws DataSetException;

	public Query<T> in(String attribute, String csvList) throws DataSetException;

	public Query<T> isNotNull(String attribute) throws DataSetException;

	public Query<T> isNull(String attribute) throws DataSetException;

	public Query<T> lesserOrEqualsThan(String attribute, String value) throws DataSetException;

	public Query<T> lesserThan(String attribute, String value) throws DataSetException;

	Query<T> like(String attribute, String value) throws DataSetException;

	Query<T> notBetween(String attribute, String first, String last) throws DataSetException;

	/**
	 * Filters the results to not having the attribute with the the specified
	 * value.
	 * 
	 * @param attribute
	 *            field name
	 * @param value
	 *            value to not match
	 * @return the query object
	 * @throws DataSetException
	 */
	public Query<T> notEquals(String attribute, String value) throws DataSetException;

	public Query<T> notIn(String attribute, List<?> valueList) throws DataSetException;

	public Query<T> notIn(String attribute, String csvList) throws DataSetException;

	public Query<T> notLike(String attribute, String value) throws DataSetException;

	/**
	 * The path, prefix and full path are plain settable properties read back by the matching
	 * getters.
	 */
	void setFullPath(String fullPath);

	void setPath(String path);

	void setPrefix(String prefix);

}
