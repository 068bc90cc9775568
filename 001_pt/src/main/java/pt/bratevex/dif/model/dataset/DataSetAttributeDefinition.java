/*
 * Extends the generic attribute definition with the bean class that owns the attribute and a cache
 * of foreign key column mappings. For an attribute that points to a related bean (it has a LOV
 * data class), the mapping pairs each primary key field of the related bean with the column that
 * holds it, in the owning table as Hibernate reports it.
 */
package pt.bratevex.dif.model.dataset;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

import pt.bratevex.dif.model.hibernate.HibernateUtil;
import pt.bratevex.dif.model.utils.IBeanAttributesDataSet;
import pt.bratevex.utils.common.AttributeDefinition;

/**
 * DataSet attribute definition.
 * 
 */
public class DataSetAttributeDefinition extends AttributeDefinition {

	private Class<? extends IBeanAttributesDataSet>  beanClass;
	/**
	 * Cache keyed by the attribute name, filled lazily by getRelationDatabaseFieldNames and kept
	 * for the life of this object.
	 */
	private Map<String, Map<String, String>> 			relationDatabaseFieldNames = new HashMap<String, Map<String,String>>();
	
	public DataSetAttributeDefinition(Class<? extends IBeanAttributesDataSet> beanClass, String attributeName) {
		super(attributeName);
		this.beanClass = beanClass;
	}

	public DataSetAttributeDefinition(Class<? extends IBeanAttributesDataSet> beanClass, String attributeName, Class<?> type) {
		super(attributeName, type);
		this.beanClass = beanClass;
	}
	
	public DataSetAttributeDefinition(Class<? extends IBeanAttributesDataSet> beanClass, String attributeName, Class<?> type, String databaseId) {
		super(attributeName, type, databaseId);
		this.beanClass = beanClass;
	}
	
	public Class<? extends IBeanAttributesDataSet> getBeanClass() {
		return beanClass;
	}
	
	/**
	 * Returns null when the attribute has no LOV data class. Otherwise it builds the map once: it
	 * creates an instance of the related bean to read its session and primary key fields, then
	 * asks HibernateUtil for this attribute's relation columns. Synchronized so that two threads
	 * do not build and store the map at the same time.
	 */
	public synchronized Map<String, String> getRelationDatabaseFieldNames() throws DataSetException {
		if (getLovDataClass() == null) {
			return null;
		}
		
		Map<String, String>	result = relationDatabaseFieldNames.get(getName());
		
		if (result == null) {
			try {
				@SuppressWarnings("rawtypes") 
				IBeanAttributesDataSet<?>	relationBean = (IBeanAttributesDataSet) getLovDataClass().newInstance();
				Session						session = relationBean.getSession();
				List<String>				pkFieldsFromRelationTable = relationBean.getPKFields();
				List<String>				databaseFieldNames = HibernateUtil.getRelationDatabaseFieldNames(session, getBeanClass().getCanonicalName(), getName());
				// The pairing is by position, so both lists must have the same length; a null or
				// mismatched column list is reported as a DataSetException, not as a partial map.
				if (databaseFieldNames == null || (pkFieldsFromRelationTable.size() != databaseFieldNames.size())) {
					throw new DataSetException("Cannot determine the database relation fields for FK (" + getDatabaseTable() + "." + getName());
				}
				// LinkedHashMap keeps the key order. For example, PK fields [a, b] and columns [X,
				// Y] give {a=X, b=Y}.
				result = new LinkedHashMap<String, String>();
				for (int i = 0; i < pkFieldsFromRelationTable.size(); i++) {
					result.put(pkFieldsFromRelationTable.get(i), databaseFieldNames.get(i));
				}
				relationDatabaseFieldNames.put(getName(), result);
			} catch (InstantiationException | IllegalAccessException e) {
				throw new DataSetException("Cannot determine the database relation fields for FK (" + getDatabaseTable() + "." + getName(), e);
			}
		}
		
		return result;
	}
}
