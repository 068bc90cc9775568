package pt.bratevex.alratro.model.data.alratro;

import pt.bratevex.dif.model.utils.AbstractBeanAttributes;
import pt.bratevex.dif.model.utils.AbstractBeanAttributesDefinition;
import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.IBeanAttributesDefinition;
import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;

/**
 * Stand-in for the school-management system's table of nationalities, each with its ISO code (table
 * alratro_table_naciona, see alratro.hbm.xml).
 */
public class TableNaciona extends AbstractBeanAttributes {

	public static final IBeanAttributesDefinition DEFINITIONS = new AbstractBeanAttributesDefinition() {

		@Override
		protected CaseInsensitiveHashMap<AttributeDefinition> createDefinitionsMap() {
			CaseInsensitiveHashMap<AttributeDefinition> definitions = new CaseInsensitiveHashMap<AttributeDefinition>();
			definitions.put("codeNaciona", new AttributeDefinition("codeNaciona", Long.class));
			definitions.put("iso", new AttributeDefinition("iso", String.class));
			return definitions;
		}
	};

	private Long codeNaciona;
	private String iso;

	public Long getCodeNaciona() {
		return codeNaciona;
	}

	public void setCodeNaciona(Long codeNaciona) {
		this.codeNaciona = codeNaciona;
	}

	public String getIso() {
		return iso;
	}

	public void setIso(String iso) {
		this.iso = iso;
	}

	@Override
	public IBeanAttributesDefinition getDefinitions() {
		return DEFINITIONS;
	}
}
