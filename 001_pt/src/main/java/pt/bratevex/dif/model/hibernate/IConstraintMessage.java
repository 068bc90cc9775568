package pt.bratevex.dif.model.hibernate;

public interface IConstraintMessage {

	
	/**
	 * Returns the message for a constraint code and name, or null when none is registered.
	 */
	public String getDescription(String constraintCode, String constraintName);
	
}
