package pt.bratevex.dif.ioc;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import pt.bratevex.dif.model.ioc.DIFModelModule;
import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCRegistry;

/**
 * Gives the framework's IoC registry, built on first use from the modules listed in
 * META-INF/services/pt.bratevex.utils.ioc.modules.IIoCModule. DIFModelModule is configured first,
 * so its default bindings give way to an application's own, wherever its module is listed.
 */
public class DIFIoCRegistry {

	private static IoCRegistry registry = null;

	public static synchronized IoCRegistry getRegistry() {
		// Built only once, under the class lock; later calls return the same registry.
		if (registry == null) {
			List<IIoCModule> modules = new ArrayList<IIoCModule>();

			for (IIoCModule module : ServiceLoader.load(IIoCModule.class)) {
				// DIFModelModule goes to the front and the others keep their order, so A,
				// DIFModelModule, B becomes DIFModelModule, A, B.
				modules.add(module instanceof DIFModelModule ? 0 : modules.size(), module);
			}
			registry = new IoCRegistry(modules);
		}

		return registry;
	}

}
