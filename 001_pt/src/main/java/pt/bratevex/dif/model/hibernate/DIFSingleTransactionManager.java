/*
 * Begins a transaction on the session only when none is active, and commit commits only a
 * transaction this object began, so inside an outer transaction the outer one stays in control. A
 * failed commit rolls back and rethrows.
 */
package pt.bratevex.dif.model.hibernate;

import org.hibernate.HibernateException;
import org.hibernate.Session;

public class DIFSingleTransactionManager {

	private Session		session;
	private boolean		wasActive;

	public DIFSingleTransactionManager(Session session) {
		this.session = session;
		this.wasActive = session.getTransaction().isActive();

		if (!wasActive) {
			session.beginTransaction();
		}
	}

	public void commit() {

		try {
			if (!wasActive) {
				session.getTransaction().commit();
			}
		} catch (HibernateException e) {
			this.rollback();
			throw e;
		}
	}

	public Session getSession() {
		return session;
	}

	/**
	 * Rolls back the session's current transaction whether or not this object began it; any error
	 * is printed rather than thrown.
	 */
	public void rollback() {
		try {
			session.getTransaction().rollback();
		} catch (Exception e) {e.printStackTrace();}
	}

}
