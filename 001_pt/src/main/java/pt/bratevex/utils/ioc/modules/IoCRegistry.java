package pt.bratevex.utils.ioc.modules;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers IoC look-ups from the bindings of a set of modules. A later binding of the same type and
 * id replaces an earlier one.
 */
public class IoCRegistry {

	private final Map<String, IoCBinding> bindings = new LinkedHashMap<String, IoCBinding>();

	public IoCRegistry(Iterable<IIoCModule> modules) {
		IoCBinder binder = new IoCBinder();

		// Every module binds before any key is stored, so module order decides which binding wins.
		for (IIoCModule module : modules) {
			module.configure(binder);
		}
		for (IoCBinding binding : binder.bindings) {
			// A binding without id is keyed "<type>#null". A replacing binding keeps the first
			// one's place in the order.
			bindings.put(binding.type.getName() + "#" + binding.id, binding);
		}
	}

	/**
	 * @return an instance of the type's binding without id, or else of its first binding; null when
	 *         the type has no binding
	 */
	public Object getImplementation(Class<?> type) {
		IoCBinding found = bindings.get(type.getName() + "#" + null);

		if (found == null) {
			for (IoCBinding binding : bindings.values()) {
				// Exact class only; bindings made for subtypes are not matched.
				if (binding.type == type) {
					found = binding;
					break;
				}
			}
		}

		return found == null ? null : found.getInstance();
	}

	/**
	 * @return an instance of the type's binding with that id; null when there is none
	 */
	public Object getImplementation(Class<?> type, String id) {
		IoCBinding found = bindings.get(type.getName() + "#" + id);

		return found == null ? null : found.getInstance();
	}

	/**
	 * @return one instance of each binding of the type, in binding order
	 */
	public <T> List<T> getImplementations(Class<T> type) {
		List<T> implementations = new ArrayList<T>();

		for (IoCBinding binding : bindings.values()) {
			if (binding.type == type) {
				// The cast throws when an implementation is not of the type.
				implementations.add(type.cast(binding.getInstance()));
			}
		}

		return implementations;
	}

}
