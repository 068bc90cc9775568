package pt.bratevex.alratro.model.data.cse;

import java.io.Serializable;
import java.util.Objects;

import pt.bratevex.dif.model.utils.AbstractBeanAttributes;
import pt.bratevex.dif.model.utils.AbstractBeanAttributesDefinition;
import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.IBeanAttributesDefinition;
import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;

/**
 * Stand-in for the school-management system's student key: course code and student code.
 */
public class AlunosId extends AbstractBeanAttributes implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final IBeanAttributesDefinition DEFINITIONS = new AbstractBeanAttributesDefinition() {

		@Override
		protected CaseInsensitiveHashMap<AttributeDefinition> createDefinitionsMap() {
			CaseInsensitiveHashMap<AttributeDefinition> definitions = new CaseInsensitiveHashMap<AttributeDefinition>();
			definitions.put("codeCurso", new AttributeDefinition("codeCurso", Long.class));
			definitions.put("codeAluno", new AttributeDefinition("codeAluno", Long.class));
			return definitions;
		}
	};

	private Long codeCurso;
	private Long codeAluno;

	public AlunosId() {
	}

	public AlunosId(Long codeCurso, Long codeAluno) {
		this.codeCurso = codeCurso;
		this.codeAluno = codeAluno;
	}

	public Long getCodeCurso() {
		return codeCurso;
	}

	public void setCodeCurso(Long codeCurso) {
		this.codeCurso = codeCurso;
	}

	public Long getCodeAluno() {
		return codeAluno;
	}

	public void setCodeAluno(Long codeAluno) {
		this.codeAluno = codeAluno;
	}

	@Override
	public IBeanAttributesDefinition getDefinitions() {
		return DEFINITIONS;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof AlunosId && Objects.equals(codeCurso, ((AlunosId) other).codeCurso)
				&& Objects.equals(codeAluno, ((AlunosId) other).codeAluno);
	}

	@Override
	public int hashCode() {
		return Objects.hash(codeCurso, codeAluno);
	}
}
