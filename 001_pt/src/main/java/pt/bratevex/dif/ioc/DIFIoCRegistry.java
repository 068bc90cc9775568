package pt.bratevex.dif.ioc;

import java.util.ServiceLoader;

import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCRegistry;

/**
 * Gives the framework's IoC registry, built on first use from the modules listed in
 * META-INF/services/pt.bratevex.utils.ioc.modules.IIoCModule.
 */
public class DIFIoCRegistry {

	private static IoCRegistry registry = null;

	public static synchronized IoCRegistry getRegistry() {
		if (registry == null) {
			registry = new IoCRegistry(ServiceLoader.load(IIoCModule.class));
		}

		return registry;
	}

}
