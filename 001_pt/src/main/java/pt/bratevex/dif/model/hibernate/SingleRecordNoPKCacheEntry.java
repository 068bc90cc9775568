/*
 * Registers the shared single-record no-PK instance cache as a business cache with an expiration
 * time of 600; clearing empties that cache and always reports success.
 */
package pt.bratevex.dif.model.hibernate;

import pt.bratevex.dif.utils.cache.AbstractBusinessCache;

public class SingleRecordNoPKCacheEntry extends AbstractBusinessCache {


	
	public SingleRecordNoPKCacheEntry() {
		super("System (DIF)", "Model: Single record tables (no PK)", "Tables with no PK and a single record are considered configuration tables " +
				"and are cached here.");
	}
	

	
	public long getExpirationTime() {
		return 600;
	}



	@Override
	protected boolean internalClearCache() {
		SingleRecordNoPKInstanceCache.clearCache();
		return true;
	}

	
	
}
