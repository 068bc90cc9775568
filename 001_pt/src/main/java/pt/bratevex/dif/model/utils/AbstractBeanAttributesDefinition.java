package pt.bratevex.dif.model.utils;

import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.IBeanAttributesDefinition;
import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;

/**
 * Base for the attribute definitions of a bean: subclasses build the definitions map, which is
 * asked for once and kept.
 */
public abstract class AbstractBeanAttributesDefinition implements IBeanAttributesDefinition {

	private CaseInsensitiveHashMap<AttributeDefinition> definitions;

	/**
	 * @return the attribute definitions of the bean, by attribute name
	 */
	protected abstract CaseInsensitiveHashMap<AttributeDefinition> createDefinitionsMap();

	@Override
	public AttributeDefinition getDefinition(String attributeName) {
		// Goes through getDefinitions, so a lookup also builds the map when it is not built yet.
		return getDefinitions().get(attributeName);
	}

	@Override
	public synchronized CaseInsensitiveHashMap<AttributeDefinition> getDefinitions() {
		// Built on the first call only and then kept; synchronized so threads asking at once get
		// the same map and createDefinitionsMap runs once.
		if (definitions == null) {
			definitions = createDefinitionsMap();
		}

		return definitions;
	}
}
