package pt.bratevex.dif.model.hibernate;

import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCBinder;

/**
 * IoC module of the tests, the only one in the tests' META-INF/services, which come first on the
 * classpath: its binding replaces DIFModelModule's no-log default, as an application binds its own
 * audit logger.
 */
public class TestAuditingModule implements IIoCModule {

	public void configure(IoCBinder binder) {
		// Bound as a singleton, so every lookup gets the same logger and its changes list collects
		// every write.
		binder.bind(IAuditingLogger.class, TestAuditingLogger.class).asSingleton();
	}

}
