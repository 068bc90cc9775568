/*
 * Gathers records into an untyped list, and asks callers to convert beans to object arrays first,
 * since needsToConvertBeansToObjectArray returns true.
 */
package pt.bratevex.dif.model.dataset;

import java.util.ArrayList;
import java.util.List;

public class CollectorListProcessorAsObjectArray implements IListProcessor<Object> {
	private Integer		fetchPageSize	= null;
	private List<Object>	list			= new ArrayList<Object>();
	
	public Integer getFetchPageSize() {
		return fetchPageSize;
	}
	
	public void setFetchPageSize(Integer fetchPageSize) {
		this.fetchPageSize = fetchPageSize;
	}
	
	public List<?> getList() {
		return list;
	}
	
	public boolean needsToConvertBeansToObjectArray() {		
		return true;
	}
	
	/**
	 * Appends each record in order through processRecord, keeping records already collected.
	 */
	public void processAllRecords(List<?> records) {		
		for (Object record : records)			
			processRecord(record);
	}
	
	public void processRecord(Object record) {		
		list.add(record);
	}

}
