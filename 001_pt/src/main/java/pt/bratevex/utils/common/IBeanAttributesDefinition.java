package pt.bratevex.utils.common;

import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;

/**
 * The attribute definitions of a bean class, by attribute name.
 */
public interface IBeanAttributesDefinition {

	/**
	 * The map matches attribute names ignoring case, as CaseInsensitiveHashMap does.
	 */
	public CaseInsensitiveHashMap<AttributeDefinition> getDefinitions();

	public AttributeDefinition getDefinition(String attributeName);

}
