package pt.bratevex.alratro.model;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

import pt.bratevex.alratro.ALRATROException;
import pt.bratevex.dif.dem.annotations.alratro.ISIGESInstanceInitializer;
import pt.bratevex.dif.model.hibernate.HibernateUtil;

/**
 * Stand-in for the school-management system's instance initializer (registered in the IoC registry
 * by ALRATROModule): its one instance reads data source "alratro" (alratro.cfg.xml, whose factory
 * creates the tables and loads the students of alratro-students.sql), through the factory that
 * HibernateUtil builds; the factory is closed, dropping the tables, when the program ends.
 */
public class SIGESInstanceInitializer implements ISIGESInstanceInitializer {

	public static final String DATASOURCE = "alratro";

	private ISIGESInstance alratroInstance = null;

	public synchronized ISIGESInstance getALRATROInstance(Object instance) throws ALRATROException {
		if (alratroInstance == null) {
			final SessionFactory sessionFactory = HibernateUtil.getSessionFactory(DATASOURCE);

			if (sessionFactory == null) {
				throw new ALRATROException("The data source " + DATASOURCE + " cannot be opened");
			}
			Runtime.getRuntime().addShutdownHook(new Thread(sessionFactory::close));

			alratroInstance = new ISIGESInstance() {

				public Session getSession() {
					return sessionFactory.getCurrentSession();
				}

				public CSE getCSE() {
					return new CSE(sessionFactory);
				}
			};
		}

		return alratroInstance;
	}

}
