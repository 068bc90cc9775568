package pt.bratevex.dif.model.dataset;

import pt.bratevex.utils.common.IBeanAttributes;

/**
 * Filter sets can be nested, and each level combines its items using its own operator.
 */
public interface IQueryFiltersContainer<T extends IBeanAttributes, BeanReferenceClass extends IBeanReferenceClass<T>, FieldSetContainerClass extends IQueryFilters<T, BeanReferenceClass>> extends IQueryFilters<T, BeanReferenceClass> {

    /**
     * Returns a new filter set in order to use
     * an simple parenthesis '(' ')' around
     * a set of criteria. 
     * <p>
     * Ex.: For the filter (name = 'a' OR name = 'b') 
     * AND age = 25, you have to use:
     * <li>query.filterSet(operator).equals("name", "a").equals("name","b");
     * <li>query.equals("age", "25")
     * <p>
     * The combination operation between the filters and filter sets is
     * always an logical <tt>AND </tt>;
     * 
     * @param operator
     * @throws UnsupportedDataSetFeature
     * @return New filter set
     */
    public FieldSetContainerClass filterSet(ConditionOperator operator) throws UnsupportedDataSetFeature;

}
