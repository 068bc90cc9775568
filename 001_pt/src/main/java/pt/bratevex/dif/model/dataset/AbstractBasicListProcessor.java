/*
 * A list processor that counts every record it receives and passes each one, cast to T, to the
 * subclass's processBean.
 */
package pt.bratevex.dif.model.dataset;

import java.util.List;

public abstract class AbstractBasicListProcessor<T> implements IListProcessor<T> {

	/**
	 * Counts records across every call on this instance; it is never reset.
	 */
	long recordCount = 0;

	@Override
	public Integer getFetchPageSize() {
		return 20;
	}

	public long getRecordCount() {
		return recordCount;
	}

	@Override
	public boolean needsToConvertBeansToObjectArray() {
		return false;
	}

	public abstract void processBean(T record);

	@Override
	public void processAllRecords(List<?> records) throws Exception {
		for (Object record : records) {
			processRecord(record);
		}
	}

	@Override
	public void processRecord(Object record) throws Exception{
		recordCount++;
		// The cast to T is unchecked, so a wrong record type fails only when processBean uses it.
		processBean((T) record);
	}
}
