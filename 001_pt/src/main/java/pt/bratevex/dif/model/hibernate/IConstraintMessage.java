package pt.bratevex.dif.model.hibernate;

public interface IConstraintMessage {

	
	/**
	 * Returns the message for a constraint name, using defaultMessage as the fallback.
	 */
	public String getDescription(String constraintName, String defaultMessage);
	
}
