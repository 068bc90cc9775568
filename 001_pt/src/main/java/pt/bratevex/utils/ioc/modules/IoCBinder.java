package pt.bratevex.utils.ioc.modules;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the bindings that IoC modules make, in the order they make them.
 */
public class IoCBinder {

	/**
	 * IoCRegistry reads this list in this order, and a later equal binding wins.
	 */
	final List<IoCBinding> bindings = new ArrayList<IoCBinding>();

	/**
	 * Binds an implementation class to the type it is looked up by.
	 *
	 * @return the binding, to give it an id or make it a singleton
	 */
	public IoCBinding bind(Class<?> type, Class<?> implementation) {
		IoCBinding binding = new IoCBinding(type, implementation);

		// asSingleton returns nothing, so it ends a chain: bind(...).withId("x").asSingleton().
		bindings.add(binding);

		return binding;
	}

}
