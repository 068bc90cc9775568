package pt.bratevex.dif.utils;

/**
 * One attribute whose value differs between two records: its name, its description and both values as text.
 */
public class Difference {

	private final String attributeName;
	private final String description;
	private final String thisValue;
	private final String otherValue;

	public Difference(String attributeName, String description, String thisValue, String otherValue) {
		this.attributeName = attributeName;
		this.description = description;
		this.thisValue = thisValue;
		this.otherValue = otherValue;
	}

	@Override
	public String toString() {
		// E.g. code (Code): "A1" / "A2"; a null value shows as null between the quotes.
		return attributeName + " (" + description + "): \"" + thisValue + "\" / \"" + otherValue + "\"";
	}
}
