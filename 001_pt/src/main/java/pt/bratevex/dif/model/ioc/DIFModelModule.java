/*
 * Registers the model layer's interface-to-implementation bindings with the IoC binder when the
 * container calls configure. Several interfaces get more than one implementation, and those
 * bindings are told apart by an id: the controller cleanup tasks by fixed names, the interceptor
 * by its simple class name and the business caches by their canonical class names. Some bindings
 * are marked as singletons and the rest are left with the binder's default scope.
 */
package pt.bratevex.dif.model.ioc;

import pt.bratevex.dif.controller.interceptors.IDIFInterpectorBeforeExecute;
import pt.bratevex.dif.controller.interfaces.IControllerCleanupTask;
import pt.bratevex.dif.dem.managers.IMessageManager;
import pt.bratevex.dif.dem.managers.impl.MessageManagerImpl;
import pt.bratevex.dif.model.dataset.DataSetCacheEntry;
import pt.bratevex.dif.model.hibernate.ConstraintMessageDefaultImpl;
import pt.bratevex.dif.model.hibernate.DIFInterceptorHibernateSetUserForThreadSession;
import pt.bratevex.dif.model.hibernate.IAuditingLogger;
import pt.bratevex.dif.model.hibernate.IConstraintMessage;
import pt.bratevex.dif.model.hibernate.SingleRecordNoPKCacheEntry;
import pt.bratevex.dif.model.jdbc.DatabaseSessionFactoryCleanUpTask;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.dif.rules.RulesManagerImpl;
import pt.bratevex.dif.util.logging.AuditingLoggerNoLogImplementation;
import pt.bratevex.dif.utils.cache.IBusinessCache;
import pt.bratevex.utils.config.IConfigurations;
import pt.bratevex.utils.config.PropertiesFileConfigurations;
import pt.bratevex.utils.ioc.modules.IIoCModule;
import pt.bratevex.utils.ioc.modules.IoCBinder;

public class DIFModelModule implements IIoCModule {

	public void configure(IoCBinder binder) {

		// Both cleanup tasks share IControllerCleanupTask, so the distinct ids keep one binding
		// from clashing with the other; the Hibernate task ends pending transactions for each
		// session factory.
		binder.bind(IControllerCleanupTask.class, HibernateSessionCleanup.class).withId("hibernateModel");
		binder.bind(IControllerCleanupTask.class, DatabaseSessionFactoryCleanUpTask.class).withId("jdbcFactoryModel");

		binder.bind(IConstraintMessage.class, ConstraintMessageDefaultImpl.class);

		//register interceptor
		binder.bind(IDIFInterpectorBeforeExecute.class, DIFInterceptorHibernateSetUserForThreadSession.class)
				.withId(DIFInterceptorHibernateSetUserForThreadSession.class.getSimpleName())
				.asSingleton();

		binder.bind(IAuditingLogger.class, AuditingLoggerNoLogImplementation.class).asSingleton();
		
		// The two IBusinessCache bindings each use the fully qualified name of their own
		// implementation class as id, so both can be registered under the same interface.
		binder.bind(IBusinessCache.class, DataSetCacheEntry.class)
				.withId(DataSetCacheEntry.class.getCanonicalName()).asSingleton();
		
		binder.bind(IBusinessCache.class, SingleRecordNoPKCacheEntry.class)
				.withId(SingleRecordNoPKCacheEntry.class.getCanonicalName()).asSingleton();

		binder.bind(IConfigurations.class, PropertiesFileConfigurations.class);
		binder.bind(IRulesManager.class, RulesManagerImpl.class).asSingleton();
		binder.bind(IMessageManager.class, MessageManagerImpl.class);
	}

}
