/*
 * Hands out increasing numeric IDs as strings, starting after the highest ID found in the dataset
 * or after a given start value.
 */
package pt.bratevex.dif.model.dataset;

import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;

/**
 * Sequential ID generator.
 * 
 * @param <T> Model class type
 */
public class IDGeneratorSequencial<T extends IBeanAttributes> implements IIDGenerator<T> {

	private Long	nextID;

	public IDGeneratorSequencial(IDataSet<T> dataSet) throws DataSetException {
		// Only single-field IDs are supported; composite ones are refused.
		if (dataSet.isCompositeID()) {
			AbstractDataSet.throwUnsuportedOperationException("Cannot use sequencial ID Generator for Composite ID dataSets");
		}
		Query<T> query = dataSet.query();
		query.filterResults(0, 0);
		// Sorting the ID field descending makes the single returned record the one with the
		// largest ID. An empty dataset or a blank ID starts at 1; otherwise a last ID of 41 gives
		// 42.
		query.sortBy(dataSet.getIDFieldName(), SortMode.DESCENDING);
		T lastIDRecord = query.singleValue();
		if (lastIDRecord == null || StringUtils.isBlank(lastIDRecord.getAttributeAsString(dataSet.getIDFieldName()))) {
			nextID = 1l;
		} else {
			nextID = new Long(lastIDRecord.getAttributeAsString(dataSet.getIDFieldName())) + 1;
		}
	}

	public IDGeneratorSequencial(Long startValue) {
		// The start value itself counts as used: start 100 makes the first ID 101.
		nextID = startValue + 1;
	}

	/*
	 * (non-Javadoc)
	 * @see pt.bratevex.dif.model.dataset.IIDGenerator#generateID(pt.bratevex.utils.common.IBeanAttributes)
	 */
	@Override
	public String generateID(T bean) {
		String id = nextID.toString();
		nextID++;
		return id;
	}

	/*
	 * (non-Javadoc)
	 * @see pt.bratevex.dif.model.dataset.IIDGenerator#reportInsertedID(java.lang.String)
	 */
	@Override
	public void reportInsertedID(String insertedID) {
		// Moves the counter past IDs inserted elsewhere. With nextID 42, inserted 50 sets it to
		// 51, while 30 leaves it unchanged. A non-numeric ID throws NumberFormatException.
		if (insertedID != null) {
			Long insertedIDLong = new Long(insertedID);
			if (insertedIDLong >= nextID) {
				nextID = insertedIDLong + 1;
			}
		}
	}
}
