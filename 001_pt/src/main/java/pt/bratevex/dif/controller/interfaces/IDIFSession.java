package pt.bratevex.dif.controller.interfaces;

/**
 * The session of a user of the controller: the logged user, if any, and the attributes kept between
 * requests.
 */
public interface IDIFSession {

	/**
	 * Stores a value in the session under the given name, replacing any previous one.
	 */
	public void addAttribute(String name, Object value);

	/**
	 * Returns the value stored under the given name, or null when there is none.
	 */
	public Object getAttribute(String name);

	/**
	 * Returns the logged user, when there is one.
	 */
	public IDIFUser getUser();

	/**
	 * Tells whether a user is logged in this session.
	 */
	public boolean isLogged();

}
