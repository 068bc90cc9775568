package pt.bratevex.dif.model.dataset;

import pt.bratevex.utils.common.IBeanAttributes;

/**
 * Generators can keep state, so reportInsertedID keeps them in line with ids that were set from
 * outside.
 */
public interface IIDGenerator<T extends IBeanAttributes> {

	/**
	 * Generates a new ID for the <tt>instance</tt>.
	 * 
	 * @param instance
	 */
	public abstract String generateID(T instance);

	/**
	 * Report that the id was already inserted into the database (it must be used).
	 * 
	 * @param insertedID
	 */
	public abstract void reportInsertedID(String insertedID);

}
