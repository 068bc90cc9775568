/*
 * Keeps one process-wide map of cached ListDataSets, keyed by the query base SQL for SQL datasets
 * or by "Entity:" plus the canonical class name for entity datasets. A separate synchronized list
 * records which entity classes have caching enabled, and unCacheEntity removes both that flag and
 * the class's cached data. The first getInstance call creates the singleton and registers an
 * InvalidateDatasetCacheJob.
 */
package pt.bratevex.dif.model.dataset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import pt.bratevex.dif.model.sql.GenericBeanAttributes;
import pt.bratevex.dif.model.sql.QuerySQLDataSet;
import pt.bratevex.dif.model.sql.SQLDataSet;
import pt.bratevex.dif.model.utils.IBeanAttributesDataSet;
import pt.bratevex.dif.utils.jobs.DIFJobsManager;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.config.ConfigurationException;

public class DataSetCacheManager {

	private static final String ENTITY_PREFIX = "Entity:";

	private static DataSetCacheManager manager = null;
	
	private ConcurrentHashMap<String, ListDataSet<? extends IBeanAttributes>> cacheMap = new ConcurrentHashMap<String, ListDataSet<? extends IBeanAttributes>>();
	
	@SuppressWarnings("rawtypes")
	private List<Class<? extends IBeanAttributesDataSet>> cacheDatasetEntities = Collections.synchronizedList(new ArrayList<Class<? extends IBeanAttributesDataSet>>());
			
	private DataSetCacheManager() {}
	
	/**
	 * Synchronized so only one instance is created; a ConfigurationException from job registration
	 * is printed and the instance is still returned, without the job.
	 */
	public static synchronized DataSetCacheManager getInstance() {
		if (manager == null) {
			manager = new DataSetCacheManager();
			try {
				DIFJobsManager.addJob(new InvalidateDatasetCacheJob());
			} catch (ConfigurationException e) {
				e.printStackTrace();
			}
		}
		return manager;
	}
	
	/**
	 * Runs the query through asList and stores the rows under the query base SQL, replacing any
	 * earlier entry for the same SQL; the returned ListDataSet is the stored one.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ListDataSet cache(SQLDataSet sqlDataSet, QuerySQLDataSet querySQLDataSet) throws DataSetException {
		
		String id = sqlDataSet.getQueryBaseSQL();
		
		List<GenericBeanAttributes> data = querySQLDataSet.asList();
		
		ListDataSet listDataSet = new ListDataSet(GenericBeanAttributes.class, sqlDataSet.getIDFieldName(), data, sqlDataSet.getAttributesDefinition());
		cacheMap.put(id, listDataSet);
		
		return listDataSet;
	}
	
	public void cache(String id, ListDataSet<? extends IBeanAttributes> listDataSet) {
		cacheMap.put(id, listDataSet);
	}
	
	public <T extends IBeanAttributes> ListDataSet<T> cache(HibernateDataSet<T> hibernateDataSet, List<T> data) {
		
		// Example: entity class a.b.C gives key Entity:a.b.C, the same key getCacheData(Class) and
		// clearCache(Class) build.
		String id = ENTITY_PREFIX + hibernateDataSet.clazz.getCanonicalName();
		
		ListDataSet<T> listDataSet = new ListDataSet<T>(hibernateDataSet.clazz, hibernateDataSet.getIDFieldName(), data, hibernateDataSet.getAttributesDefinition());
		cacheMap.put(id, listDataSet);
		
		return listDataSet;
	}
	
	public void cacheEntity(@SuppressWarnings("rawtypes") Class<? extends IBeanAttributesDataSet> entityClass) {
		// The contains check keeps each class in the list at most once.
		if (!cacheDatasetEntities.contains(entityClass))
			cacheDatasetEntities.add(entityClass);
	}
	
	public void clearCache() {
		// Size is read before clearing so the log reports how many entries were removed.
		int totalObjectsInCache = cacheMap.size();
		
		cacheMap.clear();
		
		DIFLogger.getLogger().debug("Cleaned " + totalObjectsInCache + " dataSets from cache.");
	}
	
	public <T extends IBeanAttributes> void clearCache(Class<T> clazz) {
		cacheMap.remove(ENTITY_PREFIX + clazz.getCanonicalName());
	}
	
	public ListDataSet<? extends IBeanAttributes> getCacheData(SQLDataSet sqlDataSet) {
		return getCacheData(sqlDataSet.getQueryBaseSQL());
	}
		
	@SuppressWarnings("unchecked")
	public <T extends IBeanAttributes> ListDataSet<T> getCacheData(Class<T> entityClass) {
		return (ListDataSet<T>) getCacheData(ENTITY_PREFIX + entityClass.getCanonicalName());
	}
	
	/**
	 * Returns null when nothing is cached under the id.
	 */
	public ListDataSet<? extends IBeanAttributes> getCacheData(String id) {
		return cacheMap.get(id);
	}
	
	/**
	 * Only tells whether cacheEntity registered the class, not whether data is cached.
	 */
	public <T extends IBeanAttributes> boolean isEntityCacheEnabled(Class<T> entityClass) {
		return cacheDatasetEntities.contains(entityClass);
	}
	
	public void unCacheEntity(@SuppressWarnings("rawtypes") Class<? extends IBeanAttributesDataSet> entityClass) {
		if (cacheDatasetEntities.contains(entityClass)) {
			cacheMap.remove(ENTITY_PREFIX + entityClass.getCanonicalName());
			cacheDatasetEntities.remove(entityClass);
		}
	}
	
}
