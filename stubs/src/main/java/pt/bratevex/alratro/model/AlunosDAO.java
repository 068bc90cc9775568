package pt.bratevex.alratro.model;

import org.hibernate.SessionFactory;

import pt.bratevex.alratro.model.data.cse.Alunos;
import pt.bratevex.alratro.model.data.cse.AlunosId;
import pt.bratevex.dif.model.dataset.HibernateDataSet;

/**
 * Stand-in for the school-management system's students data access object: a student by key in the
 * current session's transaction, and the students dataset.
 */
public class AlunosDAO {

	private final SessionFactory sessionFactory;

	AlunosDAO(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	public Alunos findById(AlunosId id) {
		return (Alunos) sessionFactory.getCurrentSession().get(Alunos.class, id);
	}

	public HibernateDataSet<Alunos> getAlunosDataSet() {
		return new HibernateDataSet<Alunos>(Alunos.class, sessionFactory, "codeCurso,codeAluno", Alunos.DEFINITIONS);
	}

}
