package tasks.sianet.requirement.engine;

/**
 * Stand-in for the requirement engine: only the kinds of window a requirement opens in.
 */
public class Engine {

	public enum WindowType {
		POPUP
	}

}
