package pt.bratevex.dif.model.dataset;

/**
 * Exception raised when a field name is invalid
 */
public class InvalidFieldName extends DataSetException {

	/**
	 * Fixed serialization ID, kept so that serialized instances stay compatible.
	 */
	private static final long	serialVersionUID	= 5397421250692204810L;

	/**
	 * Constructor
	 * 
	 * @param fieldName
	 */
	public InvalidFieldName(String fieldName) {
		// The field name goes into the message unchanged, so a null appears as "null".
		super("Invalid field name: " + fieldName);
	}
}
