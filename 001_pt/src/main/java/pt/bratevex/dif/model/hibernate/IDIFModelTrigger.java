/*
 * Logic that DIFModel runs on a bean for a DML operation; returning true marks the bean as
 * updated.
 */
package pt.bratevex.dif.model.hibernate;

import pt.bratevex.utils.common.IBeanAttributes;

public interface IDIFModelTrigger<T extends IBeanAttributes> {

	public boolean execute(T bean, DMLOperation operation);

}
