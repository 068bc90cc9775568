package pt.bratevex.dif.model.hibernate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.EmptyInterceptor;
import org.hibernate.SQLQuery;
import org.hibernate.SessionFactory;
import org.hibernate.classic.Session;
import org.hibernate.jdbc.util.BasicFormatterImpl;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.type.Type;

import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.startup.DIFStartupConfiguration;
import pt.bratevex.dif.utils.logging.AuditContext;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.dif.utils.logging.LoggingConfiguration;
import pt.bratevex.log.LogLevel;
import pt.bratevex.utils.common.BeanInspector;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.common.SystemUtils;

/**
 * Defines the way DIF deals with persistence operations, namely auditing.
 * The auditing itself is delegated to the
 * {@link pt.bratevex.dif.model.hibernate.IAuditingLogger} implementation
 * obtained from the DIF IoC registry.
 */
public class DIFHibernateInterceptor extends EmptyInterceptor {

    private static final long serialVersionUID = -3935401988178511419L;

    /**
     * Null until the first getAuditLogger call fetches it from the IoC registry; every audit check
     * goes through that getter.
     */
    private IAuditingLogger auditLogger = null;

    /**
     * Given a list of database table names and a maximum number of names per line
     * then can return a string representing that list suitable for output.
     *
     * @param tables
     *         List of table names in the order one whishes to output.
     * @param maxEntriesByLine
     *         Maximum number of table names per line one wishes to output.
     *
     * @return The string listing all the given table names.
     */
    private String buildTableList(List<String> tables, int maxEntriesByLine) {

        StringBuffer buffer  = new StringBuffer();
        int          counter = 0;

        for (String tableName : tables) {
            // A new line starts once maxEntriesByLine names are written, so with 10 per line, 23
            // names give lines of 10, 10 and 3. An empty list gives an empty string.
            if (counter >= maxEntriesByLine) {
                counter = 0;
                buffer.append("\n");
            }
            // Each line starts with the bullet prefix and the following names on that line are
            // separated by commas.
            if (counter == 0) {
                buffer.append("   - ");
            } else {
                buffer.append(", ");
            }
            buffer.append(tableName);
            ++counter;
        }

        return buffer.toString();
    }

    /**
     * Responsible for verifying that before any persistent operation <b>DIF</b> is ready to audit it,
     * using the available infrastructure to do so.
     *
     * @param operation
     *            The DML operation name/description for which the audit information must be available.
     * @param alratroPersistentEntity
     *            The <em>Java</em> object representing the persistent data.
     *
     * @throws RuntimeException
     *             If the audit information is missing while in developer or testing mode. Otherwise the
     *             problem is only logged.
     */
    protected void checkForAuditInfoForThread(String operation,
                                              Object alratroPersistentEntity) {

        // As the initial steps, see if a process name and a user name are available for the current thread.

        boolean isAllOK = (AuditContext.getProcessNameForCurrentThread() != null) &&
                          (AuditContext.getUserForCurrentThread() != null);

        // If there is an issue then complain about the circumstance.

        if (!isAllOK) {
            BusinessException exception = new BusinessException("No Audit information available for current Thread");
            exception.addToExceptionContext("Entity", alratroPersistentEntity);
            exception.addToExceptionContext("operation", operation);
            // Missing audit context fails hard only in developer or testing mode; in every other
            // mode it is only logged and the persistence goes on.
            if (DIFStartupConfiguration.getDeveloperMode() || DIFStartupConfiguration.getTestingMode()) {
                throw new RuntimeException(exception);
            }
            exception.log(LogLevel.ERROR);
        }
    }

    /**
     * Converts the persistent entity information given by Hibernate into a collection of
     * {@link AuditDetail} instances, one for each attribute whose value changed.
     *
     * @param propertyNames
     *         The collection of attribute names, each one corresponding to the same
     *         position in the collections given in the following parameters.
     *
     * @param previousState
     *         The attribute values <b>prior</b> to the operation.
     *         For an <b>INSERT</b> operation this collection is <b>null</b>.
     *
     * @param newState
     *         The attribute values <b>after</b> the operation.
     *         For a <b>DELETE</b> operation this collection is <b>null</b>.
     *
     * @param types
     *         The attribute types, each one corresponding to the same position
     *         in the previous collections.
     *
     * @return The list of audit details for the changed attributes.
     */
    protected List<AuditDetail> convertToAuditDetails(String[] propertyNames,
                                                      Object[] previousState,
                                                      Object[] newState,
                                                      Type[] types) {
        List<AuditDetail> details = new ArrayList<AuditDetail>();

        for (int index = 0; index < propertyNames.length; index++) {
            // Many-to-one style associations are compared by identifier instead of the whole
            // object, and a ".id" suffix is added to the property name. Collections are skipped in
            // both branches.
            if (types[index].isAssociationType() && !types[index].isCollectionType()) {

                // Associated entities are audited by their identifier.

                Object old = previousState == null ? null : previousState[index];
                Object now = newState == null ? null : newState[index];

                if (now != null) {
                    now = getIdentifierValue(now);
                }
                if (old != null) {
                    old = getIdentifierValue(old);
                }

                // A detail is recorded only when at least one side is non-null and the two differ.
                // On insert, old is always null, so every non-null value is listed; on delete,
                // every non-null previous value is listed.
                if ((old != null || now != null) && (old == null || now == null || !old.equals(now))) {
                    details.add(new AuditDetail(propertyNames[index] + ".id",
                                                StringUtils.toStringOrNull(old),
                                                StringUtils.toStringOrNull(now)
                    ));
                }
            } else if (!types[index].isCollectionType()) {

                // Apart from associations and collections, all the other attributes are compared by their string value.

                Object old = previousState == null ? null : StringUtils.toStringOrNull(previousState[index]);
                Object now = newState == null ? null : StringUtils.toStringOrNull(newState[index]);

                // Values are compared as strings, so two objects with the same toString count as
                // unchanged.
                if ((old != null || now != null) && (old == null || now == null || !old.equals(now))) {
                    details.add(new AuditDetail(propertyNames[index],
                                                StringUtils.toStringOrNull(old),
                                                StringUtils.toStringOrNull(now)
                    ));
                }
            }
        }
        return details;
    }

    /**
     * Has the responsibility to extract all the values identified by the collection of
     * <b>propertyNames</b> parameter and then returns it in an ordered collection
     * with the corresponding values encountered in the persistent entity instance given.
     *
     * @param entity
     *            The persistent object that originates the new values for storing
     *            (insert or update) or the old ones that are to be deleted.
     * @param propertyNames
     *            The collection of attribute identifiers for attributes of the
     *            persistent entity one wishes to extract.
     *
     * @return The list of the values for all the requested persistent entity attributes.
     */
    private Object[] extractValuesFromEntity(Object entity,
                                             String[] propertyNames) {

        Object[]  values           = new Object[propertyNames.length];
        boolean   isBeanAttributes = entity instanceof IBeanAttributes;

        for (int index = 0; index < propertyNames.length; index++) {
            // Entities implementing IBeanAttributes are read through getAttribute; any other
            // entity is read by reflection through BeanInspector.
            values[index] = isBeanAttributes ?
                            ((IBeanAttributes) entity).getAttribute(propertyNames[index]) :
                            BeanInspector.getValue(entity, propertyNames[index]);
        }

        return values;
    }

    /**
     * Obtains the audit logger, lazily fetching its implementation from the DIF IoC registry.
     *
     * @return The audit logger instance.
     */
    public IAuditingLogger getAuditLogger() {
        // The check is not synchronized, so concurrent first calls can each fetch the
        // implementation; the last assignment wins.
        if (auditLogger == null) {
            auditLogger = (IAuditingLogger) DIFIoCRegistry.getRegistry().getImplementation(IAuditingLogger.class);
        }
        return auditLogger;
    }

    private Object getIdentifierValue(Object value) {
        if (value == null) {
            return null;
        }
        boolean isBeanAttributes = value instanceof IBeanAttributes;
        // The proxy check applies only to IBeanAttributes instances. Other proxies fall to the
        // reflective branch.
        boolean isProxy          = isBeanAttributes && HibernateProxy.class.isInstance(value);
        if (isProxy) {
            HibernateProxy proxy = HibernateProxy.class.cast(value);
            // An uninitialized proxy gives its identifier from the lazy initializer, so reading
            // the id here never loads the associated entity.
            if (proxy.getHibernateLazyInitializer().isUninitialized()) {
                return proxy.getHibernateLazyInitializer().getIdentifier();
            } else {
                return ((IBeanAttributes) value).getAttribute("id");
            }
        } else if (isBeanAttributes) {
            return ((IBeanAttributes) value).getAttribute("id");
        } else {
            return BeanInspector.getValue(value, "id");
        }
    }

    /**
     * Method providing the possibility to do some Hibernate initialization after its
     * configuration is complete. Does nothing by default.
     *
     * @param sessionFactory
     *         The <b>Hibernate</b> session factory that, at run time, will produce
     *         all the connections from the application to the database.
     */
    public void initialize(SessionFactory sessionFactory) {
    }

    /**
     * Hibernate interceptor method invoked on persistent entity object deletion.
     * <p>
     * Here are performed all the previous verifications <b>DIF</b> conveniently does in
     * {@link #checkForAuditInfoForThread(String, Object)}.
     * <p>
     * Here also the entity deletion is notified to the DIF model.
     *
     * @param entity
     *         The persistent data instance that <b>Hibernate</b> requires to delete from its mapped data table.
     *
     * @param id
     *         The identifier of the record to delete.
     * @param state
     *         The collection of persistent attribute values.
     *
     * @param propertyNames
     *         The collection of persistent attribute names, where each one corresponds
     *         to a location in the preceding collection with the state of the
     *         same persistent field.
     *
     * @param types
     *         The Hibernate type of each of the persistent fields.
     *
     * @see org.hibernate.EmptyInterceptor#onDelete(java.lang.Object, java.io.Serializable, Object[], java.lang.String[], org.hibernate.type.Type[])
     */

    @Override
    public void onDelete(Object entity,
                         Serializable id,
                         Object[] state,
                         String[] propertyNames,
                         Type[] types) {

        // Auditability is decided by the simple class name, so a proxy subclass name would not
        // match a plain entity name.
        if (getAuditLogger().isAuditableEntity(entity.getClass().getSimpleName())) {
            this.checkForAuditInfoForThread("Delete", entity);

            // When database auditing is not enabled or not initialized, the delete goes straight
            // to the parent interceptor with no audit record.
            if (LoggingConfiguration.getAuditDatabaseIfInitialized()) {
                try {
                    getAuditLogger().logDelete(entity.getClass().getSimpleName(),
                                               StringUtils.toStringOrNull(id),
                                               this.convertToAuditDetails(propertyNames, state, null, types),
                                               AuditContext.getUserForCurrentThread(),
                                               AuditContext.getAppName(),
                                               AuditContext.getProcessNameForCurrentThread()
                    );
                    super.onDelete(entity, id, state, propertyNames, types);
                } catch (Exception e) {
                    new BusinessException("Error logging a delete action to an Hibernate entity", e)
                            .addToExceptionContext("Entity", entity)
                            .addToExceptionContext("EntityID", id)
                            .log(LogLevel.ERROR);
                }
            } else {
                super.onDelete(entity, id, state, propertyNames, types);
            }
        } else {
            super.onDelete(entity, id, state, propertyNames, types);
        }

        // This runs for every entity whatever the audit outcome. The cast throws
        // ClassCastException for entities that do not implement IBeanAttributes.
        DIFModel.onDelete((IBeanAttributes) entity);

    }

    /**
     * Make the necessary actions to update a persistent bean attributes collection
     * in the database, logging the changes to the audit logger for auditable entities.
     *
     * @param entity
     *         The <em>Java</em> object wrapping all of the persistent attributes that
     *         need to be updated in a database record.
     * @param id
     *         The identifier of the record being updated.
     * @param currentState
     *         The current attribute values to be persisted. They may be replaced by the
     *         entity values when the DIF model requests so.
     * @param previousState
     *         The attribute values previously loaded from the database.
     * @param propertyNames
     *         The collection of all attribute names contained in persistent
     *         <em>Java</em> object given. For every one of those names the same
     *         name appears in the same relative position in the other collections.
     * @param types
     *         The Hibernate type corresponding to each of the object
     *         attributes, namely to every of the attribute names appearing in the
     *         previous <b>propertyNames</b> parameter.
     *
     * @return <b>{@code true}</b> if the DIF model changed the entity and currentState was refilled,
     *         otherwise the result of the parent interceptor, or <b>{@code false}</b> if logging the
     *         update to the audit logger failed.
     *
     * @see org.hibernate.EmptyInterceptor#onFlushDirty(java.lang.Object, java.io.Serializable, Object[], Object[], java.lang.String[], org.hibernate.type.Type[])
     */
    @Override
    public boolean onFlushDirty(Object entity,
                                Serializable id,
                                Object[] currentState,
                                Object[] previousState,
                                String[] propertyNames,
                                Type[] types) {
        // Stays false when audit logging throws and the model changes nothing. Hibernate then
        // treats the state as unmodified by the interceptor.
        boolean rc = false;

        if (getAuditLogger().isAuditableEntity(entity.getClass().getSimpleName())) {
            this.checkForAuditInfoForThread("Update", entity);

            if (LoggingConfiguration.getAuditDatabaseIfInitialized()) {
                try {
                    getAuditLogger().logUpdate(entity.getClass().getSimpleName(),
                                               StringUtils.toStringOrNull(id),
                                               this.convertToAuditDetails(propertyNames, previousState, currentState, types),
                                               AuditContext.getUserForCurrentThread(),
                                               AuditContext.getAppName(),
                                               AuditContext.getProcessNameForCurrentThread()
                    );
                    rc = super.onFlushDirty(entity, id, currentState, previousState, propertyNames, types);
                } catch (Exception e) {
                    new BusinessException("Error logging an update action to an Hibernate entity", e)
                            .addToExceptionContext("Entity", entity)
                            .addToExceptionContext("EntityID", id)
                            .log(LogLevel.ERROR);
                    rc = false;
                }
            } else {
                rc = super.onFlushDirty(entity, id, currentState, previousState, propertyNames, types);
            }
        } else {
            rc = super.onFlushDirty(entity, id, currentState, previousState, propertyNames, types);
        }

        // When the model reports that it changed the entity during update, currentState is
        // refilled from the entity and true is returned so that Hibernate persists those values.
        if (DIFModel.onUpdate((IBeanAttributes) entity)) {
            this.updateValueToPersist((IBeanAttributes) entity, propertyNames, types, currentState);
            rc = true;
        }

        return rc;
    }

    /**
     * Invoked for every statement Hibernate generates <b>before</b> it is issued, letting
     * <b>DIF</b> parse the SQL and, when model debugging is enabled, log it.
     *
     * @param sql
     *         The SQL statement generated by Hibernate.
     *
     * @return The SQL statement to execute.
     *
     * @see org.hibernate.EmptyInterceptor#onPrepareStatement(java.lang.String)
     */
    @Override
    public String onPrepareStatement(String sql) {
        // The statement is rewritten by the model before it is logged and returned, so the logged
        // text is the one that runs.
        sql = DIFModel.parseSQLStatement(sql);

        if (LoggingConfiguration.getDebugModelIfInitialized()) {
            DIFLogger.getLogger().info("Executing Hibernate Query " + SystemUtils.getWhoIsRunningSQL() +
                                       ":\n       " + new BasicFormatterImpl().format(sql).replaceAll("\n", "\n       "));
        }

        return super.onPrepareStatement(sql);
    }

    /**
     * Make the necessary actions to insert a persistent bean attributes
     * collection in the database, logging the insertion to the audit logger
     * for auditable entities.
     *
     * @param entity
     *         The <em>Java</em> object wrapping all of the persistent attributes that
     *         one needs to store in a new data record.
     * @param id
     *         The identifier of the record being inserted.
     * @param state
     *         The attribute values to be persisted. They may be replaced by the
     *         entity values when the DIF model requests so.
     * @param propertyNames
     *         The collection of all attribute names contained in persistent
     *         <em>Java</em> object given. For every one of those names the same
     *         name appears in the same relative position in the other collections.
     * @param types
     *         The Hibernate type corresponding to each of the object
     *         attributes, namely to every of the attribute names appearing in the
     *         previous <b>propertyNames</b> parameter.
     *
     * @return Always <b>{@code true}</b>.
     *
     * @see org.hibernate.EmptyInterceptor#onSave(java.lang.Object, java.io.Serializable, Object[], java.lang.String[], org.hibernate.type.Type[])
     */
    @Override
    public boolean onSave(Object entity,
                          Serializable id,
                          Object[] state,
                          String[] propertyNames,
                          Type[] types) {

        if (getAuditLogger().isAuditableEntity(entity.getClass().getSimpleName())) {
            this.checkForAuditInfoForThread("Insert", entity);

            if (LoggingConfiguration.getAuditDatabaseIfInitialized()) {
                try {
                    getAuditLogger().logInsert(entity.getClass().getSimpleName(),
                                               StringUtils.toStringOrNull(id),
                                               this.convertToAuditDetails(propertyNames, null, state, types),
                                               AuditContext.getUserForCurrentThread(),
                                               AuditContext.getAppName(),
                                               AuditContext.getProcessNameForCurrentThread()
                    );
                    super.onSave(entity, id, state, propertyNames, types);
                } catch (Exception e) {
                    new BusinessException("Error logging an insert action to an Hibernate entity", e)
                            .addToExceptionContext("Entity", entity)
                            .addToExceptionContext("EntityID", id)
                            .log(LogLevel.ERROR);
                }
            } else {
                super.onSave(entity, id, state, propertyNames, types);
            }
        } else {
            super.onSave(entity, id, state, propertyNames, types);
        }

        // Same refill as in onFlushDirty. It runs after the audit record was built, so audit
        // details show the values before the model changed them.
        if (DIFModel.onInsert((IBeanAttributes) entity)) {
            this.updateValueToPersist((IBeanAttributes) entity, propertyNames, types, state);
        }

        // Always true, because state may have been changed by updateValueToPersist. Returning true
        // makes Hibernate take up the modified state.
        return true;
    }

    /**
     * Queries the database for a list of table names and initializes the audit logger
     * so that the entities mapped to those tables are skipped by DIF auditing.
     * The entities skipped and the ones that will be audited are logged at debug level.
     *
     * @param   sessionFactory           Already configured session factory one can request for suitable Hibernate session for initial queries.
     * @param   sqlToIdentifyTableNames  String with the SQL query that selects the names of the
     *          database tables whose entities must not be audited by DIF.
     */
    @SuppressWarnings("resource")
    protected void parseDatabaseTablesToOmitAuditing(SessionFactory sessionFactory,
                                                     String sqlToIdentifyTableNames) {

        // Step 1: Request the database for the tables that DIF must skip for auditing purposes.

        Session           session     = sessionFactory.getCurrentSession();

        // Have to get a transaction for this query:

        session.beginTransaction();
        // The query must return a single column of table names. query.list() is consumed as a
        // List<String>.
        SQLQuery query = session.createSQLQuery(sqlToIdentifyTableNames);

        List<String> dbTableNames;
        try {
            dbTableNames = query.list();
        } catch (RuntimeException e) {
            session.getTransaction().rollback();
            throw e;
        }
        // The transaction is opened only to run this query, and it is committed right after
        // reading the result, or rolled back when the query fails.
        session.getTransaction().commit();

        // Step 2: Compare the tables returned by the database to the data entities DIF knows.

        Map<String, String> tableNameToEntityNameMap                 = new HashMap<String, String>();
        List<String>        resultsToSkipDIFAuditing                 = new ArrayList<String>();
        List<String>        resultsThatWillHaveDIFAuditing           = new ArrayList<String>();

        for (Object hibernateMetadata : sessionFactory.getAllClassMetadata().values()) {
            if (hibernateMetadata instanceof AbstractEntityPersister) {
                AbstractEntityPersister persister = (AbstractEntityPersister) hibernateMetadata;

                // Keyed by mapped table name. Two entities mapped to the same table keep only the
                // last one, and only the part after the last dot of the entity name is stored.
                tableNameToEntityNameMap.put(persister.getTableName(),
                                             StringUtils.substringAfterLast(persister.getEntityName(), ".")
                );
            }
        }

        // Entities mapped to the returned tables are skipped by auditing.

        for (String tableName : dbTableNames) {
            // Returned names must match the mapped table names exactly, including case. Tables
            // with no mapped entity are ignored.
            String entityName = tableNameToEntityNameMap.get(tableName);
            if (StringUtils.isNotBlank(entityName)) {
                resultsToSkipDIFAuditing.add(entityName);
            }
        }

        // All the other known entities will be audited.

        for (Map.Entry<String, String> entry : tableNameToEntityNameMap.entrySet()) {
            if (!resultsToSkipDIFAuditing.contains(entry.getValue())) {
                resultsThatWillHaveDIFAuditing.add(entry.getValue());
            }
        }

        // Step 3: Report the results.

        if (!resultsToSkipDIFAuditing.isEmpty()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("[ALRATROHibernateInterceptor] Entities skiped by DIFAuditing interceptor:\n");
            buffer.append(this.buildTableList(resultsToSkipDIFAuditing, 10));
            DIFLogger.getLogger().debug(buffer.toString());
        }

        if (!resultsThatWillHaveDIFAuditing.isEmpty()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("[ALRATROHibernateInterceptor] Entities managed by DIFAuditing interceptor:\n");
            buffer.append(this.buildTableList(resultsThatWillHaveDIFAuditing, 10));
            DIFLogger.getLogger().debug(buffer.toString());
        }

        // Step 4: Initialize the audit logger with the entities to skip.

        // The skip list is built from simple entity names, matching the simple class names passed
        // to isAuditableEntity.
        this.getAuditLogger().initialize(resultsToSkipDIFAuditing);
    }

    private void updateValueToPersist(IBeanAttributes entity,
                                      String[] propertyNames,
                                      Type[] types,
                                      Object[] state) {
        if (entity != null) {
            for (int i = 0; i < propertyNames.length; i++) {
                if (!types[i].isCollectionType()) {
                    // Collection properties keep the state Hibernate gave; every other slot is
                    // overwritten from the entity in place, and the arrays must line up by index.
                    state[i] = entity.getAttribute(propertyNames[i]);
                }
            }
        }
    }
}
