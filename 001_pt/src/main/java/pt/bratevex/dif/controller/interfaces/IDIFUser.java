package pt.bratevex.dif.controller.interfaces;

/**
 * A user of the controller, as seen from its session.
 */
public interface IDIFUser {

	/**
	 * Returns the user's identifier.
	 */
	public String getID();

}
