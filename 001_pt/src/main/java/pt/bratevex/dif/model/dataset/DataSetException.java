package pt.bratevex.dif.model.dataset;

/**
 * Checked exception raised when a dataset, query or data access operation fails.
 */
public class DataSetException extends Exception {

	/**
	 * A fixed id keeps serialized instances readable after compatible class changes.
	 */
	private static final long serialVersionUID = -4031845316409526118L;

	public DataSetException(String message) {
		super(message);
	}

	public DataSetException(Throwable cause) {
		super(cause);
	}

	public DataSetException(String message, Throwable cause) {
		super(message, cause);
	}

}
