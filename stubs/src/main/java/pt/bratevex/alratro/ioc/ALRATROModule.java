package pt.bratevex.alratro.ioc;

import pt.bratevex.alratro.model.SIGESInstanceInitializer;
import pt.bratevex.dif.dem.annotations.alratro.ISIGESInstanceInitializer;
import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCBinder;

/**
 * Stand-in for the school-management system's IoC module (listed in
 * META-INF/services/pt.bratevex.utils.ioc.modules.IIoCModule): binds its instance initializer.
 */
public class ALRATROModule implements IIoCModule {

	public void configure(IoCBinder binder) {
		binder.bind(ISIGESInstanceInitializer.class, SIGESInstanceInitializer.class).asSingleton();
	}

}
