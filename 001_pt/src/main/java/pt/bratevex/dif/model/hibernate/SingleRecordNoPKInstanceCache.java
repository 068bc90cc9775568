package pt.bratevex.dif.model.hibernate;

import java.util.concurrent.ConcurrentHashMap;

import pt.bratevex.utils.common.IBeanAttributes;

/**
 * This class will hold a cache of single instance records that are not linked to a PK field.
 * The Hibernate model will use this to keep a cache of records so that it won't have to hit the database
 * every time one of this records is requested for a lookup.
 */
public class SingleRecordNoPKInstanceCache<T extends IBeanAttributes> {

	
	/**
	 * Keyed by canonical class name, so each class holds at most one instance and caching another
	 * replaces it. Shared by all type parameters.
	 */
	private static ConcurrentHashMap<String, Object> instanceCache = 
			new ConcurrentHashMap<String, Object>();

	
	
	public static void clearCache() {
		instanceCache.clear();
	}
	
	/**
	 * Null is ignored. Anonymous or local classes have no canonical name and cannot be stored,
	 * because the map rejects null keys.
	 */
	public static void cache(Object instance) {
		if (instance != null) {
			instanceCache.put(instance.getClass().getCanonicalName(), instance);
		}
	}
	
	public static Object getFromCache(String className) {
		return instanceCache.get(className);
	}
	
	public static Object getFromCache(Class clazz) {
		return getFromCache(clazz.getCanonicalName());
	}
	
}
