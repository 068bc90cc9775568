package pt.bratevex.dif.controller.interceptors;

/**
 * Interceptor that the controller dispatches around the execution of a stage.
 */
public interface IDIFInterceptorDispatcher extends IDIFInterpectorBeforeExecute {

}
