package pt.bratevex.dif.model.utils;

/**
 * A database error told to the user: a title and a description.
 */
public class ErrorDescription {

	private final String description;
	private final String title;

	/**
	 * Both values are kept as given; null is stored and returned as is.
	 */
	public ErrorDescription(String title, String description) {
		this.title = title;
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public String getTitle() {
		return title;
	}

}
