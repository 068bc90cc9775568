package pt.bratevex.alratro.model.data.alratro;

import pt.bratevex.dif.model.utils.AbstractBeanAttributes;
import pt.bratevex.dif.model.utils.AbstractBeanAttributesDefinition;
import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.IBeanAttributesDefinition;
import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;

/**
 * Stand-in for the school-management system's individual: full name and nationality (table
 * alratro_individuo, see alratro.hbm.xml).
 */
public class Individuo extends AbstractBeanAttributes {

	public static final IBeanAttributesDefinition DEFINITIONS = new AbstractBeanAttributesDefinition() {

		@Override
		protected CaseInsensitiveHashMap<AttributeDefinition> createDefinitionsMap() {
			CaseInsensitiveHashMap<AttributeDefinition> definitions = new CaseInsensitiveHashMap<AttributeDefinition>();
			definitions.put("idIndividuo", new AttributeDefinition("idIndividuo", Long.class));
			definitions.put("nameCompleto", new AttributeDefinition("nameCompleto", String.class));
			definitions.put("tableNacionaByCdNaciona", new AttributeDefinition("tableNacionaByCdNaciona", TableNaciona.class, "cd_naciona"));
			return definitions;
		}
	};

	private Long idIndividuo;
	private String nameCompleto;
	private TableNaciona tableNacionaByCdNaciona;

	public Long getIdIndividuo() {
		return idIndividuo;
	}

	public void setIdIndividuo(Long idIndividuo) {
		this.idIndividuo = idIndividuo;
	}

	public String getNameCompleto() {
		return nameCompleto;
	}

	public void setNameCompleto(String nameCompleto) {
		this.nameCompleto = nameCompleto;
	}

	public TableNaciona getTableNacionaByCdNaciona() {
		return tableNacionaByCdNaciona;
	}

	public void setTableNacionaByCdNaciona(TableNaciona tableNacionaByCdNaciona) {
		this.tableNacionaByCdNaciona = tableNacionaByCdNaciona;
	}

	@Override
	public IBeanAttributesDefinition getDefinitions() {
		return DEFINITIONS;
	}
}
