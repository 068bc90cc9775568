/*
 * Collects records into a list of IBeanAttributes beans, and asks callers not to convert beans to
 * object arrays, since needsToConvertBeansToObjectArray returns false.
 */
package pt.bratevex.dif.model.dataset;

import java.util.ArrayList;
import java.util.List;

import pt.bratevex.utils.common.IBeanAttributes;

public class CollectorListProcessor implements IListProcessor<IBeanAttributes> {
	private Integer				fetchPageSize	= null;
	private List<IBeanAttributes>	list			= new ArrayList<IBeanAttributes>();

	public Integer getFetchPageSize() {
		return fetchPageSize;
	}

	public void setFetchPageSize(Integer fetchPageSize) {
		this.fetchPageSize = fetchPageSize;
	}

	public List<IBeanAttributes> getList() {
		return list;
	}

	public boolean needsToConvertBeansToObjectArray() {
		return false;
	}

	/**
	 * Replaces the collected list with the given one instead of appending, so earlier records are
	 * dropped and later processRecord calls add to that list object.
	 */
	public void processAllRecords(List<?> records) {
		list = (List<IBeanAttributes>) records;			
	}

	public void processRecord(Object record) {
		list.add((IBeanAttributes) record);		
	}

}
