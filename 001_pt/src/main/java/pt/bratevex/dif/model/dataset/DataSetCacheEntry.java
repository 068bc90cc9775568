/*
 * Registers the dataset cache as a business cache entry with an expiration time of 3600.
 */
package pt.bratevex.dif.model.dataset;

import pt.bratevex.dif.utils.cache.AbstractBusinessCache;

public class DataSetCacheEntry extends AbstractBusinessCache {

	public DataSetCacheEntry() {
		super("System (DIF)", "Model: DataSets cache", "SQLDataSets & HibernateDataSets cache. Helps seconds level cache since it saves the whole tables for queries and not just the records by ID");
	}

	public long getExpirationTime() {
		return 3600;
	}

	@Override
	protected boolean internalClearCache() {
		// Clearing delegates to the shared manager, which empties every cached dataset and logs
		// the count.
		DataSetCacheManager.getInstance().clearCache();
		return true;
	}

}
