package pt.bratevex.dif.model;

import java.util.HashMap;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.controller.interfaces.IDIFUser;

/**
 * A user session as the controller hands it to the model: its attributes and, when someone is
 * logged in, the user.
 */
public class TestUserSession implements IDIFSession {

	/**
	 * A plain map: names match by case, and adding a name again replaces its value.
	 */
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private final String userID;

	/**
	 * @param userID the logged user's id, or null for a session with nobody logged in
	 */
	public TestUserSession(String userID) {
		this.userID = userID;
	}

	public void addAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public IDIFUser getUser() {
		// Built from the id alone, and null exactly when isLogged is false.
		return userID == null ? null : () -> userID;
	}

	public boolean isLogged() {
		return userID != null;
	}

}
