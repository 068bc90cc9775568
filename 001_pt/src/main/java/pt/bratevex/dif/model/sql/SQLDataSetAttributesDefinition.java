/*
 * Hands a caller-supplied case-insensitive map of attribute definitions to the abstract base,
 * which gets its map through the createDefinitionsMap hook.
 */
package pt.bratevex.dif.model.sql;

import pt.bratevex.dif.model.utils.AbstractBeanAttributesDefinition;
import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;

public class SQLDataSetAttributesDefinition  extends AbstractBeanAttributesDefinition {
	
	private CaseInsensitiveHashMap<AttributeDefinition> attrDefs;
	
	public SQLDataSetAttributesDefinition(
			CaseInsensitiveHashMap<AttributeDefinition> attrDefs) {
		super();
		// The reference is kept as is, so later changes the caller makes to the map show here.
		this.attrDefs = attrDefs;
	}
	
	@Override
	protected CaseInsensitiveHashMap<AttributeDefinition> createDefinitionsMap() {
		return attrDefs;
	}

}
