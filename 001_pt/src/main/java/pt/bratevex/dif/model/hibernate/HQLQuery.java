/*
 * Builds an HQL statement line by line and runs it on the given session, joining the lines with
 * newlines. asList returns the query's result rows, and execute returns the number of rows
 * affected by an update or delete.
 */
package pt.bratevex.dif.model.hibernate;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import pt.bratevex.utils.common.CollectionUtils;

public class HQLQuery {

	/**
	 * Lines are kept in insertion order; each run rebuilds the statement from all lines added so
	 * far, including any added after an earlier run.
	 */
	private List<String>	hqlLines	= new ArrayList<String>();
	private Session			session;

	public HQLQuery(Session session) {
		this.session = session;
	}

	public HQLQuery addLine(String lineOfCode) {
		this.hqlLines.add(lineOfCode);

		return this;
	}

	@SuppressWarnings({ "rawtypes" })
	public List asList() {

		// Opens and commits a transaction only when none is active; if the query throws, a
		// transaction it opened is rolled back.
		boolean wasActive = session.getTransaction().isActive();
		if (!wasActive) {
			session.beginTransaction();
		}

		try {
			Query query = session.createQuery(CollectionUtils.listToSeparatedString(hqlLines, "\n"));
			List result = query.list();

			if (!wasActive) {
				session.getTransaction().commit();
			}

			return result;
		}
		catch (RuntimeException e) {
			// Rolls back only a transaction this call began, and only while the session is open
			// and that transaction is still active.
			if (!wasActive && session.isOpen() && session.getTransaction().isActive()) {
				session.getTransaction().rollback();
			}

			throw e;
		}
	}

	/**
	 * Uses the same rule as asList: it opens and commits a transaction only when none is active,
	 * and rolls back only one it opened.
	 */
	public int execute() {

		boolean wasActive = session.getTransaction().isActive();
		if (!wasActive) {
			session.beginTransaction();
		}

		try {
			Query query = session.createQuery(CollectionUtils.listToSeparatedString(hqlLines, "\n"));
			int result = query.executeUpdate();

			if (!wasActive) {
				session.getTransaction().commit();
			}

			return result;
		}
		catch (RuntimeException e) {
			if (!wasActive && session.isOpen() && session.getTransaction().isActive()) {
				session.getTransaction().rollback();
			}

			throw e;
		}
	}

}
