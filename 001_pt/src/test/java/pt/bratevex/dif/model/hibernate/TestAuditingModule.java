package pt.bratevex.dif.model.hibernate;

import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCBinder;

/**
 * IoC module of the tests, listed after DIFModelModule in the tests' META-INF/services so that its
 * binding replaces the no-log default, as an application binds its own audit logger.
 */
public class TestAuditingModule implements IIoCModule {

	public void configure(IoCBinder binder) {
		binder.bind(IAuditingLogger.class, TestAuditingLogger.class).asSingleton();
	}

}
