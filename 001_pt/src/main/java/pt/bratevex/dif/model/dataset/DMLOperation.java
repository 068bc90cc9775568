package pt.bratevex.dif.model.dataset;

/**
 * The Enum DMLOperation.
 */
public enum DMLOperation {
	/**
	 * Kinds of data-changing statement, one per constant.
	 */
	DELETE,
	INSERT,
	UPDATE;
}
