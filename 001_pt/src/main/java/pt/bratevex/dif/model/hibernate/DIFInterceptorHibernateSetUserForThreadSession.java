/*
 * Before dispatch, stores on the current thread the audit user and a process name of the form
 * "stage:" plus the context's stage, the two values the Hibernate interceptor checks before
 * auditing.
 */
package pt.bratevex.dif.model.hibernate;

import pt.bratevex.dif.controller.interceptors.IDIFInterceptorDispatcher;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.utils.logging.AuditContext;

public class DIFInterceptorHibernateSetUserForThreadSession implements IDIFInterceptorDispatcher {

    @Override
    public void executeBefore(IDIFContext context) {
        if (context.getSession().isLogged()) {
            AuditContext.setUserForCurrentThread(context.getSession().getUser().getID());
        } else {
            // Sessions that are not logged in still get a non-null user.
            AuditContext.setUserForCurrentThread("«Anonymous»");
        }

        AuditContext.setProcessNameForCurrentThread("stage:" + context.getStage());

    }

}
