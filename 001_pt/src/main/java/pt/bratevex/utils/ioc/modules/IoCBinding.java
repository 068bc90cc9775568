package pt.bratevex.utils.ioc.modules;

/**
 * One IoC binding: the type looked up, its implementation class, an optional id and whether one
 * shared instance is given out or a new one each time.
 */
public class IoCBinding {

	final Class<?> type;
	private final Class<?> implementation;
	String id = null;
	private boolean singleton = false;
	private Object instance = null;

	IoCBinding(Class<?> type, Class<?> implementation) {
		this.type = type;
		this.implementation = implementation;
	}

	public void asSingleton() {
		singleton = true;
	}

	public IoCBinding withId(String id) {
		this.id = id;
		return this;
	}

	/**
	 * @return the shared instance for a singleton binding, otherwise a new instance
	 */
	synchronized Object getInstance() {
		// Synchronized, so concurrent first look-ups create a singleton only once.
		if (instance != null) {
			return instance;
		}

		try {
			// Needs an accessible no-argument constructor; failures come back as a
			// RuntimeException naming both classes.
			Object newInstance = implementation.getDeclaredConstructor().newInstance();

			if (singleton) {
				// Non-singletons never store the instance, so each call builds a new one.
				instance = newInstance;
			}

			return newInstance;
		}
		catch (ReflectiveOperationException e) {
			throw new RuntimeException("Cannot create " + implementation.getName() + " for " + type.getName(), e);
		}
	}

}
