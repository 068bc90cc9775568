package pt.bratevex.alratro.model;

import org.hibernate.Session;

/**
 * Stand-in for an instance of the school-management system: its database session and its
 * academic-services (CSE) data.
 */
public interface ISIGESInstance {

	public Session getSession();

	public CSE getCSE();

}
