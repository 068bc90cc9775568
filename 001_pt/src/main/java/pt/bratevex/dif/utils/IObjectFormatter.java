package pt.bratevex.dif.utils;

import java.util.List;

/**
 * An object that can describe its named attributes through an {@link ObjectFormatter}.
 */
public interface IObjectFormatter {

	/**
	 * @param format
	 *            the output format
	 * @param dumpedObjects
	 *            the objects already described higher up, so they are not described again (null to start)
	 * @return a formatter holding this object's attributes
	 */
	public ObjectFormatter toObjectFormatter(ObjectFormatter.Format format, List<Object> dumpedObjects);
}
