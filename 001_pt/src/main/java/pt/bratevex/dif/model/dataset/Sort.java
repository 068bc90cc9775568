/*
 * Holds one sort key, an attribute name with a SortMode, read by SortComparator, and can rewrite a
 * dotted attribute into join-alias form.
 */
package pt.bratevex.dif.model.dataset;

import java.util.List;

import pt.bratevex.dif.utils.IObjectFormatter;
import pt.bratevex.dif.utils.ObjectFormatter;

public class Sort implements IObjectFormatter {

	String attribute;

	SortMode mode;

	public Sort(SortMode mode, String attribute) {

		this.mode = mode;
		this.attribute = attribute;
	}

	public String getAttribute() {

		return this.attribute;
	}

	/**
	 * Works on the argument, not the stored attribute: dots before the last become underscores, so
	 * "a.b.c" gives "a_b.c", the alias QueryPart gives join "a.b" plus the field; "a.id" stays
	 * unchanged.
	 */
	public String getAttributeWithAlias(String attribute) {

		if (attribute.contains(".") && (attribute.split("\\.").length < 2 || attribute.indexOf(".id") != attribute.indexOf('.'))) {
			int pos = attribute.lastIndexOf(".");
			attribute = attribute.substring(0, pos).replace(".", "_") + attribute.substring(pos);
		}

		return attribute;
	}

	public SortMode getMode() {

		return this.mode;
	}

	public ObjectFormatter toObjectFormatter(ObjectFormatter.Format format, List<Object> dumpedObjects) {

		ObjectFormatter formatter = new ObjectFormatter(format, dumpedObjects);

		formatter.addItem("Attribute", getAttribute());
		formatter.addItem("Mode", getMode());

		return formatter;
	}

	@Override
	public String toString() {

		return toObjectFormatter(ObjectFormatter.Format.TEXT, null).getFormatedObject();
	}
}
