package pt.bratevex.alratro.model.data.cse;

import pt.bratevex.alratro.model.data.alratro.Individuo;
import pt.bratevex.dif.model.utils.AbstractBeanAttributes;
import pt.bratevex.dif.model.utils.AbstractBeanAttributesDefinition;
import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.IBeanAttributesDefinition;
import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;

/**
 * Stand-in for the school-management system's student: a student of a course, who is an individual
 * (table cse_alunos, see alratro.hbm.xml).
 */
public class Alunos extends AbstractBeanAttributes {

	public static final IBeanAttributesDefinition DEFINITIONS = new AbstractBeanAttributesDefinition() {

		@Override
		protected CaseInsensitiveHashMap<AttributeDefinition> createDefinitionsMap() {
			CaseInsensitiveHashMap<AttributeDefinition> definitions = new CaseInsensitiveHashMap<AttributeDefinition>();
			definitions.put("id", new AttributeDefinition("id", AlunosId.class));
			definitions.put("individuo", new AttributeDefinition("individuo", Individuo.class, "id_individuo"));
			return definitions;
		}
	};

	private AlunosId id;
	private Individuo individuo;

	public AlunosId getId() {
		return id;
	}

	public void setId(AlunosId id) {
		this.id = id;
	}

	public Individuo getIndividuo() {
		return individuo;
	}

	public void setIndividuo(Individuo individuo) {
		this.individuo = individuo;
	}

	@Override
	public IBeanAttributesDefinition getDefinitions() {
		return DEFINITIONS;
	}
}
