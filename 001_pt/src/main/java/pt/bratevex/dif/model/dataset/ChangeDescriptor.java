package pt.bratevex.dif.model.dataset;

import pt.bratevex.utils.common.IBeanAttributes;

/**
 * Each entry in the ChangeSet of a dataset returned by method {@link IDataSet#getChanges()}
 * 
 *
 * @param <T>
 */
public class ChangeDescriptor<T extends IBeanAttributes> {

	private T            beanInstance;
	private DMLOperation operation;
	private RecordType   recordType;

	public ChangeDescriptor(DMLOperation operation, RecordType recordType, T beanInstance) {
		this.operation = operation;
		this.recordType = recordType;
		this.beanInstance = beanInstance;
	}

	public T getBeanInstance() {
		return beanInstance;
	}

	public DMLOperation getOperation() {
		return operation;
	}

	public RecordType getRecordType() {
		return recordType;
	}
}
