/*
 * Wraps either a session-bound Hibernate Criteria or a DetachedCriteria behind one fluent API, so
 * callers can add restrictions, ordering, fetch modes, projections and sub-criteria without
 * knowing which kind they hold. Each method tries the session-bound criteria first, then the
 * detached one, and throws the wrapper's HibernateException when neither is set. createCriteria
 * returns a new wrapper around the association's sub-criteria, while the other builder methods
 * return this wrapper for chaining.
 */
package pt.bratevex.dif.model.hibernate;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projection;

@SuppressWarnings("rawtypes")
public class CriteriaWrapper {

	/**
	 * One exception instance is created per wrapper and thrown by every method when both fields
	 * are null, for example after constructing with a null Criteria.
	 */
	private final HibernateException noCriteriaDefined	= 
		new HibernateException("No criteria defined for this wrapper!");

	private Criteria 			criteria			= null;
	private DetachedCriteria 	detachedCriteria	= null;											
	
	public CriteriaWrapper(DetachedCriteria detachedCriteria) {
		this.detachedCriteria = detachedCriteria;
	}

	/**
	 * Accepts either kind through their common interface; any other implementation is rejected at
	 * construction with the shared exception.
	 */
	public CriteriaWrapper(CriteriaSpecification criteriaSpecification) throws HibernateException {
		
		if(criteriaSpecification instanceof Criteria) {
			this.criteria = (Criteria)criteriaSpecification;
		} else if(criteriaSpecification instanceof DetachedCriteria) {
			this.detachedCriteria = (DetachedCriteria)criteriaSpecification;
		} else {
			throw noCriteriaDefined;
		}
		
	}

	public CriteriaWrapper(Criteria criteria) {
		this.criteria = criteria;
	}

	public CriteriaWrapper add(Criterion criterion) {
		
		if(isCriteriaType()) {
			criteria.add(criterion);
			return this;
		}
		if(isDetachedCriteriaType()) {
			detachedCriteria.add(criterion);
			return this;
		}
		
		throw noCriteriaDefined;

	}
	
	/**
	 * Builds Order.asc or Order.desc from the flag; for example ("name", false) adds a descending
	 * sort on "name".
	 */
	public CriteriaWrapper addOrder(String attribute, boolean ascending) {

		Order order = ascending ? 
						Order.asc(attribute) : 
						Order.desc(attribute);

		if(isCriteriaType()) {
			criteria.addOrder(order);
			return this;
		}
		if(isDetachedCriteriaType()) {
			detachedCriteria.addOrder(order);
			return this;
		}

		throw noCriteriaDefined;
		
	}

	/**
	 * joinType is passed straight to Hibernate, and the returned wrapper holds a sub-criteria of
	 * the same kind as this one, so restrictions added to it apply along associationPath.
	 */
	public CriteriaWrapper createCriteria(String associationPath, String alias, int joinType) {

		if(isCriteriaType()) {
			return new CriteriaWrapper(criteria.createCriteria(associationPath, alias, joinType));
		}
		if(isDetachedCriteriaType()) {
			return new CriteriaWrapper(detachedCriteria.createCriteria(associationPath, alias, joinType));
		}

		throw noCriteriaDefined;
		
	}

	public CriteriaWrapper createCriteria(String associationPath, String alias) {

		if(isCriteriaType()) {
			return new CriteriaWrapper(criteria.createCriteria(associationPath, alias));
		}
		if(isDetachedCriteriaType()) {
			return new CriteriaWrapper(detachedCriteria.createCriteria(associationPath, alias));
		}

		throw noCriteriaDefined;
		
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public DetachedCriteria getDetachedCriteria() {
		return detachedCriteria;
	}

	/**
	 * Each constructor sets only one of the two fields, so in every method a set criteria takes
	 * precedence and the detached branch runs only when criteria is null.
	 */
	public boolean isCriteriaType() {
		return criteria != null;
	}

	public boolean isDetachedCriteriaType() {
		return detachedCriteria != null;
	}

	public CriteriaWrapper setFetchMode(String associationPath, FetchMode mode) {

		if(isCriteriaType()) {
			criteria.setFetchMode(associationPath, mode);
			return this;
		}
		if(isDetachedCriteriaType()) {
			detachedCriteria.setFetchMode(associationPath, mode);
			return this;
		}

		throw noCriteriaDefined;
		
	}

	/**
	 * A detached criteria needs the session to build an executable Criteria; with a session-bound
	 * criteria the session argument is not used.
	 */
	public void setFirstResult(int firstRecord, Session session) {

		if(isCriteriaType()) {
			criteria.setFirstResult(firstRecord);
		} else if(isDetachedCriteriaType()) {
			detachedCriteria.getExecutableCriteria(session).setFirstResult(firstRecord);
		} else {
			throw noCriteriaDefined;
		}
		
	}

	public void setMaxResults(int maxResults, Session session) {

		if(isCriteriaType()) {
			criteria.setMaxResults(maxResults);
		} else if(isDetachedCriteriaType()) {
			detachedCriteria.getExecutableCriteria(session).setMaxResults(maxResults);
		} else {
			throw noCriteriaDefined;
		}
		
	}

	public CriteriaWrapper setProjection(Projection projection) {

		if(isCriteriaType()) {
			criteria.setProjection(projection);
			return this;
		}
		if(isDetachedCriteriaType()) {
			detachedCriteria.setProjection(projection);
			return this;
		}
	
		throw noCriteriaDefined;
		
	}

}
