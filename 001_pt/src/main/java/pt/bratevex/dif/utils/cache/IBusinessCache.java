package pt.bratevex.dif.utils.cache;

/**
 * A cache of business data registered in the IoC registry, that can be asked to clear itself.
 */
public interface IBusinessCache {

	/**
	 * Clears the cache, returning whether it was cleared.
	 */
	public boolean clearCache();

}
