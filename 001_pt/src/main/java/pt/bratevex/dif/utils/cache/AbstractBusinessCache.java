package pt.bratevex.dif.utils.cache;

/**
 * Base of the business caches: keeps who owns the cache, its name and description, and leaves the
 * clearing to the subclass.
 */
public abstract class AbstractBusinessCache implements IBusinessCache {

	private final String description;
	private final String name;
	private final String owner;

	public AbstractBusinessCache(String owner, String name, String description) {
		this.owner = owner;
		this.name = name;
		this.description = description;
	}

	public boolean clearCache() {
		// Subclasses give only the clearing; the public entry point stays here.
		return internalClearCache();
	}

	/**
	 * Clears the cached data, returning whether it was cleared.
	 */
	protected abstract boolean internalClearCache();

	@Override
	public String toString() {
		// E.g. "owner: name (description)".
		return owner + ": " + name + " (" + description + ")";
	}

}
