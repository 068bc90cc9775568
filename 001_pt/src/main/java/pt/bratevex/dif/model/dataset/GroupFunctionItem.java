/*
 * Pairs one aggregate function with the field it applies to.
 */
package pt.bratevex.dif.model.dataset;

/**
 * An item within a group function, with a function and field combination 
 *
 */
public class GroupFunctionItem {

    private String          fieldName;
    private GroupFunction   groupFunction;

    public GroupFunctionItem(GroupFunction groupFunction, String fieldName) {
        this.groupFunction  =   groupFunction;
        this.fieldName      =   fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    /**
     * Delegates to the function; for example, COUNT with a blank field yields the row-count name.
     */
    public String getGroupFieldName() {
        return this.groupFunction.getGroupFieldName(getFieldName());
    }

    public GroupFunction getGroupFunction() {
        return groupFunction;
    }
}
