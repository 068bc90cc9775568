/*
 * Callback contract that receives a record's DML operation, a map of its old values, and the bean.
 */
package pt.bratevex.dif.model.dataset;

import java.util.Map;

import pt.bratevex.utils.common.IBeanAttributes;

public interface IRecordProcessor<T extends IBeanAttributes> {

	void processRecord(DMLOperation operation, Map<String, Object> oldValues, T bean);
	
}
