/*
 * Marker type with no members that ties a filter container to its model type.
 */
package pt.bratevex.dif.model.dataset;

import pt.bratevex.utils.common.IBeanAttributes;

public interface IBeanReferenceClass<T extends IBeanAttributes> {

}
