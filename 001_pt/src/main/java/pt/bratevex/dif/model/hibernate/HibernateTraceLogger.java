/*
 * Routes commons-logging calls, such as Hibernate's, to DIFLogger.getLogger(), mostly at the same
 * level. Each overload that takes a Throwable writes two separate entries: the message, then only
 * the throwable's message text. The Throwable must be non-null, since getMessage is called on it.
 * Trace calls go out at info level whenever LoggingConfiguration's debug flag is on, and
 * isTraceEnabled reports true in that case as well.
 */
package pt.bratevex.dif.model.hibernate;

import org.apache.commons.logging.Log;

import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.dif.utils.logging.LoggingConfiguration;

/**
 * 
 * Trace Level logging for Hibernate
 *
 */
public class HibernateTraceLogger implements Log {
    
    /**
     * Shared instance, null until the first getInstance call creates it.
     */
    private static HibernateTraceLogger instance = null;
   
   
    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static HibernateTraceLogger getInstance() {
        
        if (instance == null) {
            instance    =   new HibernateTraceLogger();
        }
        
        return instance;
    }
    
   
    public void debug(Object msg) {
        DIFLogger.getLogger().debug(msg);
    }
    
    public void debug(Object msg, Throwable t) {
        // The Throwable's stack trace is not logged here, only its message text.
        DIFLogger.getLogger().debug(msg);
        DIFLogger.getLogger().debug(t.getMessage());
    }
    
    public void error(Object msg) {
        DIFLogger.getLogger().error(msg);
    }
    
    public void error(Object msg, Throwable t) {
        DIFLogger.getLogger().error(msg);
        DIFLogger.getLogger().error(t.getMessage());
    }
    
   
    public void fatal(Object msg) {
        DIFLogger.getLogger().fatal(msg);
    }
    
    
    public void fatal(Object msg, Throwable t) {
        DIFLogger.getLogger().fatal(msg);
        DIFLogger.getLogger().fatal(t.getMessage());
    }
   
    public void info(Object msg) {
        DIFLogger.getLogger().info(msg);
    }
    
    public void info(Object msg, Throwable t) {
        DIFLogger.getLogger().info(msg);
        DIFLogger.getLogger().info(t.getMessage());
    }
    
   
    public boolean isDebugEnabled() {
        return DIFLogger.getLogger().isDebugEnabled();
    }
   
    public boolean isErrorEnabled() {
        return  DIFLogger.getLogger().isErrorEnabled();
    }

    public boolean isFatalEnabled() {
        return DIFLogger.getLogger().isFatalEnabled();
    }
   
    public boolean isInfoEnabled() {
        return DIFLogger.getLogger().isInfoEnabled();
    }
   
    /**
     * True if either check holds; for example, trace off in DIFLogger but the debug flag on gives
     * true, matching trace(), which then logs at info.
     */
    public boolean isTraceEnabled() {
        /**
         * trace is also enabled when in debug mode
         */
        return DIFLogger.getLogger().isTraceEnabled() || LoggingConfiguration.getInstance().getDebugModel();
    }
   
    public boolean isWarnEnabled() {
        return DIFLogger.getLogger().isWarnEnabled();
    }
   
    public void trace(Object msg) {
        /**
         * in debug mode trace messages are logged as info
         */
        if (LoggingConfiguration.getInstance().getDebugModel() ) {
            DIFLogger.getLogger().info(msg);
        } else {
            DIFLogger.getLogger().trace(msg);
        }
    }
   
    public void trace(Object msg, Throwable t) {
        /**
         * in debug mode trace messages are logged as info
         */
        if (LoggingConfiguration.getInstance().getDebugModel() ) {
            // Both entries share the info level, so the pair stays together in debug output.
            DIFLogger.getLogger().info(msg);
            DIFLogger.getLogger().info(t.getMessage());
        } else {
           // Without the debug flag, both entries go to DIFLogger at trace level.
           DIFLogger.getLogger().trace(msg);
           DIFLogger.getLogger().trace(t.getMessage());
        }
   }
   
    public void warn(Object msg) {
        DIFLogger.getLogger().warn(msg);
    }
   
    public void warn(Object msg, Throwable t) {
        DIFLogger.getLogger().warn(msg);
        DIFLogger.getLogger().warn(t.getMessage());
    }

}
