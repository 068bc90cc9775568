package pt.bratevex.utils.common;

import java.util.Map;

/**
 * Gives access to bean attributes by name, so records can be read and written from string maps.
 * Names may be dotted paths ("relation.attribute") that reach into related beans.
 */
public interface IBeanAttributes {

	public Object getAttribute(String attributeName);

	public String getAttributeAsString(String attributeName);

	public void setAttribute(String attributeName, Object attributeValue);

	public void setAttributeFromString(String attributeName, String attributeValue);

	public void setNestedAttribute(String attributeName, Object attributeValue);

	public void setNestedAttributeFromString(String attributeName, String attributeValue);

	/**
	 * Each definition gives the attribute's type, column and value rules, as AttributeDefinition
	 * holds them.
	 */
	public IBeanAttributesDefinition getDefinitions();

	/**
	 * @return a map of every attribute name to its current value
	 */
	public Map<String, Object> getValues();

}
