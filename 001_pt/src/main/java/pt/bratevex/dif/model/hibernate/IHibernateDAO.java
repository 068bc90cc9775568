/*
 * Generic persistence contract for bean types: persist, merge, reattach, delete, and access to the
 * Hibernate Session.
 */
package pt.bratevex.dif.model.hibernate;

import org.hibernate.Session;

import pt.bratevex.utils.common.IBeanAttributes;

public interface IHibernateDAO<T extends IBeanAttributes>{

	public void attachDirty(T instance);

	public void delete(T persistentInstance);

	public Session getSession();

	public T merge(T detachedInstance);

	public void persist(T transientInstance);

}
