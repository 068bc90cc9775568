package pt.bratevex.utils.ioc.modules;

/**
 * A set of IoC bindings. Modules are listed in
 * META-INF/services/pt.bratevex.utils.ioc.modules.IIoCModule and loaded by the IoC registry.
 */
public interface IIoCModule {

	/**
	 * Binds the module's implementations on the given binder.
	 */
	public void configure(IoCBinder binder);

}
