package pt.bratevex.alratro.model;

import org.hibernate.SessionFactory;

/**
 * Stand-in for the school-management system's academic-services (CSE) data: gives its data access
 * objects.
 */
public class CSE {

	private final SessionFactory sessionFactory;

	CSE(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	public AlunosDAO getAlunosDAO() {
		return new AlunosDAO(sessionFactory);
	}

}
