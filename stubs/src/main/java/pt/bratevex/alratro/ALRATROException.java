package pt.bratevex.alratro;

/**
 * Stand-in for the school-management system's exception: its instance cannot be reached.
 */
public class ALRATROException extends Exception {

	private static final long serialVersionUID = 1L;

	public ALRATROException(String message) {
		super(message);
	}

}
