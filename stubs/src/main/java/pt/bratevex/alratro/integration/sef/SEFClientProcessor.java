package pt.bratevex.alratro.integration.sef;

import java.io.IOException;

import pt.bratevex.alratro.model.data.alratro.Individuo;
import pt.bratevex.alratro.model.data.cse.Alunos;
import pt.sef.ceer.ResultadoCertificacao;
import pt.sef.ceer.ServicoCertificacao;

/**
 * Stand-in for the school-management system's SEF client: sends a student's full name and
 * nationality to the SEF certification service and gives back its result.
 */
public class SEFClientProcessor {

	public static ResultadoCertificacao certificaAluno(Alunos aluno) throws IOException {
		Individuo individuo = aluno.getIndividuo();

		return new ServicoCertificacao().certificar(individuo.getNameCompleto(), individuo.getTableNacionaByCdNaciona().getIso());
	}

}
