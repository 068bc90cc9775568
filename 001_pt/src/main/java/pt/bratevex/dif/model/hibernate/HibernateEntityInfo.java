/*
 * Gathers Hibernate metadata for a dataset instance's class: the ClassMetadata found by canonical
 * class name through HibernateUtil, the EntityMetamodel when that metadata is an EntityPersister,
 * and whether DIFModel forces alternative insert or update for the class.
 */
package pt.bratevex.dif.model.hibernate;

import org.hibernate.Session;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.tuple.entity.EntityMetamodel;

import pt.bratevex.dif.model.utils.IBeanAttributesDataSet;

public class HibernateEntityInfo {

	private Class<? extends IBeanAttributesDataSet>	entityClass;
	private EntityMetamodel							entityMetaModel		= null;
	private ClassMetadata							metaData			= null;
	private boolean									needsAlternativeInsert		= false;
	private boolean									needsAlternativeUpdate		= false;

	/**
	 * The force flags are checked only when the metadata is an EntityPersister; otherwise both
	 * flags stay false and the metamodel stays null.
	 */
	public HibernateEntityInfo(Session session, IBeanAttributesDataSet instance) {

		entityClass = instance.getClass();
		metaData = HibernateUtil.getEntityMetaData(session, entityClass.getCanonicalName());
		needsAlternativeInsert = false;

		if (metaData instanceof EntityPersister) {
			entityMetaModel = ((EntityPersister) metaData).getEntityMetamodel();

			if (DIFModel.isForceAlternativeInsert(instance.getClass())) {
				needsAlternativeInsert = true;
			}

			if (DIFModel.isForceAlternativeUpdate(instance.getClass())) {
				needsAlternativeUpdate = true;
			}
		}
	}

	public Class<? extends IBeanAttributesDataSet> getEntityClass() {
		return entityClass;
	}

	public EntityMetamodel getEntityMetaModel() {
		return entityMetaModel;
	}

	public ClassMetadata getMetaData() {
		return metaData;
	}

	public boolean isNeedsAlternativeInsert() {
		return needsAlternativeInsert;
	}

	public boolean isNeedsAlternativeUpdate() {
		return needsAlternativeUpdate;
	}

}
