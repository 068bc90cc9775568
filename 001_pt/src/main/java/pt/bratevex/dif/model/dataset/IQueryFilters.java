package pt.bratevex.dif.model.dataset;

import java.util.List;

import pt.bratevex.utils.common.IBeanAttributes;

/**
 * Every filter method returns BeanReferenceClass, so calls can be chained on the same container.
 */
public interface IQueryFilters<T extends IBeanAttributes, BeanReferenceClass extends IBeanReferenceClass<T>> {

    /**
     * Adds a filter to the query.
     * <p>
     * Fields with no filters are ignored.
     * 
     * @param filter Filter to add
     * @return
     * @throws DataSetException 
     */
    public BeanReferenceClass addFilter(Filter filter) throws DataSetException;

    /**
     * Adds a <i>between</i> operation filter to the query.
     * 
     * <p>
     * <tt>first</tt> must be lesser or equal than <tt>last</tt>.
     * 
     * @param attribute <tt>attribute BETWEEN lowerValue AND higherValue</tt>
     * @param first Lower value
     * @param last Higher value
     */
    public BeanReferenceClass between(String attribute, String first, String last) throws DataSetException;

    /**
     * Adds an <i>equals</i> operation filter to the query.
     * 
     * @param attribute
     * @param value
     */
    public BeanReferenceClass equals(String attribute, String value) throws DataSetException;

    /**
     * Adds an equals operation filter to the query, but ignoring case.
     * 
     * @param attribute
     * @param value
     */
    public BeanReferenceClass equalsInsensitive(String attribute, String value) throws DataSetException;

    /**
     * @return the operator
     */
    public ConditionOperator getOperator();

    /**
     * @param operator the operator to set
     */
    public void setOperator(ConditionOperator operator);

    /**
     * Adds a <i>grater or equals than</i> (&gt;=) operation filter to the query.
     * 
     * @param attribute
     * @param value
     */
    public BeanReferenceClass graterOrEqualsThan(String attribute, String value) throws DataSetException;

    /**
     * Adds a <i>grater than</i> (&gt;) operation filter to the query.
     * 
     * @param attribute
     * @param value
     */
    public BeanReferenceClass graterThan(String attribute, String value) throws DataSetException;

    /**
     * Adds an <i>in</i> operation filter to the query.
     * 
     * @param attribute
     * @param valueList
     */
    public BeanReferenceClass in(String attribute, List<? extends Object> valueList) throws DataSetException;

    /**
     * Adds an <i>in</i> operation filter to the query.
     * 
     * @param attribute
     * @param valueList
     */
    public BeanReferenceClass in(String attribute, String valueList) throws DataSetException;

    /**
     * Adds an <i>is not null</i> operation filter to the query.
     * 
     * @param attribute
     */
    public BeanReferenceClass isNotNull(String attribute) throws DataSetException;

    /**
     * Adds an <i>is null</i> operation filter to the query.
     * 
     * @param attribute
     */
    public BeanReferenceClass isNull(String attribute) throws DataSetException;

    /**
     * Adds a <i>lesser or equals than</i> (&lt;=) operation filter to the query.
     * 
     * @param attribute
     * @param value
     */
    public BeanReferenceClass lesserOrEqualsThan(String attribute, String value) throws DataSetException;

    /**
     * Adds a <i>lesser than</i> (&lt;) operation filter to the query.
     * 
     * @param attribute
     * @param value
     */
    public BeanReferenceClass lesserThan(String attribute, String value) throws DataSetException;

    /**
     * Adds a <i>like</i> operation filter to the query.
     * 
     * @param attribute
     * @param expression
     */
    public BeanReferenceClass like(String attribute, String expression) throws DataSetException;

    /**
     * Adds a <i>not between</i> operation filter to the query.
     * 
     * <p>
     * <tt>first</tt> must be lesser or equal than <tt>last</tt>.
     * 
     * @param attribute
     * @param first Lower value
     * @param last Higher value
     */
    public BeanReferenceClass notBetween(String attribute, String first, String last) throws DataSetException;

    /**
     * Adds a <i>not equals</i> (&lt;&gt;) operation filter to the query.
     * 
     * @param attribute	
     * @param value
     */
    public BeanReferenceClass notEquals(String attribute, String value) throws DataSetException;

    /**
     * Adds a <i>not in</i> operation filter to the query.
     * 
     * @param attribute
     * @param valueList
     */
    public BeanReferenceClass notIn(String attribute, List<?> valueList) throws DataSetException;

    /**
     * Adds a <i>not in</i> operation filter to the query.
     * 
     * @param attribute
     * @param valueList
     */
    public BeanReferenceClass notIn(String attribute, String valueList) throws DataSetException;

    /**
     * Adds a <i>not like</i> operation filter to the query.
     * 
     * @param attribute
     * @param expression
     */
    public BeanReferenceClass notLike(String attribute, String expression) throws DataSetException;

}
