package pt.bratevex.alratro.model.rules;

import org.hibernate.Session;

import pt.bratevex.alratro.model.ISIGESInstance;
import pt.bratevex.alratro.model.data.alratro.Individuo;

/**
 * Stand-in for the school-management system's academic-services (CSE) rules: whether an individual's
 * nationality is foreign, that is, recorded and not Portuguese.
 */
public class CSERules {

	public static final String ISO_PORTUGAL = "PT";

	private final ISIGESInstance instance;

	public CSERules(ISIGESInstance instance) {
		this.instance = instance;
	}

	/**
	 * Reads the individual in the transaction of the instance's session, or in one of its own when
	 * none is active.
	 */
	public boolean isNacionalidadeEstrangeira(Long idIndividuo) {
		Session session = instance.getSession();
		boolean beginTransaction = !session.getTransaction().isActive();

		if (beginTransaction)
			session.beginTransaction();
		try {
			Individuo individuo = (Individuo) session.get(Individuo.class, idIndividuo);

			return individuo.getTableNacionaByCdNaciona() != null && !ISO_PORTUGAL.equals(individuo.getTableNacionaByCdNaciona().getIso());
		}
		finally {
			if (beginTransaction)
				session.getTransaction().commit();
		}
	}

}
