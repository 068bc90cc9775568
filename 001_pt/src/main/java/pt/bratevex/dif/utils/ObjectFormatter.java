package pt.bratevex.dif.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Builds a readable dump of an object's named attributes, one "Name: value" line each. Attributes that are
 * themselves {@link IObjectFormatter}s, collections or maps are dumped below their name, indented; an
 * object already dumped higher up is only named, so cycles end.
 */
public class ObjectFormatter {

	/**
	 * The output formats.
	 */
	public enum Format {
		TEXT
	}

	private static final String INDENT = "    ";

	private final List<Object> dumpedObjects;
	private final Format format;
	private final List<Object[]> items = new ArrayList<Object[]>();

	public ObjectFormatter(Format format, List<Object> dumpedObjects) {
		this.format = format;
		// The same list is passed to nested toObjectFormatter calls, so an object dumped anywhere
		// below is only named afterwards.
		this.dumpedObjects = dumpedObjects == null ? new ArrayList<Object>() : dumpedObjects;
	}

	/**
	 * Adds an attribute; the same name may be added more than once.
	 */
	public void addItem(String name, Object value) {
		items.add(new Object[] {name, value});
	}

	public void addItemIfNotNull(String name, Object value) {
		if (value != null) {
			addItem(name, value);
		}
	}

	public String getFormatedObject() {
		return format("");
	}

	private String format(String indent) {
		StringBuffer result = new StringBuffer();

		for (Object[] item : items) {
			result.append(formatItem(indent, item[0] + ":", item[1])).append("\n");
		}

		return result.toString();
	}

	/**
	 * "Name: value" (or "- value" in a list), with a collection's lines below the label.
	 */
	private String formatItem(String indent, String label, Object value) {
		String text = formatValue(value, indent + INDENT);
		// Only a non-empty collection or map starts with a newline, so its lines go below the
		// label with no trailing space.
		return indent + label + (text.startsWith("\n") ? "" : " ") + text;
	}

	private String formatValue(Object value, String indent) {
		if (value instanceof IObjectFormatter) {
			for (Object dumpedObject : dumpedObjects) {
				// Identity, not equals: two equal but distinct objects are both dumped.
				if (dumpedObject == value) {
					return "(" + value.getClass().getSimpleName() + " already shown)";
				}
			}
			// Marked before its own dump, so a cycle back to this object stops at "already shown".
			dumpedObjects.add(value);

			String dump = ((IObjectFormatter) value).toObjectFormatter(format, dumpedObjects).format(indent);
			// The dump's last newline is dropped because the caller adds its own; otherwise an
			// empty line would follow.
			return value.getClass().getSimpleName() + "\n" + dump.substring(0, Math.max(0, dump.length() - 1));
		}
		if (value instanceof Map) {
			value = ((Map<?, ?>) value).entrySet();
		}
		// An empty collection or map falls through and prints as its toString, e.g. "[]".
		if (value instanceof Collection && !((Collection<?>) value).isEmpty()) {
			StringBuffer result = new StringBuffer();

			for (Object element : (Collection<?>) value) {
				if (element instanceof Map.Entry) {
					result.append("\n").append(formatItem(indent, ((Map.Entry<?, ?>) element).getKey() + ":", ((Map.Entry<?, ?>) element).getValue()));
				} else {
					result.append("\n").append(formatItem(indent, "-", element));
				}
			}

			return result.toString();
		}

		// A null value prints as "null".
		return String.valueOf(value);
	}
}
