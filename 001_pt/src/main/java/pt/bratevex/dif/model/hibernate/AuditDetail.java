package pt.bratevex.dif.model.hibernate;

/**
 * One changed attribute of an audited entity: its name and its old and new values as strings
 * (null when there is no value).
 */
public class AuditDetail {

	/**
	 * All fields are final, so a detail cannot change after it is built.
	 */
	private final String newValue;
	private final String oldValue;
	private final String propertyName;

	public AuditDetail(String propertyName, String oldValue, String newValue) {
		this.propertyName = propertyName;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	public String getNewValue() {
		return newValue;
	}

	public String getOldValue() {
		return oldValue;
	}

	public String getPropertyName() {
		return propertyName;
	}

}
