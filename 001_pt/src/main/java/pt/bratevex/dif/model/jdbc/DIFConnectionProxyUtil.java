/*
 * Keeps three registries of open JDBC connections, one each for the Hibernate connection provider,
 * the database session factory and other modules, each mapping a connection to its opening time in
 * milliseconds. Callers add a connection when it is opened and remove it when it is closed. The
 * maps are static and ConcurrentHashMap-backed, so every thread shares them. The registries can be
 * logged on a get-connection error or turned into one data set, and both report only keys that are
 * DIFDBConnectionProxy instances.
 */
package pt.bratevex.dif.model.jdbc;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pt.bratevex.dif.model.dataset.ListDataSet;
import pt.bratevex.dif.model.sql.GenericBeanAttributes;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.dif.utils.logging.LoggingConfiguration;

public class DIFConnectionProxyUtil {

    /**
     * Hibernate-provider connections mapped to their opening time; ConcurrentHashMap rejects null
     * keys and values, so every stored time can be unboxed without a NullPointerException.
     */
    private static Map<Connection, Long> openedConnectionsForDIFHibernateConnectionProvider = new ConcurrentHashMap<Connection, Long>();

    /**
     * Same layout for session-factory connections, which are reported second in both the dump and
     * the list.
     */
    private static Map<Connection, Long> openedConnectionsForDatabaseSessionFactory = new ConcurrentHashMap<Connection, Long>();

    /**
     * Same layout for connections opened by other modules, which are reported last.
     */
    private static Map<Connection, Long> openedConnectionsForOtherModules = new ConcurrentHashMap<Connection, Long>();

    /**
     * Putting a connection already present replaces its time, so each connection appears at most
     * once per map. A null connection or time throws NullPointerException. The time should be on
     * the System.currentTimeMillis clock, because the reported age is measured against it.
     */
    public static void addToOpenedConnectionsForOtherModules(Connection connection, Long currentTimeMilli) {
        openedConnectionsForOtherModules.put(connection, currentTimeMilli);

    }

    /**
     * Removing a connection that is not in the map does nothing; a connection that is never
     * removed stays listed as open.
     */
    public static void removeFromOpenedConnectionsForOtherModules(Connection connection) {
        openedConnectionsForOtherModules.remove(connection);
    }

    public static void addToOpenedConnectionsForDatabaseSessionFactory(Connection connection, Long currentTimeMilli) {
        openedConnectionsForDatabaseSessionFactory.put(connection, currentTimeMilli);

    }

    public static void removeFromOpenedConnectionsForDatabaseSessionFactory(Connection connection) {
        openedConnectionsForDatabaseSessionFactory.remove(connection);
    }

    public static void addToOpenedConnectionsForDIFHibernateConnectionProvider(Connection connection, Long currentTimeMilli) {
        openedConnectionsForDIFHibernateConnectionProvider.put(connection, currentTimeMilli);
    }

    public static void removeFromOpenedConnectionsForDIFHibernateConnectionProvider(Connection connection) {
        openedConnectionsForDIFHibernateConnectionProvider.remove(connection);
    }

    /**
     * Logs the three registries as three separate error messages, Hibernate first, then session
     * factory, then other modules, but only when LoggingConfiguration enables the dump; otherwise
     * it does nothing.
     */
    public static void dumpActiveConnectionsOnGetConnectionError() {
        if (LoggingConfiguration.getActivateOpenedConnectionsDumpOnErrorIfInitialized()) {
            StringBuffer stringBuffer = new StringBuffer();

            stringBuffer.append("---------------------ACTIVE HIBERNATE CONNECTIONS [BEGIN]-----------------------\n");
            // The count is the whole map size, which includes connections that are not
            // DIFDBConnectionProxy and so get no block below, so the numbered blocks can be fewer
            // than this count.
            stringBuffer.append("At the time of this error, the system has " + openedConnectionsForDIFHibernateConnectionProvider.size() + " opened connections...\n");
            stringBuffer.append("Information about opened connections:\n");
            stringBuffer.append("\n");
            // Counts only the proxies that get a block, starting at 1.
            int i = 1;
            // Iterating a ConcurrentHashMap never throws ConcurrentModificationException, but
            // connections opened or closed during the loop may or may not be listed, so the blocks
            // can differ from the count above.
            for (Map.Entry<Connection, Long> entry : openedConnectionsForDIFHibernateConnectionProvider.entrySet()) {
                // Other Connection types have no database ID or stack trace to print, so they are
                // skipped.
                if (entry.getKey() instanceof DIFDBConnectionProxy) {
                    DIFDBConnectionProxy difdbConnectionProxy = (DIFDBConnectionProxy) entry.getKey();

                    stringBuffer.append("--------Connection [" + i + "] to DatabaseID [" + difdbConnectionProxy.getDatabaseID() + "] ----------BEGIN---------\n");
                    stringBuffer.append("\n");

                    Long timeInMillisecondsWhenConnectionWasOpended = entry.getValue();
                    Long currentTimeInMilliSeconds = System.currentTimeMillis();
                    // Age is the current time minus the registered time; a connection registered
                    // 1500 ms ago prints 1500.
                    Long timeSinceConnectionWasOpened = currentTimeInMilliSeconds - timeInMillisecondsWhenConnectionWasOpended;

                    stringBuffer.append("   Time passed since it was opened in milliseconds: " + timeSinceConnectionWasOpened + "\n");
                    stringBuffer.append("   Stack Track:  \n");
                    stringBuffer.append("\n");
                    // The proxy's recorded stack trace is printed as one indented value.
                    stringBuffer.append("       " + difdbConnectionProxy.getStackTrace() + "\n");

                    stringBuffer.append("--------Connection [" + i + "]----------END---------\n");
                    stringBuffer.append("\n");

                    i++;
                }
            }

            // Each section is logged with its END marker and the buffer is then cleared, so the
            // three log calls do not repeat one another.
            stringBuffer.append("---------------------ACTIVE HIBERNATE CONNECTIONS [END]-----------------------\n");
            stringBuffer.append("\n");
            stringBuffer.append("\n");
            DIFLogger.getLogger().error(stringBuffer.toString());
            stringBuffer.setLength(0);

            stringBuffer.append("---------------------ACTIVE SESSION FACTORY CONNECTIONS [BEGIN]-----------------------\n");
            stringBuffer.append("At the time of this error, the system has " + openedConnectionsForDatabaseSessionFactory.size() + " opened connections...\n");
            stringBuffer.append("Information about opened connections:\n");
            stringBuffer.append("\n");
            // Numbering restarts so that each section counts from 1.
            i = 1;
            for (Map.Entry<Connection, Long> entry : openedConnectionsForDatabaseSessionFactory.entrySet()) {
                if (entry.getKey() instanceof DIFDBConnectionProxy) {
                    DIFDBConnectionProxy difdbConnectionProxy = (DIFDBConnectionProxy) entry.getKey();

                    stringBuffer.append("--------Connection [" + i + "] to DatabaseID [" + difdbConnectionProxy.getDatabaseID() + "] ----------BEGIN---------\n");
                    stringBuffer.append("\n");

                    Long timeInMillisecondsWhenConnectionWasOpended = entry.getValue();
                    Long currentTimeInMilliSeconds = System.currentTimeMillis();
                    Long timeSinceConnectionWasOpened = currentTimeInMilliSeconds - timeInMillisecondsWhenConnectionWasOpended;

                    stringBuffer.append("   Time passed since it was opened in milliseconds: " + timeSinceConnectionWasOpened + "\n");
                    stringBuffer.append("   Stack Track:  \n");
                    stringBuffer.append("\n");
                    stringBuffer.append("       " + difdbConnectionProxy.getStackTrace() + "\n");

                    stringBuffer.append("--------Connection [" + i + "]----------END---------\n");
                    stringBuffer.append("\n");

                    i++;
                }
            }

            stringBuffer.append("---------------------ACTIVE SESSION FACTORY CONNECTIONS [END]-----------------------\n");
            stringBuffer.append("\n");
            stringBuffer.append("\n");
            DIFLogger.getLogger().error(stringBuffer.toString());
            stringBuffer.setLength(0);

            stringBuffer.append("---------------------ACTIVE OTHER MODULES CONNECTIONS [BEGIN]-----------------------\n");
            stringBuffer.append("At the time of this error, the system has " + openedConnectionsForOtherModules.size() + " opened connections...\n");
            stringBuffer.append("Information about opened connections:\n");
            stringBuffer.append("\n");
            i = 1;
            for (Map.Entry<Connection, Long> entry : openedConnectionsForOtherModules.entrySet()) {
                if (entry.getKey() instanceof DIFDBConnectionProxy) {
                    DIFDBConnectionProxy difdbConnectionProxy = (DIFDBConnectionProxy) entry.getKey();

                    stringBuffer.append("--------Connection [" + i + "] to DatabaseID [" + difdbConnectionProxy.getDatabaseID() + "] ----------BEGIN---------\n");
                    stringBuffer.append("\n");

                    Long timeInMillisecondsWhenConnectionWasOpended = entry.getValue();
                    Long currentTimeInMilliSeconds = System.currentTimeMillis();
                    Long timeSinceConnectionWasOpened = currentTimeInMilliSeconds - timeInMillisecondsWhenConnectionWasOpended;

                    stringBuffer.append("   Time passed since it was opened in milliseconds: " + timeSinceConnectionWasOpened + "\n");
                    stringBuffer.append("   Stack Track:  \n");
                    stringBuffer.append("\n");
                    stringBuffer.append("       " + difdbConnectionProxy.getStackTrace() + "\n");

                    stringBuffer.append("--------Connection [" + i + "]----------END---------\n");
                    stringBuffer.append("\n");

                    i++;
                }
            }

            stringBuffer.append("---------------------ACTIVE OTHER MODULES CONNECTIONS [END]-----------------------\n");
            stringBuffer.append("\n");
            stringBuffer.append("\n");
            // The last section is logged without clearing, since the buffer is not used
            // afterwards.
            DIFLogger.getLogger().error(stringBuffer.toString());
        }
    }

    /**
     * Collects every registered proxy from the three maps into one list of attribute beans, in the
     * order Hibernate, session factory, other modules, and wraps the list in a ListDataSet keyed
     * by the id attribute.
     */
    public static ListDataSet<GenericBeanAttributes> getListOpenConnections() {
        List<GenericBeanAttributes> genericBeanAttributesArrayList = new ArrayList<GenericBeanAttributes>();
        // The Hibernate map is copied into a new map before iterating, while the other two maps
        // are read directly; either way only entries present during the read are seen.
        Map<Connection, Long> currentHibernate = new ConcurrentHashMap<Connection, Long>();
        currentHibernate.putAll(openedConnectionsForDIFHibernateConnectionProvider);
        // Not reset between the loops, so ids run across all three providers: two Hibernate
        // proxies and one session-factory proxy get ids 1, 2 and 3, which keeps the data-set key
        // unique.
        int i = 1;
        for (Map.Entry<Connection, Long> entry : currentHibernate.entrySet()) {
            if (entry.getKey() instanceof DIFDBConnectionProxy) {
                Long timeInMillisecondsWhenConnectionWasOpended = entry.getValue();
                Long currentTimeInMilliSeconds = System.currentTimeMillis();
                Long timeSinceConnectionWasOpened = currentTimeInMilliSeconds - timeInMillisecondsWhenConnectionWasOpended;
                Calendar dateInstanciated = Calendar.getInstance();
                // The opening time is also stored as a Date built through a Calendar, so each bean
                // carries both the raw milliseconds and a date.
                dateInstanciated.setTimeInMillis(timeInMillisecondsWhenConnectionWasOpended);

                DIFDBConnectionProxy difdbConnectionProxy = (DIFDBConnectionProxy) entry.getKey();

                GenericBeanAttributes genericBeanAttributes = new GenericBeanAttributes();
                genericBeanAttributes.setAttribute(Fields.ID, i++);
                genericBeanAttributes.setAttribute(Fields.TIME_ACTIVE, timeSinceConnectionWasOpened);
                genericBeanAttributes.setAttribute(Fields.TIME_MILLISECONDS, timeInMillisecondsWhenConnectionWasOpended);
                genericBeanAttributes.setAttribute(Fields.DATE_TIME, dateInstanciated.getTime());
                genericBeanAttributes.setAttribute(Fields.DATABASE_ID, difdbConnectionProxy.getDatabaseID());
                genericBeanAttributes.setAttribute(Fields.STACK_TRACE, difdbConnectionProxy.getStackTrace());
                // The provider string records which registry the row came from; the later loops
                // use DATA_SESSION_FACTORY and OTHER_MODULE_PROVIDER.
                genericBeanAttributes.setAttribute(Fields.PROVIDER, PROVIDERS.HIBERNATE.getValue());
                // The Connection object itself is stored, so anyone holding the data set can reach
                // the connection.
                genericBeanAttributes.setAttribute(Fields.CONNECTION, entry.getKey());

                genericBeanAttributesArrayList.add(genericBeanAttributes);

            }
        }

        for (Map.Entry<Connection, Long> entry : openedConnectionsForDatabaseSessionFactory.entrySet()) {
            if (entry.getKey() instanceof DIFDBConnectionProxy) {
                Long timeInMillisecondsWhenConnectionWasOpended = entry.getValue();
                Long currentTimeInMilliSeconds = System.currentTimeMillis();
                Long timeSinceConnectionWasOpened = currentTimeInMilliSeconds - timeInMillisecondsWhenConnectionWasOpended;
                Calendar dateInstanciated = Calendar.getInstance();
                dateInstanciated.setTimeInMillis(timeInMillisecondsWhenConnectionWasOpended);

                DIFDBConnectionProxy difdbConnectionProxy = (DIFDBConnectionProxy) entry.getKey();

                GenericBeanAttributes genericBeanAttributes = new GenericBeanAttributes();
                genericBeanAttributes.setAttribute(Fields.ID, i++);
                genericBeanAttributes.setAttribute(Fields.TIME_ACTIVE, timeSinceConnectionWasOpened);
                genericBeanAttributes.setAttribute(Fields.TIME_MILLISECONDS, timeInMillisecondsWhenConnectionWasOpended);
                genericBeanAttributes.setAttribute(Fields.DATE_TIME, dateInstanciated.getTime());
                genericBeanAttributes.setAttribute(Fields.DATABASE_ID, difdbConnectionProxy.getDatabaseID());
                genericBeanAttributes.setAttribute(Fields.STACK_TRACE, difdbConnectionProxy.getStackTrace());
                genericBeanAttributes.setAttribute(Fields.PROVIDER, PROVIDERS.DATA_SESSION_FACTORY.getValue());
                genericBeanAttributes.setAttribute(Fields.CONNECTION, entry.getKey());

                genericBeanAttributesArrayList.add(genericBeanAttributes);
            }
        }

        for (Map.Entry<Connection, Long> entry : openedConnectionsForOtherModules.entrySet()) {
            if (entry.getKey() instanceof DIFDBConnectionProxy) {
                Long timeInMillisecondsWhenConnectionWasOpended = entry.getValue();
                Long currentTimeInMilliSeconds = System.currentTimeMillis();
                Long timeSinceConnectionWasOpened = currentTimeInMilliSeconds - timeInMillisecondsWhenConnectionWasOpended;
                Calendar dateInstanciated = Calendar.getInstance();
                dateInstanciated.setTimeInMillis(timeInMillisecondsWhenConnectionWasOpended);

                DIFDBConnectionProxy difdbConnectionProxy = (DIFDBConnectionProxy) entry.getKey();

                GenericBeanAttributes genericBeanAttributes = new GenericBeanAttributes();
                genericBeanAttributes.setAttribute(Fields.ID, i++);
                genericBeanAttributes.setAttribute(Fields.TIME_ACTIVE, timeSinceConnectionWasOpened);
                genericBeanAttributes.setAttribute(Fields.TIME_MILLISECONDS, timeInMillisecondsWhenConnectionWasOpended);
                genericBeanAttributes.setAttribute(Fields.DATE_TIME, dateInstanciated.getTime());
                genericBeanAttributes.setAttribute(Fields.DATABASE_ID, difdbConnectionProxy.getDatabaseID());
                genericBeanAttributes.setAttribute(Fields.STACK_TRACE, difdbConnectionProxy.getStackTrace());
                genericBeanAttributes.setAttribute(Fields.PROVIDER, PROVIDERS.OTHER_MODULE_PROVIDER.getValue());
                genericBeanAttributes.setAttribute(Fields.CONNECTION, entry.getKey());

                genericBeanAttributesArrayList.add(genericBeanAttributes);
            }
        }

        // The data set receives a fresh ArrayList copy of the collected beans.
        return new ListDataSet<GenericBeanAttributes>(GenericBeanAttributes.class, Fields.ID, new ArrayList<GenericBeanAttributes>(genericBeanAttributesArrayList));
    }

    /**
     * Attribute names under which each bean stores its values; ID is also the data set's key, and
     * readers should use these constants instead of literal strings.
     */
    public static class Fields {

        public static final String ID = "id";
        public static final String TIME_ACTIVE = "timeActive";
        public static final String TIME_MILLISECONDS = "timeMilliseconds";
        public static final String DATE_TIME = "dateTime";
        public static final String DATABASE_ID = "databaseID";
        public static final String STACK_TRACE = "stackTrace";
        public static final String PROVIDER = "provider";
        public static final String CONNECTION = "conection";
    }

    /**
     * Labels stored in the provider attribute, one for each registry.
     */
    public enum PROVIDERS {
        HIBERNATE("hibernate"), DATA_SESSION_FACTORY("dataSessionFactory"), OTHER_MODULE_PROVIDER("otherModule");

        private String value;

        PROVIDERS(String value) {
            this.value = value;
        }

        /**
         * Returns the string given in the constant's declaration, such as "hibernate", not the
         * constant's name.
         */
        public String getValue() {
            return value;
        }

    }
}
