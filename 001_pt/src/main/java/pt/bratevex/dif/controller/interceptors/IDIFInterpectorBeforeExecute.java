package pt.bratevex.dif.controller.interceptors;

import pt.bratevex.dif.controller.interfaces.IDIFContext;

/**
 * Interceptor the controller runs before executing a stage.
 */
public interface IDIFInterpectorBeforeExecute {

	/**
	 * Called with the request's context before the stage is executed.
	 */
	public void executeBefore(IDIFContext context);

}
