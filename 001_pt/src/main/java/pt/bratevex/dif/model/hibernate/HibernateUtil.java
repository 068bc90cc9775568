/*
 * Supplies the data layer's Hibernate plumbing. It builds and caches one SessionFactory per
 * datasource and instance from a '<datasource>.cfg.xml' file merged with DIF configuration
 * properties, and it offers session helpers for transactions, metadata lookups, proxies, attribute
 * defaults and single-record tables. For beans whose cached HibernateEntityInfo asks for it,
 * insertAlternative and updateAlternative skip Hibernate's own DML: the inner
 * HibernateFieldsForStatement collects key and non-key column values, renders the INSERT or UPDATE
 * text and binds the values in the same order. getMessage turns database exceptions into localized
 * ErrorDescription text, with HTML markup when the call stack comes from the web layers. Static
 * maps hold the factories, configurations, entity infos and lazily resolved IoC services, and
 * every caller shares them.
 */
package pt.bratevex.dif.model.hibernate;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.RandomStringUtils;
import org.hibernate.Criteria;
import org.hibernate.EntityMode;
import org.hibernate.HibernateException;
import org.hibernate.LazyInitializationException;
import org.hibernate.MappingException;
import org.hibernate.Query;
import org.hibernate.QueryException;
import org.hibernate.ReplicationMode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.TransactionException;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.dialect.function.SQLFunction;
import org.hibernate.engine.EntityEntry;
import org.hibernate.engine.PersistenceContext;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.exception.SQLGrammarException;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.impl.CriteriaImpl;
import org.hibernate.impl.SessionImpl;
import org.hibernate.jdbc.util.BasicFormatterImpl;
import org.hibernate.loader.OuterJoinLoader;
import org.hibernate.loader.criteria.CriteriaLoader;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.persister.entity.OuterJoinLoadable;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.stat.Statistics;
import org.hibernate.transform.Transformers;
import org.hibernate.type.descriptor.sql.BasicBinder;

import pt.bratevex.dif.dem.managers.IMessageManager;
import pt.bratevex.dif.dem.objects.messages.MessageList;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetAttributeDefinition;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.GroupFunction;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.model.sql.SQLDialect;
import pt.bratevex.dif.model.utils.ErrorDescription;
import pt.bratevex.dif.model.utils.HibernateCoreUtil;
import pt.bratevex.dif.model.utils.IBeanAttributesDataSet;
import pt.bratevex.dif.startup.DIFStartupConfiguration;
import pt.bratevex.dif.utils.Difference;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.dif.utils.logging.LoggingConfiguration;
import pt.bratevex.dif.utils.templates.TemplateUtils;
import pt.bratevex.log.LogLevel;
import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.Chronometer;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.IBeanAttributesDBFunctions;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.common.SystemUtils;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.config.IConfigurations;

/**
 * Holds static helpers only. An instance is created only in insertAlternative and
 * updateAlternative, to construct the non-static inner class, as in 'new HibernateUtil().new
 * HibernateFieldsForStatement(true)'.
 */
public class HibernateUtil extends HibernateCoreUtil {

    /**
     * Collects the column names and values of one hand-built INSERT or UPDATE and renders its SQL.
     * Column names are stored upper-cased, with key columns kept apart from the rest, and each
     * kept column adds one '?' to its placeholder list, so the placeholder count equals the bound
     * value count. Insert mode lists and binds key columns first. Update mode binds the SET values
     * first and the key values last, matching the WHERE clause.
     */
    private class HibernateFieldsForStatement {

        /**
         * Non-key columns in the order they are first added; this order fixes both the column list
         * in the SQL and the binding positions.
         */
        private LinkedHashMap<String, Object> fieldsMap   = new LinkedHashMap<String, Object>();
        private LinkedHashMap<String, Object> fieldsPKMap = new LinkedHashMap<String, Object>();
        /**
         * True for INSERT: null values are skipped, so such columns are left out of the statement,
         * and key columns come first. False for UPDATE: nulls are kept, so a cleared attribute is
         * written as NULL.
         */
        private boolean                       insertMode;
        /**
         * One '?' per key column. Only its size matters, because getInsertSQL joins both
         * placeholder lists into the VALUES list.
         */
        private List<String>                  valuePKPlaceHolders = new ArrayList<String>();

        private List<String>                  valuePlaceHolders   = new ArrayList<String>();

        public HibernateFieldsForStatement(boolean insertMode) {

            super();
            this.insertMode = insertMode;
        }

        /**
         * Adds a non-key column once. A name already held in either map, as given or upper-cased,
         * is ignored, so the first value for a column wins. Example: addField("name", "A")
         * followed by addField("NAME", "B") keeps NAME = A. In insert mode a null value adds
         * nothing.
         */
        public void addField(String fieldName, Object fieldValue) {

            if (!this.fieldsPKMap.containsKey(fieldName) && !this.fieldsMap.containsKey(fieldName)) {
                fieldName = fieldName.toUpperCase();

                boolean addField = !this.fieldsMap.containsKey(fieldName) && !this.fieldsPKMap.containsKey(fieldName);

                if (insertMode) {
                    addField = addField && fieldValue != null;
                }

                if (addField) {
                    if (!this.fieldsMap.containsKey(fieldName)) {
                        this.valuePlaceHolders.add("?");
                    }

                    this.fieldsMap.put(fieldName, fieldValue);
                }
            }
        }

        /**
         * Adds a key column with a non-null value. Whatever happens, any non-key entry of the same
         * name is then removed with its placeholder, so a column is never bound twice. When the name
         * is already present as given, the remove uses the name as given rather than the
         * upper-cased one.
         */
        private void addPKField(String fieldName, Object fieldValue) {

            if (!this.fieldsPKMap.containsKey(fieldName)) {
                fieldName = fieldName.toUpperCase();

                if (fieldValue != null && !this.fieldsPKMap.containsKey(fieldName)) {
                    if (!this.fieldsPKMap.containsKey(fieldName)) {
                        this.valuePKPlaceHolders.add("?");
                    }

                    this.fieldsPKMap.put(fieldName, fieldValue);
                }
            }

            if (this.fieldsMap.containsKey(fieldName)) {
                this.fieldsMap.remove(fieldName);
                this.valuePlaceHolders.remove("?");
            }
        }

        /**
         * Asks the entity's Hibernate identifier generator for a new key value and stores it as a
         * key column. As with any key, a null result adds nothing but still removes a non-key
         * entry of that name.
         */
        public void addPKGenerator(String fieldName, IdentifierGenerator generator,
                Session session, IBeanAttributes instance) {

            this.addPKField(
                fieldName,
                generator.generate((SessionImplementor) session, instance));
        }

        /**
         * Walks every attribute definition of the bean and sorts each into key or non-key columns.
         * In insert mode every attribute is processed. In update mode only the properties
         * Hibernate reports as dirty are processed, or every attribute of a bean that is not in its
         * session. Returns a fresh instance of the composite-key class when the bean has a
         * composite "id", otherwise null. insertAlternative needs that instance to map key
         * attribute names to column names.
         */
        @SuppressWarnings({"rawtypes", "unchecked"})
        public <T extends IBeanAttributes> IBeanAttributesDataSet analizeFields(T instance)
                throws DataSetException {

            // The bean must implement IBeanAttributesDataSet; otherwise this cast throws a
            // ClassCastException.
            IBeanAttributesDataSet instanceBeanDataset = (IBeanAttributesDataSet) instance;
            IBeanAttributesDataSet pkInstance = null;

            // getChangedPropertyNames returns null when the bean is not in its session's
            // persistence context or nothing changed. A bean out of its session has no snapshot to
            // compare with, so all its attributes are written, as Hibernate's own update of a
            // detached bean does.
            List<String> fieldsToProcess = insertMode ? null : getChangedPropertyNames(instanceBeanDataset);
            // getEntry is null for a bean outside its session's persistence context. Together with
            // insert mode this sets processAllFields, while fieldsToProcess limits an update of a
            // managed bean to its dirty properties.
            boolean processAllFields = insertMode
                    || ((SessionImplementor) instanceBeanDataset.getSession()).getPersistenceContext().getEntry(instance) == null;

            for (AttributeDefinition attributeDefinition : instance.getDefinitions().getDefinitions().values()) {
                // Key attributes are handled below whatever processField says, so an update always
                // has its key values for the WHERE clause, even when no key changed.
                boolean processField = processAllFields || (fieldsToProcess != null && fieldsToProcess.contains(attributeDefinition.getName()));

                // A composite key lives in an embedded 'id' bean. A fresh instance of its type
                // supplies the list of key attributes, and each value is read through the dotted
                // path 'id.<attribute>', for example 'id.year' and 'id.number' for a two-part key.
                if (attributeDefinition.getName().equals("id")
                        && instanceBeanDataset.isCompositePK()) {
                    try {
                        pkInstance = (IBeanAttributesDataSet) instanceBeanDataset.getDefinitions()
                                .getDefinition("id").getType().newInstance();

                        for (AttributeDefinition pkField : pkInstance.getDefinitions()
                                .getDefinitions().values()) {
                            addPKField(
                                pkField.getDatabaseId(),
                                instance.getAttribute("id." + pkField.getName()));
                        }
                    }
                    catch (InstantiationException | IllegalAccessException e) {
                        throw new DataSetException(e);
                    }
                }
                else if (instanceBeanDataset.getPKFields().contains(attributeDefinition.getName())) {
                    // A simple key attribute, listed by getPKFields, becomes a key column under
                    // its database id.
                    addPKField(attributeDefinition.getDatabaseId(),
                        instance.getAttribute(attributeDefinition.getName()));
                }
                else if (processField) {
                    // A relation to another bean is written as its foreign key column or columns,
                    // not as the bean itself. In insert mode a null relation adds no column.
                    if (IBeanAttributes.class.isAssignableFrom(attributeDefinition.getType())) {
                        if (instance.getAttribute(attributeDefinition.getName()) == null
                                && insertMode) {
                            continue;
                        }

                        IBeanAttributesDataSet relationInstance = null;

                        try {
                            relationInstance = (IBeanAttributesDataSet) attributeDefinition.getType()
                                    .newInstance();

                            // When the relation's target has a composite key, the attribute
                            // definition's relation column map (key attribute name to database
                            // column) names one foreign key column per key part. Each value is
                            // read through '<relation>.id.<part>'.
                            if (relationInstance.isCompositePK()) {
                                IBeanAttributesDataSet relationPKInstance = (IBeanAttributesDataSet) relationInstance.getDefinitions()
                                        .getDefinition("id").getType().newInstance();

                                Map<String, String> fkTableColumnRealNames = ((DataSetAttributeDefinition) attributeDefinition).getRelationDatabaseFieldNames();

                                for (AttributeDefinition pkField : relationPKInstance.getDefinitions()
                                        .getDefinitions().values()) {
                                    addField(
                                        fkTableColumnRealNames.get(pkField.getName()),
                                        instance.getAttribute(attributeDefinition.getName()
                                                + ".id." + pkField.getName()));
                                }
                            }
                            else {
                                // For a single-key target, the relation attribute's own database
                                // id is the column, and the value is read through
                                // '<relation>.<target key field>', for example 'customer.id' when
                                // the target key attribute is 'id'.
                                addField(
                                    attributeDefinition.getDatabaseId(),
                                    instance.getAttribute(attributeDefinition.getName()
                                            + "."
                                            + relationInstance.getPKFields()
                                                    .get(0)));
                            }
                        }
                        catch (InstantiationException | IllegalAccessException e) {
                            throw new DataSetException(e);
                        }
                    }
                    else {
                        addField(
                            attributeDefinition.getDatabaseId(),
                            instance.getAttribute(attributeDefinition.getName()));
                    }
                }
            }

            return pkInstance;
        }

        /**
         * Binds the values from position pos onward and returns the next free position. Characters
         * are bound as strings. A java.sql.Date is bound as a date; any other java.util.Date is
         * bound as a timestamp, so its time of day is kept.
         */
        private int applyFieldValues(PreparedStatement stat, int pos, Collection<Object> values) throws SQLException {

            // Binds from pos onward and returns the next free position. Example: with two key
            // values and three others in insert mode, the keys take positions 1 and 2, the rest
            // take 3 to 5, and 6 is returned.
            for (Object value : values) {
                if (value instanceof Character) {
                    stat.setString(pos++, StringUtils.toStringOrNull(value));
                }
                else if (value instanceof java.sql.Date) {
                    stat.setDate(pos++, (java.sql.Date) value);
                }
                else if (value instanceof java.sql.Timestamp) {
                    stat.setTimestamp(pos++, (java.sql.Timestamp) value);
                }
                else if (value instanceof java.util.Date) {
                    // This check comes after the java.sql.Date and Timestamp checks because both
                    // are java.util.Date subclasses. Any other java.util.Date is converted to a
                    // Timestamp from its epoch milliseconds.
                    java.util.Date utilDate = (java.util.Date) value;
                    java.sql.Timestamp sqlTimestamp = new java.sql.Timestamp(utilDate.getTime());

                    stat.setTimestamp(pos++, sqlTimestamp);
                }
                else {
                    // Everything else, including null, is left to the driver's setObject mapping.
                    stat.setObject(pos++, value);
                }
            }

            return pos;
        }

        /**
         * The binding order must match the column order in the SQL text. getInsertSQL lists key
         * columns before the others, and getUpdateSQL puts the SET columns before the WHERE keys.
         * The next position returned by the inner call is not needed here.
         */
        public void applyFieldValues(PreparedStatement stat) throws SQLException {

            int pos = 1;

            if (this.insertMode) {
                pos = applyFieldValues(stat, pos, this.fieldsPKMap.values());
                pos = applyFieldValues(stat, pos, this.fieldsMap.values());
            }
            else {
                pos = applyFieldValues(stat, pos, this.fieldsMap.values());
                pos = applyFieldValues(stat, pos, this.fieldsPKMap.values());
            }
        }

        /**
         * Renders 'A = ?, B = ?' for the given names, or an empty string when there are none.
         * getUpdateSQL uses it for the SET list and, with ', ' turned into ' and ', for the WHERE
         * list.
         */
        private String getCommaSeparatedFieldAssignments(Collection<String> fieldNames) {

            StringBuilder b = new StringBuilder();
            boolean first = true;

            for (String fieldName : fieldNames) {
                if (first) {
                    first = false;
                }
                else {
                    b.append(", ");
                }

                b.append(fieldName);
                b.append(" = ?");
            }

            return b.toString();
        }

        public String getInsertSQL(HibernateEntityInfo entityInfo) {

            // The table name comes from the entity persister's mapping.
            String operationSQL = "insert into "
                    + ((AbstractEntityPersister) entityInfo.getMetaData()).getTableName();

            // Dots and underscores in the table name are escaped with a backslash only for the
            // getTableDMLAlias call. Every backslash is then stripped, so 'insert into
            // APP.T_ORDER' is passed as 'insert into APP\.T\_ORDER' and the result carries no
            // backslash at all.
            operationSQL = DIFModel.getTableDMLAlias(operationSQL.replaceAll("\\.", "\\\\.").replaceAll(
                "\\_",
                "\\\\_"));
            operationSQL = operationSQL.replaceAll("\\\\", "");

            String sql = operationSQL;
            // Key columns come first, then the rest, matching insert-mode binding. Example: key ID
            // plus columns NAME and CODE give the column list ID, NAME, CODE and three
            // placeholders. The placeholder lists hold only '?', so their order does not matter.
            List<String> allFields = new ArrayList<String>();
            allFields.addAll(fieldsPKMap.keySet());
            allFields.addAll(fieldsMap.keySet());
            List<String> allPlaceHolders = new ArrayList<String>();
            allPlaceHolders.addAll(valuePlaceHolders);
            allPlaceHolders.addAll(valuePKPlaceHolders);
            sql += " (" + CollectionUtils.listToCommaSeparatedString(allFields) + ")";
            sql += " values (" + CollectionUtils.listToCommaSeparatedString(allPlaceHolders) + ")";

            return sql;
        }

        public String getUpdateSQL(HibernateEntityInfo entityInfo) {

            String operationSQL = "update "
                    + ((AbstractEntityPersister) entityInfo.getMetaData()).getTableName();

            operationSQL = DIFModel.getTableDMLAlias(operationSQL.replaceAll("\\.", "\\\\.").replaceAll(
                "\\_",
                "\\\\_"));
            operationSQL = operationSQL.replaceAll("\\\\", "");

            // Example: columns NAME and CODE with key ID give 'update T set NAME = ?, CODE = ?
            // where ID = ?', and a two-part key gives 'where A = ? and B = ?'. updateAlternative
            // returns before reaching this when fieldsMap is empty, which keeps the SET list
            // non-empty.
            String sql = operationSQL
                    + " set "
                    + this.getCommaSeparatedFieldAssignments(fieldsMap.keySet());
            sql += " where " + this.getCommaSeparatedFieldAssignments(fieldsPKMap.keySet()).replace(", ", " and ");

            return sql;
        }
    }

    /**
     * Configuration key that names a container datasource. When this key or
     * hibernate.connection.datasource is set, c3p0 settings are dropped and the name is given the
     * 'java:/' prefix.
     */
    public static final String  DATASOURCE_ALIAS                   = "datasource";

    /**
     * Property name under which createSessionFactory stores each factory's datasource id,
     * 'datasource' or 'datasource:INSTANCE', in its Configuration.
     */
    public static final String  DATA_SOURCE_ID                     = "dif2DataSourceIDForDatabaseFactory";

    /**
     * Repository id passed to IConfigurations.readConfiguration. Together with
     * REPOSITORY_SECTION_ID it forms the path 'Model/<datasource>' or
     * 'Model/<datasource>/<instance>'.
     */
    public static final String  REPOSITORY_CONFIG_ID               = "dif2";

    public static final String  REPOSITORY_SECTION_ID              = "Model";

    /**
     * Short key translated to hibernate.connection.url through propertyAliases.
     */
    public static final String  URL_ALIAS                          = "url";

    /**
     * Fallback password. It is set only for pooled, non-datasource configurations that have no
     * password configured.
     */
    private static final String DEFAULT_PASSWORD                   = "DEFAULT_DB_PASSWORD";

    /**
     * Resolved from the IoC registry on first use, by getConfigurations and getConstraintMessages.
     */
    private static IConfigurations                             configurations;
    private static IConstraintMessage                          constraintMessages;
    /**
     * Caches one HibernateEntityInfo per bean class, so the mapping analysis runs once per class.
     * These are synchronized maps, filled from the insert and update paths of concurrent requests.
     */
    private static Map<Class<IBeanAttributes>, HibernateEntityInfo> entityInfosForInsert = Collections.synchronizedMap(new LinkedHashMap<Class<IBeanAttributes>, HibernateEntityInfo>());
    private static Map<Class<IBeanAttributes>, HibernateEntityInfo> entityInfosForUpdate = Collections.synchronizedMap(new LinkedHashMap<Class<IBeanAttributes>, HibernateEntityInfo>());
    /**
     * Configuration per 'datasource/instance' key, built by getDatabaseConfiguration. The
     * properties used the first time for a key are the ones kept for every later call.
     */
    private static Map<String, Configuration>                  factoryConfigurations               = new HashMap<String, Configuration>();
    /**
     * Entity messages for all languages, loaded once by getMessageCache.
     */
    private static MessageList                                 messageCache                   = null;

    /**
     * Maps short configuration keys to the Hibernate property each stands for. Keys not listed are
     * copied unchanged.
     */
    private static Map<String, String>          propertyAliases                = new HashMap<String, String>();
    /**
     * One SessionFactory per datasource id. Reads take only the map's own lock, while creation
     * goes through the synchronized createSessionFactory.
     */
    private static Map<String, SessionFactory>  sessionFactories               = Collections.synchronizedMap(new HashMap<String, SessionFactory>());

    /*
     * Add property aliases
     */
    static {
        // Example: a configured 'username' is stored as hibernate.connection.username, and 'debug'
        // as show_sql. customizeFactoryConfiguration also sets the hibernate.show_sql family for
        // 'debug'.
        propertyAliases.put("username", "hibernate.connection.username");
        propertyAliases.put("password", "hibernate.connection.password");
        propertyAliases.put(URL_ALIAS, "hibernate.connection.url");
        propertyAliases.put("default.schema", "hibernate.default_schema");
        propertyAliases.put("dialect", "hibernate.dialect");
        propertyAliases.put("driver", "hibernate.connection.driver_class");
        propertyAliases.put("pool.size", "connection.pool_size");
        propertyAliases.put("debug", "show_sql");

        /*
         * Hack logging information
         */

        DIFLogger.getLogger().trace("Hacking hibernate trace logging information...");
        try {
            // Replaces the static logger of Hibernate's BasicBinder, which logs bound parameter
            // values, with HibernateTraceLogger. The field is final, so its FINAL modifier bit is
            // cleared through Field's own 'modifiers' field before the static set with a null
            // target.
            Field log = BasicBinder.class.getDeclaredField("log");
            log.setAccessible(true);
            Field modifiersField = Field.class.getDeclaredField("modifiers");
            modifiersField.setAccessible(true);
            modifiersField.setInt(log, log.getModifiers() & ~Modifier.FINAL);

            log.set(
                null,
                HibernateTraceLogger.getInstance());

            DIFLogger.getLogger().info(
                "DIFModel Logger instance imposed into Hibernate parameters trace logging.");
        }
        catch (Exception e) {
            // If any reflection step throws, the error is printed and logged, and class
            // initialization continues with Hibernate's own logger.
            e.printStackTrace();
            DIFLogger.getLogger().error(
                "Could not replace Hibernate parameters trace logging with DIFModel logging!");
        }
    }

    /**
     * session.load may return an uninitialized proxy without querying the database. A missing row
     * only shows up when the proxy is first used.
     */
    public static <T extends IBeanAttributes> T getProxy(Session session, Class<T> beanClass,
            Serializable beanID) {

        return (T) session.load(beanClass, beanID);
    }

    public static void dumpSessionCache(Session session,
            Class<? extends IBeanAttributes> clazz, String command) {

        // Prints to standard output the size of the session's first-level entity cache, then 'id -
        // hashCode' for each cached entity whose class is clazz or a subclass of it. Entities of
        // other classes count in the size but are not listed.
        PersistenceContext persistenceContext = ((SessionImplementor) session).getPersistenceContext();
        Collection<Object> entitiesInCache = persistenceContext.getEntitiesByKey().values();

        System.out.println("Cache size: " + entitiesInCache.size());
        System.out.println("Command used: " + command);

        for (Object entity : entitiesInCache) {
            if (clazz.isAssignableFrom(entity.getClass())) {
                IBeanAttributes bean = (IBeanAttributes) entity;

                System.out.println(bean.getAttributeAsString("id") + " - " + entity.hashCode());
            }
        }
    }

    /**
     * Return the SQL query for a given {@link Criteria}
     */
    public static String getSQLFromCriteria(Criteria criteria) {

        // The casts require the Criteria and its session to be Hibernate's CriteriaImpl and
        // SessionImpl. Only the first implementor of the entity name is used, and the loader is
        // built just to read its SQL text; nothing is executed.
        CriteriaImpl c = (CriteriaImpl) criteria;
        SessionImpl s = (SessionImpl) c.getSession();
        SessionFactoryImplementor factory = (SessionFactoryImplementor) s.getSessionFactory();
        String[] implementors = factory.getImplementors(c.getEntityOrClassName());
        CriteriaLoader loader = new CriteriaLoader(
            (OuterJoinLoadable) factory.getEntityPersister(implementors[0]),
            factory, c, implementors[0], s.getLoadQueryInfluencers());

        try {
            // OuterJoinLoader keeps the generated SQL in a private field named 'sql', so it is
            // read by reflection. On failure the stack trace is printed and null is returned.
            Field f = OuterJoinLoader.class.getDeclaredField("sql");

            if (!f.isAccessible()) {
                f.setAccessible(true);
            }

            return (String) f.get(loader);
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Close the connection and the callable statement without throwing any
     * exceptions.
     * 
     * @param connection
     *            The connection to be closed.
     * @param statement
     *            The statement to be closed
     */
    public static void closeThemAll(Connection connection, CallableStatement statement) {

        // The statement is closed before its connection. Any SQLException from either close is
        // discarded, so the other close still runs.
        if (statement != null) {
            try {
                statement.close();
            }
            catch (SQLException e) {
            }
        }

        if (connection != null) {
            try {
                connection.close();
            }
            catch (SQLException e) {
            }
        }
    }

    /**
     * Execute any valid DDL statement
     * 
     * @param session
     *            the session whose connection is used
     * @param sql
     *            the statement to execute
     * @throws SQLException
     *             if the statement fails
     */
    public static void executeSQL(Session session, String sql) throws SQLException {

        // Runs the text through a CallableStatement on the session's JDBC connection. The finally
        // block closes both the statement and that connection even when execute fails, and the
        // SQLException still propagates.
        Connection connection = session.connection();
        CallableStatement statement = connection.prepareCall(sql);

        try {
            statement.execute();
        }
        finally {
            closeThemAll(connection, statement);
        }
    }

    public static String getSysdateFunction(SessionFactory sessionFactory) {

        // Uses the dialect's registered 'sysdate' function if there is one, otherwise
        // 'current_date'. It is rendered with no arguments into the SQL fragment for the current
        // date.
        Map<String, SQLFunction> functions = ((SessionFactoryImplementor) sessionFactory).getDialect().getFunctions();
        String functionName = "sysdate";

        if (!functions.containsKey("sysdate")) {
            functionName = "current_date";
        }

        return functions.get(functionName).render(
            null,
            new ArrayList<String>(),
            (SessionFactoryImplementor) sessionFactory);
    }

    public static void applyDefaultValueToBeanRelation(IBeanAttributesDataSet bean, AttributeDefinition attributeDefinition, Session session) {
        // Only attributes with a LOV data class are treated as relations here. The default string
        // is parsed into the key attribute of a throwaway relation bean to get a typed id, and
        // session.load then gives the bean a reference to that row.
        if (attributeDefinition.getLovDataClass() != null) {
            try {
                Class<IBeanAttributesDataSet> relationClass = attributeDefinition.getLovDataClass();
                IBeanAttributesDataSet relationBean = relationClass.newInstance();

                // Relations whose target has a composite key are left untouched.
                if (!relationBean.isCompositePK()) {
                    String idField = (String) relationBean.getPKFields().get(0);
                    
                    relationBean.setAttributeFromString(idField, attributeDefinition.getDefaultValue());

                    Serializable relationID = (Serializable) relationBean.getAttribute(idField);
                    // A transaction is opened only when none is active, and in that case it is
                    // committed here; a caller's transaction is left as it is.
                    boolean weOpenedTransaction = false;

                    if (!session.getTransaction().isActive()) {
                        session.beginTransaction();
                        weOpenedTransaction = true;
                    }

                    relationBean = (IBeanAttributesDataSet) session.load(relationClass, relationID);
                    bean.setAttribute(attributeDefinition.getName(), relationBean);

                    if (weOpenedTransaction) {
                        session.getTransaction().commit();
                    }
                }
            }
            catch (InstantiationException e) {
                // Reflection failures are printed, and the attribute keeps its null value.
                e.printStackTrace();
            }
            catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    public static <T extends IBeanAttributesDataSet> T applyMissingDefaults(T bean, Session session) {
        // Fills only attributes that are null and have a non-blank default, so values already set
        // are never overwritten. Relation attributes go through applyDefaultValueToBeanRelation;
        // the others are parsed from the default string. The same bean is returned, for chaining.
        for (AttributeDefinition attributeDefinition : bean.getDefinitions().getDefinitions().values()) {
            if (StringUtils.isNotBlank(attributeDefinition.getDefaultValue()) && bean.getAttribute(attributeDefinition.getName()) == null) {
                if (attributeDefinition.getLovDataClass() != null){
                    applyDefaultValueToBeanRelation(bean, attributeDefinition, session);
                }
                else {
                    bean.setAttributeFromString(attributeDefinition.getName(), attributeDefinition.getDefaultValue());
                }
            }
        }
        
        return bean;
    }

    public static void dumpSessionFactoryStatistics(SessionFactory sessionFactory,
            String factoryName) {

        StringBuilder b = new StringBuilder();
        Statistics stats = sessionFactory.getStatistics();

        b.append("Session factory \"" + factoryName + "\" statistics\n");
        b.append("  - Connect count: " + stats.getConnectCount() + "\n");
        b.append("  - Session open count: " + stats.getSessionOpenCount() + "\n");
        b.append("  - Session close count: " + stats.getSessionCloseCount() + "\n");
        // Sessions still open is the opened count minus the closed count; for example, 12 opened
        // and 9 closed give 3. subtractExact throws ArithmeticException if the difference
        // overflows a long.
        b.append("  - Sessions open: "
                + Math.subtractExact(
                    stats.getSessionOpenCount(),
                    stats.getSessionCloseCount())
                + "\n");

        DIFLogger.getLogger().info(b.toString());
    }

    @SuppressWarnings("unchecked")
    public static <T extends IBeanAttributesDataSet> T getOrLazyLoad(T beanOrProxy) {

        // Only an uninitialized proxy is replaced. A plain bean or an initialized proxy is
        // returned as given.
        if (HibernateProxy.class.isInstance(beanOrProxy)) {
            HibernateProxy proxy = HibernateProxy.class.cast(beanOrProxy);

            if (proxy.getHibernateLazyInitializer().isUninitialized()) {
                try {
                    Object id = proxy.getHibernateLazyInitializer().getIdentifier();
                    // getMethod looks for a public getInstance whose single parameter type is
                    // exactly the identifier's runtime class, for example Long. The method may be
                    // declared on the proxy's class or inherited from the bean class, and it is
                    // invoked as a static method with the proxy's identifier.
                    Method getInstance = beanOrProxy.getClass().getMethod("getInstance",
                        id.getClass());

                    if (getInstance == null) {
                        throw new DataSetException("Could nor find a getInstance static method in "
                                + beanOrProxy.getClass().getCanonicalName());
                    }

                    beanOrProxy = (T) getInstance.invoke(null, new Object[] {
                        id
                    });
                }
                catch (DataSetException e) {
                    // Any lookup or invocation failure is printed, and the proxy itself is
                    // returned.
                    e.printStackTrace();
                }
                catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
                catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }

        return beanOrProxy;
    }

    /**
     * <p>
     * Return the given bean. If it is an uninitialized Hibernate proxy, the bean
     * is loaded through the static <code>getInstance</code> method of its class,
     * using the proxy's identifier.
     * </p>
     *
     * @param beanOrProxy bean to be converted
     * @param beanClass   proxy bean's class (not used)
     * @return the loaded bean, or the given one
     */
    @SuppressWarnings("unchecked")
    public static <T extends IBeanAttributesDataSet> T getOrLazyLoad(T beanOrProxy,
            Class<T> beanClass) {

        return getOrLazyLoad(beanOrProxy);
    }

    public static <T extends IBeanAttributes, Tid extends IBeanAttributes> List<T> getAllRecordsNoPK(
            Session session, Class<T> dataClazz, Class<Tid> dataIDClazz, List<String> pkFieldList)
            throws DataSetException {

        // The transaction is begun here only if none was active, and only then is it committed at
        // the end or rolled back on query failure.
        boolean wasActive = session.getTransaction().isActive();

        if (!wasActive) {
            session.beginTransaction();
        }

        session.createCriteria(dataClazz);
        List<T> instances = new ArrayList<T>();
        StringBuilder selectClause = new StringBuilder();

        // Null entries and literal 'null' entries are skipped. Example: fields a and b give the
        // select list ' id.a as a , id.b as b', so each key part of the embedded id gets an alias
        // named after itself.
        for (String field : pkFieldList) {
            if (field != null && !"null".equals(field)) {
                if (selectClause.length() > 0) {
                    selectClause.append(" ,");
                }

                selectClause.append(" id." + field + " as " + field);
            }
        }

        List<Tid> list;

        // A query that fails rolls back the transaction opened here.
        try {
            Query hqlQuery = session.createQuery("select " + selectClause + " from "
                    + dataClazz.getName());

            // aliasToBean fills a new dataIDClazz instance for each row through the alias names,
            // so each alias must match a property of the id class.
            hqlQuery.setResultTransformer(Transformers.aliasToBean(dataIDClazz));

            list = hqlQuery.list();
        }
        catch (RuntimeException e) {
            if (!wasActive) {
                session.getTransaction().rollback();
            }

            throw e;
        }

        // Each id object becomes a fresh dataClazz instance with its 'id' set. Its other
        // attributes are not loaded and keep their defaults.
        for (Tid objId : list) {
            T obj = null;

            try {
                obj = dataClazz.newInstance();
                obj.setAttribute("id", objId);
                instances.add(obj);
            }
            catch (InstantiationException e) {
                throw new DataSetException("Could not create an instance of "
                        + dataClazz.getCanonicalName(), e);
            }
            catch (IllegalAccessException e) {
                throw new DataSetException("Could not create an instance of "
                        + dataClazz.getCanonicalName(), e);
            }
        }

        if (!wasActive) {
            session.getTransaction().commit();
        }

        return instances;
    }

    public static <T extends IBeanAttributes, Tid extends IBeanAttributes> T getSingleRecordNoPKInstance(
            Session session, Class<T> dataClazz, Class<Tid> dataIDClazz, List<String> pkFieldList)
            throws DataSetException {

        // A cached instance skips the query. The cache is keyed by bean class and is filled below
        // only after the one-row check passes.
        T instance = (T) SingleRecordNoPKInstanceCache.getFromCache(dataClazz);

        if (instance != null) {
            return instance;
        }

        List<T> instances = getAllRecordsNoPK(session, dataClazz, dataIDClazz, pkFieldList);

        // Exactly one row is required. Zero rows throw, and several rows throw with the count in
        // the message, for example 'has 3'.
        if (instances.isEmpty()) {
            throw new DataSetException("Table " + dataClazz.getSimpleName()
                    + " is empty. Must have a single record!");
        }
        else if (instances.size() > 1) {
            throw new DataSetException("Table " + dataClazz.getSimpleName() + " has "
                    + instances.size() + ". Must have a single record!");
        }

        SingleRecordNoPKInstanceCache.cache(instances.get(0));

        return instances.get(0);
    }

    public static <T extends IBeanAttributes> T getSingleRecordNoPKInstance(Session session,
            Class<T> dataClazz) throws DataSetException {

        // Follows the same transaction rule as getAllRecordsNoPK. Unlike the four-argument
        // overload, the result is not cached, so every call queries the table.
        boolean wasActive = session.getTransaction().isActive();

        if (!wasActive) {
            session.beginTransaction();
        }

        List<T> instances;

        // A query that fails rolls back the transaction opened here.
        try {
            Criteria criteria = session.createCriteria(dataClazz);
            instances = criteria.list();
        }
        catch (RuntimeException e) {
            if (!wasActive) {
                session.getTransaction().rollback();
            }

            throw e;
        }

        if (!wasActive) {
            session.getTransaction().commit();
        }

        // The row count is checked after the commit, so a wrong count throws without affecting the
        // transaction.
        if (instances.isEmpty()) {
            throw new DataSetException("Table " + dataClazz.getSimpleName()
                    + " is empty. Must have a single record!");
        }
        else if (instances.size() > 1) {
            throw new DataSetException("Table " + dataClazz.getSimpleName() + " has "
                    + instances.size() + ". Must have a single record!");
        }

        return instances.get(0);
    }

    private static void applyDefault(Configuration defaultConfiguration,
            String propertyId, String value) {

        // Any value already configured is kept; only a blank property receives the default.
        if (StringUtils.isBlank(defaultConfiguration.getProperty(propertyId))) {
            defaultConfiguration.setProperty(propertyId, value);
        }
    }

    private static synchronized SessionFactory createSessionFactory(String datasourceName, String instanceName, String dataSourceID, Properties dbProps) {

        // The map is checked again inside the synchronized method, so threads racing past
        // getSessionFactory's unlocked check still build each factory only once.
        SessionFactory sessionFactory = sessionFactories.get(dataSourceID);

        if (sessionFactory == null) {
            DIFLogger.getLogger().info("Initializing Model \"" + dataSourceID + "\"...");

            try {
                Configuration config = getDatabaseConfiguration(datasourceName, instanceName, dbProps);

                // Each configuration records its own datasource id under DATA_SOURCE_ID.
                config.setProperty(DATA_SOURCE_ID, dataSourceID);

                String interceptorClassName = config.getProperty("difInterceptor.interceptorClass");

                DIFHibernateInterceptor interceptor;

                // 'difInterceptor.interceptorClass' may name a subclass of
                // DIFHibernateInterceptor, which is created through its no-argument constructor.
                // Otherwise the base interceptor is used.
                if (StringUtils.isNotBlank(interceptorClassName)) {
                    interceptor = (DIFHibernateInterceptor) Class.forName(interceptorClassName).newInstance();
                }
                else {
                    interceptor = new DIFHibernateInterceptor();
                }

                config.setInterceptor(interceptor);

                String specificConnectionProviderGiven = config.getProperty("hibernate.connection.provider_class");
                
                // DIF's connection provider is the default, but a provider_class that is already
                // configured is kept.
                if (StringUtils.isBlank(specificConnectionProviderGiven)) {
                    config.setProperty("hibernate.connection.provider_class", "pt.bratevex.dif.model.hibernate.DIFHibernateConnectionProvider");
                }
                
                // initialize receives the built factory, so the interceptor can only be
                // initialized after buildSessionFactory. The factory is stored in the map before
                // that call.
                sessionFactory = config.buildSessionFactory();
                sessionFactories.put(dataSourceID, sessionFactory);
                interceptor.initialize(sessionFactory);
                
                // Check replica mode
                if (DIFStartupConfiguration.getReplicaMode()) {
                    
                    // In replica mode, a classpath resource named 'replica.<datasource>.sql', for
                    // example 'replica.sales.sql', is run once against the new factory. A missing
                    // or blank script only logs at debug level.
                    String sqlScriptFileName = "replica." + datasourceName + ".sql";
                    String sqlScript = TemplateUtils.readResourceFromPathAsString(sqlScriptFileName);
                    
                    if (sqlScript != null && StringUtils.isNotBlank(sqlScript)) {
                    
                        System.out.println("\n\n");
                        System.out.println("********************************************************************************");
                        System.out.println("*");
                        System.out.println("* REPLICA_MODE: Forced DB configurations for " + datasourceName);
                        System.out.println("* (file: " + sqlScriptFileName + ")");
                        
                        // Execute statements
                        Chronometer crono = new Chronometer();
                        
                        crono.start();
                        // The whole script is sent as one executeQuery call on a stateless
                        // session's connection, and then committed. A SQLException is printed to
                        // standard output, and the factory is still returned.
                        StatelessSession session = sessionFactory.openStatelessSession();
                        session.beginTransaction();                        
                        Statement statement = null;
                        
                        try {
                            
                            statement = session.connection().createStatement();
                            statement.executeQuery(sqlScript);
                            System.out.println("* EXECUTED: Executed script in " + crono.getTimePassedAsFormattedString());
                            
                        } catch (SQLException e) {
                            System.out.println("* ERROR: Executing script: " + e.getMessage());
                        }
                        
                        if (statement != null) {
                            try {
                                statement.close();
                            } catch (SQLException e) {
                                System.out.println("* ERROR: Executing script: " + e.getMessage());
                            }
                        }
                        
                        session.getTransaction().commit();
                        System.out.println("*");
                        System.out.println("********************************************************************************");
                        System.out.println("\n\n");
                    }
                    else {
                        DIFLogger.getLogger().debug("REPLICA_MODE: DB configurations not found: " + sqlScriptFileName);
                    }
                }
            }
            catch (HibernateException ex) {
                // When a failure happens before the factory is stored, null is returned and
                // nothing is cached, so the next getSessionFactory call tries again. Once the
                // factory is stored, it is returned even if a later step fails.
                ex.printStackTrace();
            }
            catch (InstantiationException e) {
                e.printStackTrace();
            }
            catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sessionFactory;
    }

    /**
     * Customize factory configuration based on the values from the DIF configurations file.
     *
     * @param datasourceName      name of the DAO datasource
     * @param instanceName        name of the instance, may be {@code null}
     * @param defaultConfiguration default configurations to be used
     * @param dbProps             database properties to use instead of the configurations file, may be {@code null}
     * @return the customized configuration
     * @throws ConfigurationException configurations exception
     */
    private static Configuration customizeFactoryConfiguration(String datasourceName, String instanceName,
            Configuration defaultConfiguration, Properties dbProps)
            throws ConfigurationException {

        String configsPath;

        // Example: datasource 'sales' with instance 'EAST' reads the section path
        // 'Model/sales/EAST'; without an instance the path is 'Model/sales'.
        if (instanceName == null) {
            configsPath = REPOSITORY_SECTION_ID + "/" + datasourceName;
        }
        else {
            configsPath = REPOSITORY_SECTION_ID + "/" + datasourceName + "/" + instanceName;
        }

            // Check replica mode
        if (DIFStartupConfiguration.getReplicaMode()) {
            // Replica mode replaces any given properties with the startup database properties.
            DIFLogger.getLogger().debug("REPLICA_MODE: Forced DB configurations for " + datasourceName);
            dbProps = DIFStartupConfiguration.getDbProps();
        }        

        // Explicit properties take precedence over the configuration repository.
        Properties configProps = (dbProps != null) ? dbProps : getConfigurations().readConfiguration(REPOSITORY_CONFIG_ID, configsPath);
        boolean usesDataSource = StringUtils.isNotBlank(configProps.getProperty(DATASOURCE_ALIAS)) || StringUtils.isNotBlank(configProps.getProperty("hibernate.connection.datasource"))
                || StringUtils.isNotBlank(defaultConfiguration.getProperty(DATASOURCE_ALIAS)) || StringUtils.isNotBlank(defaultConfiguration.getProperty("hibernate.connection.datasource"));

        // If no configuration was found for this model, fall back to the startup DB properties
        if (!usesDataSource && configProps.size() == 0) {
            configProps = DIFStartupConfiguration.getDbProps();
            usesDataSource = StringUtils.isNotBlank(configProps.getProperty(DATASOURCE_ALIAS)) || StringUtils.isNotBlank(configProps.getProperty("hibernate.connection.datasource"));
        }

        // Read configs and apply to the given default configurations
        for (Map.Entry<Object, Object> property : configProps.entrySet()) {
            // Each property is copied under its Hibernate name: aliased keys are translated, and
            // other keys are kept as written. Later writes overwrite earlier ones, and Properties
            // iteration order is not defined, so when a key and its alias come from the same
            // source there is no fixed winner.
            String hibernatePropertyName = propertyAliases.get(property.getKey());

            if (hibernatePropertyName == null) {
                hibernatePropertyName = property.getKey().toString();
            }

            defaultConfiguration.setProperty(hibernatePropertyName, property.getValue().toString());

            // 'debug' also sets SQL display, SQL formatting and SQL comments to the same value.
            if (property.getKey().equals("debug")) {
                defaultConfiguration.setProperty("hibernate.show_sql", property.getValue().toString());
                defaultConfiguration.setProperty("hibernate.format_sql", property.getValue().toString());
                defaultConfiguration.setProperty("hibernate.use_sql_comments", property.getValue().toString());
            }

            // 'sqldialect' is compared case-insensitively with SQLDialect names and sets both the
            // driver class and the Hibernate dialect. An unknown value sets neither, but the raw
            // 'sqldialect' property is still stored.
            if (property.getKey().equals("sqldialect")) {
                String dialectProperty = property.getValue().toString();
                
                if (SQLDialect.ORACLE.name().toLowerCase().equals(dialectProperty.toLowerCase())) {
                    defaultConfiguration.setProperty("hibernate.connection.driver_class", "oracle.jdbc.driver.OracleDriver");
                    defaultConfiguration.setProperty("hibernate.dialect", "org.hibernate.dialect.Oracle9Dialect");
                }
                else if (SQLDialect.MySQL.name().toLowerCase().equals(dialectProperty.toLowerCase())) {
                    defaultConfiguration.setProperty("hibernate.connection.driver_class", "com.mysql.jdbc.Driver");
                    defaultConfiguration.setProperty("hibernate.dialect", "org.hibernate.dialect.MySQLInnoDBDialect");
                }
                else if (SQLDialect.PostgreSQL.name().toLowerCase().equals(dialectProperty.toLowerCase())) {
                    defaultConfiguration.setProperty("hibernate.connection.driver_class", "org.postgresql.Driver");
                    defaultConfiguration.setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQLDialect");
                }
                else if (SQLDialect.MSSQLServer.name().toLowerCase().equals(dialectProperty.toLowerCase())) {
                    defaultConfiguration.setProperty("hibernate.connection.driver_class", "org.microsoft.sqlserver.jdbc");
                    defaultConfiguration.setProperty("hibernate.dialect", "org.hibernate.dialect.SQLServerDialect");
                }
            }
        }

        // Connection pool
        if (!usesDataSource) {
    
            // Without a datasource, connections come from c3p0 unless another provider is
            // configured.
            if (StringUtils.isEmpty(defaultConfiguration.getProperty("connection.provider_class"))) {
                defaultConfiguration.setProperty("connection.provider_class", "org.hibernate.connection.C3P0ConnectionProvider");
            }

            // Force connection pool when developing
            if (DIFStartupConfiguration.getDeveloperMode()) {
                // Developer mode sets the c3p0 sizes to 5 and 10 before the defaults run, so
                // applyDefault does not replace them.
                DIFLogger.getLogger().debug("DeveloperMode: Forcing connection pool to constant 5 connections!");

                defaultConfiguration.setProperty("hibernate.c3p0.min_size", "5");
                defaultConfiguration.setProperty("hibernate.c3p0.max_size", "10");
            }

            /*
             * Apply defaults, if no value was given to these attributes
             */
            applyDefault(defaultConfiguration, "hibernate.c3p0.testConnectionOnCheckout", "true");
            applyDefault(defaultConfiguration, "hibernate.c3p0.idleConnectionTestPeriod", "300");
            applyDefault(defaultConfiguration, "hibernate.c3p0.min_size", "5");
            applyDefault(defaultConfiguration, "hibernate.c3p0.max_size", "20");
            applyDefault(defaultConfiguration, "hibernate.c3p0.timeout", "300");

            if (StringUtils.isEmpty(defaultConfiguration.getProperty("hibernate.connection.password"))) {
                defaultConfiguration.setProperty("hibernate.connection.password", DEFAULT_PASSWORD);
            }
        }
        else {
            // The short 'datasource' key becomes hibernate.connection.datasource. A JNDI 'java:/'
            // prefix is added unless the name already starts with one, ignoring case; for example,
            // 'SalesDS' becomes 'java:/SalesDS'.
            String confDataSource = defaultConfiguration.getProperty(DATASOURCE_ALIAS);
            
            if (StringUtils.isNotBlank(confDataSource)) {
                if (!confDataSource.toLowerCase().startsWith("java:/")) {
                    confDataSource = "java:/" + confDataSource;
                }
                
                defaultConfiguration.setProperty("hibernate.connection.datasource", confDataSource);
            }
        }
        
        if (usesDataSource) {
            
            /* 
             * When using data sources, there is no need to use the connection provider of c3p0 
             */
            List<Object> objectsToRemove = new ArrayList<>();
            
            // Keys are collected first and removed in a second loop, because removing while
            // iterating the properties' key set would throw a ConcurrentModificationException.
            // Every key containing 'c3p0', ignoring case, is dropped, including keys that came
            // from the cfg.xml file.
            for (Object key : defaultConfiguration.getProperties().keySet()) {
                if (((String)key).toLowerCase().contains("c3p0")) {
                    objectsToRemove.add(key);
                }
            }
            
            for (Object obj: objectsToRemove) {
                defaultConfiguration.getProperties().remove(obj);
            }
        }


        return defaultConfiguration;
    }

    /**
     * Returns the table column's real name, used when hibernate generates the
     * queries. If the column isn't described in the metadata, {@code null} is
     * returned.
     *
     * @param entityName is the name of the entity the column belongs to.
     * @param session    is the Hibernate session
     * @param columnName is the column name
     * @return is the column real name as hibernate uses the table, may be
     * {@code null}.
     */
    public static String getColumnRealName(Session session, String entityName,
            String columnName) {

        String result = null;
        // For a property mapped to several columns, such as a composite relation, only the first
        // column is returned.
        ClassMetadata hibernateMetadata = getEntityMetaData(session, entityName);

        if (hibernateMetadata instanceof AbstractEntityPersister) {
            AbstractEntityPersister persister = (AbstractEntityPersister) hibernateMetadata;
            String[] colProps = persister.getPropertyColumnNames(columnName);

            if (colProps != null && colProps.length > 0) {
                result = colProps[0];
            }
        }

        return result;
    }

    /**
     * Return the IoC and DIF properties reading instance to be used
     *
     * @return the IoC and DIF properties reading instance to be used
     */
    private static IConfigurations getConfigurations() {
        // Resolved on the first call and kept for all later calls.
        if (configurations == null) {
            configurations = (IConfigurations) DIFIoCRegistry.getRegistry().getImplementation(
                IConfigurations.class);
        }

        return configurations;
    }

    /**
     * Return the constraint messages instance to be used
     *
     * @return the constraint messages instance to be used
     */
    private static IConstraintMessage getConstraintMessages() {

        if (constraintMessages == null) {
            constraintMessages = (IConstraintMessage) DIFIoCRegistry.getRegistry().getImplementation(
                IConstraintMessage.class);
        }

        return constraintMessages;
    }

    public static synchronized Configuration getDatabaseConfiguration(String datasourceName, String instanceName) {
        
        return getDatabaseConfiguration(datasourceName, instanceName, null);
    }

    /*
    * Update configurations with values from DIF file for every entry for this class
    */
    public static Configuration getDatabaseConfiguration(String datasourceName, String instanceName, Properties dbProps) {

        // Example: ('sales', null) is cached under 'sales/-' and ('sales', 'EAST') under
        // 'sales/EAST'. Only the first call for a key reads the cfg.xml file and the properties,
        // so dbProps passed later for the same key have no effect.
        String key = datasourceName + "/" + StringUtils.nvl(instanceName, "-");

        if (!factoryConfigurations.containsKey(key)) {
            // '<datasource>.cfg.xml' is read as a classpath resource by Hibernate's Configuration.
            Configuration config = new Configuration().configure(datasourceName + ".cfg.xml");

            try {
                config = customizeFactoryConfiguration(datasourceName, instanceName, config, dbProps);

                DIFLogger.getLogger()
                        .debug("Datasource \"" + datasourceName + "\" using: " + StringUtils.nvl(
                                config.getProperty("hibernate.connection.datasource"),
                                config.getProperty("hibernate.connection.url")));
            }
            catch (ConfigurationException e) {
                // A ConfigurationException is rethrown unchecked, and nothing is cached for the
                // key.
                throw new RuntimeException(e);
            }

            factoryConfigurations.put(key, config);
        }

        return factoryConfigurations.get(key);
    }

    /**
     * Get the Hibernate's metadata from the specified entity {@code className}.
     * The class name is the one specified in the mapping or the complete class
     * name (with package) of some entity linked to Hibernate.
     *
     * @param entityName is the entity alias used in the mapping file.
     * @param session    is the Hibernate session
     * @return is the hibernate's metadata or {@code null}, if no metadata was
     * found.
     */
    public static ClassMetadata getEntityMetaData(Session session, String entityName) {

        return session.getSessionFactory().getClassMetadata(entityName);
    }

    public static Map<String, Configuration> getFactoryConfigurations() {

        // Returns the live cache map itself, so changes made through it affect every caller.
        return factoryConfigurations;
    }

    /**
     * Map the exception raised from the database for a message
     */
    public static ErrorDescription getMessage(Exception exception, String languageID) {

        // The messages are fetched before the null check, so the message cache is loaded even for
        // a null exception, which returns null.
        Map<String, String> messages = getMessageCache().getMessages(languageID);
        ErrorDescription description = null;

        if (exception != null) {
            // Every mapped exception is first logged at INFO as a BusinessException.
            new BusinessException("Database exception", exception).log(LogLevel.INFO);

            // Hibernate's specific exceptions come first. All five are HibernateException
            // subclasses and would otherwise fall into the generic SQL branch below.
            if (exception instanceof MappingException) {
                description = new ErrorDescription(messages.get("messageTitleOutOfDate"),
                    messages.get("messageContentOutOfDate"));
            }
            else if (exception instanceof LazyInitializationException) {
                description = new ErrorDescription(messages.get("messageTitleReadingError"),
                    messages.get("messageContentReadingError"));
            }
            else if (exception instanceof SQLGrammarException) {
                description = new ErrorDescription(messages.get("messageTitleReadingError"),
                    messages.get("messageContentReadingError"));
            }
            else if (exception instanceof QueryException) {
                description = new ErrorDescription(messages.get("messageTitleReadingError"),
                    messages.get("messageContentReadingError"));
            }
            else if (exception instanceof TransactionException) {
                description = new ErrorDescription(messages.get("messageTitleReadingError"),
                    messages.get("messageContentReadingError"));
            }
            else if (exception instanceof SQLException || exception instanceof HibernateException) {
                String exceptionPatternStr = "java.sql.[a-zA-Z]*Exception:";
                Pattern exceptionPattern = Pattern.compile(exceptionPatternStr + ".*");
                String exceptionPatternStr2 = "com.mysql.jdbc.*\\:";
                Pattern exceptionPattern2 = Pattern.compile(exceptionPatternStr2 + ".*");

                // The cause's toString is parsed when there is a cause; otherwise the exception's
                // own toString is used. Either way the text starts with a class name followed by
                // the message.
                String error = exception.getCause() == null ? exception.toString() : exception.getCause()
                        .toString();

                // Codes 20000 to 20005 carry application messages. When several appear, the first
                // one found in the order 20001 to 20005 is chosen, and 20000 is chosen only when
                // none of those is present.
                if (error.contains("ORA-20000:")
                        || error.contains("ORA-20001:")
                        || error.contains("ORA-20002:")
                        || error.contains("ORA-20003:")
                        || error.contains("ORA-20004:")
                        || error.contains("ORA-20005:")) {

                    String ORA = "ORA-20000:";

                    if (error.contains("ORA-20001:")) {
                        ORA = "ORA-20001:";
                    }
                    else if (error.contains("ORA-20002:")) {
                        ORA = "ORA-20002:";
                    }
                    else if (error.contains("ORA-20003:")) {
                        ORA = "ORA-20003:";
                    }
                    else if (error.contains("ORA-20004:")) {
                        ORA = "ORA-20004:";
                    }
                    else if (error.contains("ORA-20005:")) {
                        ORA = "ORA-20005:";
                    }

                    List<String> errorDetailsOra = new ArrayList<String>();
                    boolean firstError = true;

                    // For the details, the piece before the first code is kept whole with 'ORA-'
                    // put back in front. Each later piece keeps only the text after its first
                    // colon, trimmed.
                    for (String errorSplit : error.split("ORA-")) {
                        String descError = errorSplit.substring(errorSplit.indexOf(":") + 1).trim();
                        if (!firstError) {
                            errorDetailsOra.add(descError);
                        }
                        else {
                            errorDetailsOra.add("ORA-" + errorSplit);
                        }
                        firstError = false;
                    }

                    error = error.substring(error.indexOf(ORA) + 10);

                    if (error.contains("ORA-")) {
                        String[] errorSplit = error.split("ORA-");
                        error = errorSplit[0];
                    }

                    error = getErrorDescriptionHTML(exception, error, errorDetailsOra, messages);

                    description = new ErrorDescription(null, error);
                }
                else if (error.contains("ORA-")) {
                    String errorOra = "";
                    List<String> errorDetailsOra = new ArrayList<String>();

                    String constraintCode = "";
                    String constraintName = "";
                    boolean firstError = true;

                    // Worked case: 'java.sql.SQLException: ORA-00001: unique constraint
                    // (APP.UK_CODE) violated' splits into a first piece with nothing after its
                    // colon, which is skipped, and '00001: unique constraint (APP.UK_CODE)
                    // violated', which gives code '00001' and constraint 'UK_CODE'. The first
                    // piece that has text becomes both the main message and the first detail.
                    for (String errorSplit : error.split("ORA-")) {
                        String descError = errorSplit.substring(errorSplit.indexOf(":") + 1).trim();
                        constraintCode = errorSplit.substring(0, errorSplit.indexOf(":"));

                        if (!"".equals(descError)) {
                            if (descError.contains("(") && descError.contains(")")) {
                                // The constraint name is the text inside the first parentheses,
                                // with any schema prefix before a dot removed. It is not reset
                                // between pieces, so a later piece without parentheses looks up
                                // the previous name.
                                constraintName = descError.split("\\(")[1].split("\\)")[0];

                                if (constraintName.contains(".")) {
                                    constraintName = constraintName.split("\\.")[1];
                                }
                            }

                            if (constraintCode != null && !"".equals(constraintCode) && constraintName != null && !"".equals(constraintName)) {
                                // A non-empty message from IConstraintMessage for this code and
                                // constraint replaces the database text. The first detail still
                                // keeps the raw piece.
                                String constraintMessage = getConstraintMessages().getDescription(constraintCode, constraintName);

                                if (constraintMessage != null && !"".equals(constraintMessage)) {
                                    descError = constraintMessage;
                                }
                            }

                            if (!firstError) {
                                errorDetailsOra.add(descError);
                            }
                            else {
                                errorDetailsOra.add("ORA-" + errorSplit);
                                errorOra = descError;
                            }

                            firstError = false;
                        }
                    }

                    errorOra = getErrorDescriptionHTML(exception, errorOra, errorDetailsOra, messages);

                    // Falls back to the generic save-error message when no piece had text.
                    description = new ErrorDescription(null, StringUtils.nvl(
                        errorOra,
                        messages.get("messageContentSaveError")));
                }
                else if (exceptionPattern.matcher(error).matches()) {
                    // Without 'ORA-', the whole text is matched against the pattern. Because '.'
                    // does not match line breaks here, a multi-line text falls through to later
                    // branches. Example: 'java.sql.SQLSyntaxErrorException: bad column' gives 'bad
                    // column'.
                    String errorDesc = getErrorDescriptionHTML(exception, error.replaceAll(
                        exceptionPatternStr,
                        "").trim(), null, messages);

                    description = new ErrorDescription(messages.get("messageTitleSaveError"),
                        StringUtils.nvl(errorDesc, messages.get("messageContentSaveError")));
                }
                else if (exceptionPattern2.matcher(error).matches()) {
                    // The greedy pattern removes everything up to the last colon, so a text like
                    // 'com.mysql.jdbc.exceptions.SomeError: Data too long' keeps 'Data too long'.
                    // The generic save message is appended after two line breaks.
                    description = new ErrorDescription(messages.get("messageTitleSaveError"),
                        error.replaceAll(exceptionPatternStr2, "").trim() + "<br /><br />"
                                + messages.get("messageContentSaveError"));
                }
                else {
                    // In every other case the exception's own message is used.
                    String errorDesc = getErrorDescriptionHTML(exception, exception.getMessage(), null, messages);

                    description = new ErrorDescription(messages.get("messageTitleSaveError"),
                        StringUtils.nvl(errorDesc, messages.get("messageContentSaveError")));
                }
            }
            else {
                // Exceptions that are neither SQL nor Hibernate exceptions get the generic
                // database error, with the exception's message appended in italics when it is not
                // blank.
                description = new ErrorDescription(messages.get("messageTitleErroBD"),
                    messages.get("messageContentErroBD")
                            + (StringUtils.isNotBlank(exception.getMessage()) ? "<br /><br /><i>"
                                    + exception.getMessage()
                                    + "</i>"
                                    : ""));
            }
        }

        return description;
    }

    /**
     * Return the message cache or process it
     *
     * @return message cache or process it
     */
    private static MessageList getMessageCache() {

        // Loaded once through IMessageManager, from the messages registered for this class.
        if (messageCache == null) {
            messageCache = ((IMessageManager)DIFIoCRegistry
                    .getRegistry().getImplementation(IMessageManager.class))
                            .collectEntityMessagesFromRepository(HibernateUtil.class);
        }

        return messageCache;
    }

    public static Map<String, SessionFactory> getSessionFactories() {
        return sessionFactories;
    }

    public static SessionFactory getSessionFactory(String datasourceName) {
        return getSessionFactory(datasourceName, null);
    }

    public static SessionFactory getSessionFactory(String datasourceName, String instanceName) {
        return getSessionFactory(datasourceName, instanceName, null);
    }
    
    public static SessionFactory getSessionFactory(String datasourceName, String instanceName, Properties dbProps) {
        String dataSourceID;

        // The instance name is upper-cased first, so 'east' and 'EAST' share one factory, with id
        // 'sales:EAST' for datasource 'sales'. The same upper-cased name is what reaches
        // getDatabaseConfiguration.
        if (instanceName != null) {
            instanceName = instanceName.toUpperCase();
            dataSourceID = datasourceName + ":" + instanceName;
        }
        else {
            dataSourceID = datasourceName;
        }

        if (LoggingConfiguration.getDebugModelIfInitialized()) {
            DIFLogger.getLogger().debug("Getting hibernate session for: " + dataSourceID);
        }

        // Fast path without the class lock. Only a missing factory goes through the synchronized
        // createSessionFactory, which returns null when building fails.
        SessionFactory sessionFactory = sessionFactories.get(dataSourceID);

        if (sessionFactory == null) {
           
            sessionFactory = createSessionFactory(datasourceName, instanceName, dataSourceID, dbProps);

        }

        return sessionFactory;
    }

    /**
     * Returns the table real name, used when hibernate generates the queries.
     * If the entity isn't described in the metadata, {@code null} is returned
     * (the metadata must be found in the system first).
     *
     * @param entityName is the name of the entity the column belongs to.
     * @param session    is the Hibernate session
     * @return is the table real name as hibernate uses the table, may be
     * {@code null}.
     */
    public static String getTableRealName(Session session, String entityName) {

        ClassMetadata hibernateMetadata = getEntityMetaData(session, entityName);
        String tableRealName = null;

        if (hibernateMetadata instanceof AbstractEntityPersister) {
            AbstractEntityPersister persister = (AbstractEntityPersister) hibernateMetadata;

            tableRealName = persister.getTableName();
        }

        return tableRealName;
    }
    
    /*
	 * Returns the database column names of the given relation, or null if the entity has no persister metadata
	 */
    public static List<String> getRelationDatabaseFieldNames(Session session, String entityName, String relationName) {
		// Returns every column of the relation property in mapping order, one per key part for a
		// composite foreign key.
		ClassMetadata hibernateMetadata = getEntityMetaData(session, entityName);
		
		if (hibernateMetadata instanceof AbstractEntityPersister) {
			AbstractEntityPersister persister = (AbstractEntityPersister) hibernateMetadata;
			
			return Arrays.asList(persister.getPropertyColumnNames(relationName));
		}
		
		return null;
	}
    
    /**
	 * Translates a SQLExpression, replacing the field names with their corresponding HQL projection alias
	 * @param criteria the original {@link Criteria} instance used to generate the SQL statement
	 * @param criteriaQuery the instance of {@link CriteriaQuery} corresponding to the original criteria parameter
	 * @param translateFromOriginalDBNames true if we want to translate the {DB_NAME} parameters
	 * @return the SQLExpression formatted with the field names aliases
	 */
	public static String replaceSQLExpressionFieldNamesWithCriteriaAliases(String sqlExpression, Criteria criteria, CriteriaQuery criteriaQuery, boolean translateFromOriginalDBNames) {
		
		// Matches each '{...}' token with no braces inside; the character class also excludes '^'.
		// Each token is replaced by a column reference resolved from the criteria.
		String fieldPattern = "\\{[^\\{^\\}]+\\}";
		Matcher filterMatcher = Pattern.compile(fieldPattern).matcher(sqlExpression);
		String translatedSQLExpresion = sqlExpression;		
		
		while (filterMatcher.find()) {
			String match = filterMatcher.group();
			String matchWithoutParenteses = match.substring(1, match.length() - 1);	
			String realNameColumn = null;			
			int lastSepPosition = matchWithoutParenteses.lastIndexOf(".");
			
			// A plain '{name}' is resolved as a property of the root entity.
			if (lastSepPosition == -1) {
				realNameColumn = criteriaQuery.getColumnsUsingProjection(criteria, matchWithoutParenteses)[0];
			}
			else {
				// A dotted path is split at its last dot into a sub-criteria alias, with dots
				// turned into underscores, and an attribute. Example: '{customer.address.city}'
				// gives alias 'customer_address' and attribute 'city'.
				String alias = matchWithoutParenteses.substring(0, lastSepPosition).replace(".", "_");
				String attributeName = matchWithoutParenteses.substring(lastSepPosition + 1);
				CriteriaImpl criteriaImpl = (CriteriaImpl) criteria;
				Iterator subCriteriaIterator = criteriaImpl.iterateSubcriteria();
				
				if (!"id".equals(alias)) {
					// An alias ending in '_id' points into the embedded key of the joined entity.
					// For example, '{order.id.number}' becomes alias 'order' and attribute
					// 'id.number'.
					if (alias.endsWith("_id")) {
						alias = alias.substring(0, alias.length() - 3);
						attributeName = "id." + attributeName;
					}
					
				    while (subCriteriaIterator.hasNext()) {
				    	Criteria subCriteria = (Criteria) subCriteriaIterator.next();
				    	
				    	if (alias.equals(subCriteria.getAlias())) {
				    		// With translateFromOriginalDBNames, the attribute text is appended as
				    		// written to the sub-criteria's SQL alias. Otherwise Hibernate maps
				    		// the attribute to its column.
				    		if (translateFromOriginalDBNames) {
					    		realNameColumn = criteriaQuery.getSQLAlias(subCriteria) + "." + attributeName;
					    	} else {
					    		realNameColumn = criteriaQuery.getColumnsUsingProjection(subCriteria, attributeName)[0];
					    	}
					    	break;
				    	}				    					
					}
				} else {
					// A path starting with 'id.' is a key attribute of the root entity and is
					// resolved against the root criteria.
					realNameColumn = criteriaQuery.getColumnsUsingProjection(criteria, matchWithoutParenteses)[0];
				}
				
				// When no sub-criteria has the alias, the whole dotted path is tried against the
				// root criteria, and a failure is rethrown with the attribute's name.
				if (realNameColumn == null) {
					// ok, probably we are referencing the pk field. Try to get it directly
					try {
						realNameColumn = criteriaQuery.getColumnsUsingProjection(criteria, matchWithoutParenteses)[0];
					} catch (HibernateException exception) {
						throw new HibernateException("The real column name wasn't found for alias '" + attributeName + "'", exception);
					}
				}
			}
			
			// String.replace changes every occurrence of the token at once. A repeated token is
			// therefore found again by the matcher, but it resolves to the same column and leaves
			// the text unchanged.
			translatedSQLExpresion = translatedSQLExpresion.replace(match, realNameColumn);
		}

		return translatedSQLExpresion;
	}
    
    @SuppressWarnings("unchecked")
    public static <T extends IBeanAttributes> T insertAlternative(Session session, T instance)
            throws DataSetException {

        // Entity info is looked up before the auto-number step but created after it, and it is
        // kept per bean class.
        HibernateEntityInfo entityInfo = entityInfosForInsert.get(instance.getClass());
        
        // See if we're dealing with an autonumber table
        
        if (DIFModel.isAutoNumberTable(instance.getClass())) {
        	
            IBeanAttributesDataSet<T> beanInstance = (IBeanAttributesDataSet<T>)instance;
            String idField = beanInstance.getPKFields().get(0);

        	Long currentPKValue = (Long)instance.getAttribute(idField);
        	
        	// An auto-number key that is null or 0 is set to the table's MAX plus 1, or to 1 when
        	// the table is empty or its maximum is 0. Example: MAX 41 gives 42. The key attribute
        	// must hold a Long.
        	if (currentPKValue == null || currentPKValue.equals(0L)) {
        		// We'll assign the pk by selecting the max(pk) from the table and incrementing it
            	Long maxValue = null;
    			IBeanAttributesDBFunctions maxValueRecord = (IBeanAttributesDBFunctions)beanInstance.getDataSet().query().
    	    			addField(idField).addGroupFunction(GroupFunction.MAX, idField).singleValue();

            	if (maxValueRecord != null) {
    	    		BigDecimal maxValueBigDecimal = maxValueRecord.getGroupMax(idField);
    	    		
    	    		if (maxValueBigDecimal != null) {
    	    			maxValue = maxValueBigDecimal.longValue();
    	    		}
            	}
            	
            	
            	if (maxValue == null || maxValue.equals(0L)) {
            		maxValue = 1L;
            	} else {
            		maxValue++;
            	}
            		
        		instance.setAttribute(idField, maxValue);
        	}
        }
        
        if (entityInfo == null) {
            entityInfo = new HibernateEntityInfo(session, (IBeanAttributesDataSet) instance);
            entityInfosForInsert.put((Class<IBeanAttributes>) instance.getClass(), entityInfo);
        }

        // The alternative path writes the row with hand-built SQL; the other branch leaves the
        // insert to the session.
        if (entityInfo.isNeedsAlternativeInsert()) {
            IBeanAttributesDataSet instanceBeanDataset = (IBeanAttributesDataSet) instance;
            HibernateFieldsForStatement fields = new HibernateUtil().new HibernateFieldsForStatement(true);
            IBeanAttributesDataSet pkInstance = fields.analizeFields(instance);

            // A single key that is still missing after analysis is looked up under its upper-cased
            // column name, as addPKField stores it. If missing, it is taken from Hibernate's
            // identifier generator. Composite keys get no generated value.
            if (!instanceBeanDataset.isCompositePK()) {
                String pkDatabaseFieldName = instanceBeanDataset.getDefinitions()
                        .getDefinition((String) instanceBeanDataset.getPKFields().get(0))
                        .getDatabaseId();

                if (!fields.fieldsPKMap.containsKey(pkDatabaseFieldName.toUpperCase())) {
                    IdentifierGenerator generator = entityInfo.getEntityMetaModel().getIdentifierProperty().getIdentifierGenerator();

                    if (generator != null) {
                        fields.addPKGenerator(
                            pkDatabaseFieldName,
                            generator,
                            session,
                            instance);
                    }
                }
            }

            String sql = fields.getInsertSQL(entityInfo);
            Connection conn = session.connection();
            PreparedStatement stat = null;

            if (LoggingConfiguration.getDebugModelIfInitialized()) {
                logSQLStatement("Executing Alternative Insert ", sql, fields);
            }

            // Key column names are passed to prepareStatement so the driver returns them as
            // generated keys. For a composite key the names come from the embedded key bean
            // created by analizeFields.
            String[] pkDatabaseFieldNames = new String[instanceBeanDataset.getPKFields().size()];

            if (instanceBeanDataset.isCompositePK()) {
                int index = 0;

                for (Object fieldName : instanceBeanDataset.getPKFields()) {
                    pkDatabaseFieldNames[index++] = pkInstance.getDefinitions().getDefinition((String) fieldName).getDatabaseId();
                }
            }
            else {
                pkDatabaseFieldNames[0] = instanceBeanDataset.getDefinitions()
                        .getDefinition((String) instanceBeanDataset.getPKFields().get(0))
                        .getDatabaseId();
            }

            try {
                stat = conn.prepareStatement(sql, pkDatabaseFieldNames);
                fields.applyFieldValues(stat);

                int affectedRows = stat.executeUpdate();

                // The bean is reloaded only when a row was inserted and the driver returned a key
                // row; otherwise the argument is returned as it is.
                if (affectedRows != 0) {
                    ResultSet generatedKeys = stat.getGeneratedKeys();

                    if (generatedKeys.next()) {
                        // A composite key is rebuilt as its parts joined with ':', for example
                        // '7:17', parsed into 'id', and the bean is then read back with
                        // session.get.
                        if (instanceBeanDataset.isCompositePK()) {
                            List<String> pkValues = new ArrayList<String>();

                            for (int i = 1; i <= instanceBeanDataset.getPKFields().size(); i++) {
                                pkValues.add(StringUtils.toStringOrNull(generatedKeys.getObject(i)));
                            }

                            instance.setAttributeFromString("id", CollectionUtils.listToSeparatedString(pkValues, ":"));
                            instance = (T) session.get(instanceBeanDataset.getDataSet().getBeanClass(), (Serializable) instance.getAttribute("id"));
                        }
                        else {
                            // The generated key is parsed through a throwaway bean into the key
                            // attribute's Java type, so session.get receives an id of the right
                            // class.
                            IDataSet<?> ds = instanceBeanDataset.getDataSet();
                            String pkFieldName = ds.getIDFieldName();
                            IBeanAttributes tmpInstance = ds.newDataInstance();
                            
                            tmpInstance.setAttributeFromString(pkFieldName, StringUtils.toStringOrNull(generatedKeys.getObject(1)));
                            
                            Object pkFieldValue = tmpInstance.getAttribute(pkFieldName);
                            
                            // The bean returned is the one held by the session, not the argument.
                            instance = (T) session.get(ds.getBeanClass(), (Serializable) pkFieldValue);
                        }
                    }
                }
            }
            catch (SQLException e) {
                // The failing SQL and its parameters are logged even when model debug logging is
                // off.
                logSQLStatement("Error executing alternative Insert ", sql, fields);

                throw new DataSetException(e);
            }
            finally {
                // Only the statement is closed here; the session's connection is left open.
                if (stat != null) {
                    try {
                        stat.close();
                    }
                    catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        else {
            // Beans that are not datasets use 'id' as the key attribute.
            String idField = (instance instanceof IBeanAttributesDataSet) ? ((IBeanAttributesDataSet) instance).getDataSet()
                    .getIDFieldName() : "id";

            // With no key, persist lets Hibernate assign one. A key of '0' counts as no key and is
            // cleared first. Any other key goes through replicate with ReplicationMode.EXCEPTION,
            // which inserts the row with the given key and throws if that row already exists.
            if (instance.getAttribute(idField) == null) {
                session.persist(instance);
            }
        	else if ("0".equals(instance.getAttributeAsString(idField))) {
                instance.setAttribute(idField, null);
                session.persist(instance);	
        	}
            else {
                session.replicate(instance, ReplicationMode.EXCEPTION);
            }
        }

        return instance;
    }

    @SuppressWarnings("unchecked")
    public static <T extends IBeanAttributes> T updateAlternative(Session session, T instance)
            throws DataSetException {

        // Uses its own per-class cache, separate from the insert cache.
        HibernateEntityInfo entityInfo = entityInfosForUpdate.get(instance.getClass());

        if (entityInfo == null) {
            entityInfo = new HibernateEntityInfo(session, (IBeanAttributesDataSet) instance);
            entityInfosForUpdate.put((Class<IBeanAttributes>) instance.getClass(), entityInfo);
        }

        if (entityInfo.isNeedsAlternativeUpdate()) {
            // Update mode writes only properties Hibernate reports as dirty (all of them for a bean
            // not in its session), plus the key for the WHERE clause.
            HibernateFieldsForStatement fields = new HibernateUtil().new HibernateFieldsForStatement(false);

            // Key attributes are always added, so the WHERE clause identifies the row even when
            // only other columns changed.
            fields.analizeFields(instance);

            // A bean in its session with no changed attribute has nothing to write.
            if (fields.fieldsMap.isEmpty()) {
                return instance;
            }

            String sql = fields.getUpdateSQL(entityInfo);
            Connection conn = session.connection();
            PreparedStatement stat = null;

            if (LoggingConfiguration.getDebugModelIfInitialized()) {
                logSQLStatement("Executing Alternative Update ", sql, fields);
            }

            try {
                // No generated keys are requested, the number of updated rows is not checked, and
                // the argument bean is returned.
                stat = conn.prepareStatement(sql);
                fields.applyFieldValues(stat);

                stat.executeUpdate();
            }
            catch (SQLException e) {
                logSQLStatement("Error executing alternative Update ", sql, fields);

                throw new DataSetException(e);
            }
            finally {
                if (stat != null) {
                    try {
                        stat.close();
                    }
                    catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        else {
            // Hibernate decides between insert and update from the bean's id and its session
            // state.
            session.saveOrUpdate(instance);
        }

        return instance;
    }

    private static void logSQLStatement(String actionMessage, String sql,
            HibernateFieldsForStatement fields) {

        // Logs the statement, prefixed with the current SQL runner and formatted by Hibernate's
        // BasicFormatterImpl, with continuation lines indented seven spaces, then one line per
        // parameter.
        DIFLogger.getLogger().info(
            actionMessage + SystemUtils.getWhoIsRunningSQL()
                    + ":\n       "
                    + new BasicFormatterImpl().format(sql).replaceAll(
                        "\n",
                        "\n       "));

        int index = 1;
        LinkedHashMap<String, Object> allParams = new LinkedHashMap<String, Object>();

        // Parameters are listed in binding order, keys first for inserts and last for updates, and
        // numbered from 1 as in the statement.
        if (fields.insertMode) {
            allParams.putAll(fields.fieldsPKMap);
            allParams.putAll(fields.fieldsMap);
        }
        else {
            allParams.putAll(fields.fieldsMap);
            allParams.putAll(fields.fieldsPKMap);
        }

        for (Map.Entry<String, Object> valuePair : allParams.entrySet()) {
            DIFLogger.getLogger().info(
                "    binding parameter ["
                        + index++
                        + ":"
                        + valuePair.getKey()
                        + "] - "
                        + StringUtils.toStringOrNull(valuePair.getValue()));
        }
    }

    /**
     * Commit the current transaction of the specified session instance
     *
     * @param session session instance to be committed
     * @return success operation
     */
    public static boolean commitTransaction(Session session) {

        try {
            // Commits only the active transaction of an open session, and still returns true when
            // there is nothing to commit. Any exception is printed and reported as false instead
            // of being thrown.
            if (session.isOpen() && session.getTransaction() != null && session.getTransaction()
                    .isActive()) {
                session.getTransaction().commit();
            }

            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Rollback the current transaction of the specified session instance
     *
     * @param session session instance to be rolledback
     * @return success operation
     */
    public static boolean rollbackTransaction(Session session) {

        try {
            // Follows the same rules as commitTransaction, but rolls back instead.
            if (session.isOpen() && session.getTransaction() != null && session.getTransaction()
                    .isActive()) {
                session.getTransaction().rollback();
            }

            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static String getErrorDescriptionHTML(Exception exception, String mainError,List<String> errorDetails, Map<String, String> messages) {

        String result = null;
        StringBuffer stackStrace = SystemUtils.getStackTraceListHTML(exception.getStackTrace());
        // HTML is produced when the HTML stack trace names the REST listener package or the
        // presentation package anywhere after its first character.
        boolean usesHTML = stackStrace.indexOf("pt.bratevex.dif.listeners.AbstractRESTfullHttpListener") > 0 || stackStrace.indexOf("pt.bratevex.dif.presentation") > 0;

        if (usesHTML) {

            result = " <span class=\"bold font120\"> " + mainError + "</span>";

            if (errorDetails != null && errorDetails.size() > 0)  {

                // A random 25-letter suffix gives each error block its own id. The link toggles
                // every element with that id between hidden and shown.
                String id = "errorDetails" + RandomStringUtils.randomAlphabetic(25);

                result += "<br />";

                result += "<a href=\"#\" onclick=\"javascript:document.querySelectorAll('#" + id + "').forEach(function(e){e.style.display = (e.style.display === 'none' ? 'block' : 'none');});\">";
                result += messages.get("details");
                result += "</a>";

                result += "<br />";
                result += "<div id=\"" + id + "\" style=\"display: none;\">";

                result += "<ul>";

                for (String errorDetailsOraDesc : errorDetails) {
                    result += "<li><span class='font85 gray'>" + errorDetailsOraDesc + "</span></li>";
                }

                result += "</ul>";

                // Show stacktrace only for developer
                if (DIFStartupConfiguration.getDeveloperMode() || DIFStartupConfiguration.getTestingMode() || DIFStartupConfiguration.getReplicaMode()) {

                    // The stack trace goes inside the hidden details block, so it appears only
                    // when there are details. This happens in developer, testing or replica mode.
                    result += "<br />";
                    result += stackStrace;

                }

                result += "</div>";
            }
        }
        else {
            // Plain text is the main message, a blank line, then the details joined by ', ' and a
            // line break.
            result = mainError + "\n\n" + CollectionUtils.listToSeparatedString(errorDetails,", \n");
        }
        return result;
    }

    public static List<String> getChangedPropertyNames(IBeanAttributesDataSet bean) {
        Session session = bean.getSession();
        SessionImplementor sessionImplementor = (SessionImplementor) session;

        EntityEntry beanEntry = sessionImplementor.getPersistenceContext().getEntry(bean);

        if (beanEntry != null) {
            EntityPersister persister = beanEntry.getPersister();
            ClassMetadata metadata = HibernateUtil.getEntityMetaData(session, bean.getClass().getCanonicalName());
            // Current values are compared with the state loaded at the last sync through the
            // persister's findDirty. It returns the indexes of dirty properties in
            // getPropertyNames order, and those indexes are turned into names.
            Object currentValues[] = metadata.getPropertyValues(bean, EntityMode.POJO);  // current property values
            Object[] previousValues = beanEntry.getLoadedState();     // snapshot from last sync
            int[] changed = persister.findDirty(currentValues, previousValues, bean, sessionImplementor);

            if (changed != null && changed.length > 0) {
                List<String> result = new ArrayList<>();
                String[] propertyNames = metadata.getPropertyNames();

                for (int changedIndex: changed) {
                    result.add(propertyNames[changedIndex]);
                }

                DIFLogger.getLogger().debug("Entity " + bean.getClass().getSimpleName() + " has " + changed.length + " attributes changed!");

                return result;
            }
        }
        else {
            return null;
        }

        return null;
    }
	
	public static <T extends IBeanAttributesDataSet> List<Difference> compareListsByFieldAttributesAndReturnDifferences(List<T> list1, List<T> list2, DataSetAttributeDefinition... fieldAttributes) throws DataSetException, InstantiationException, IllegalAccessException {
	    List<Difference> differences = new ArrayList<>();

	    // When the sizes differ, the result is a single 'List size' difference with both sizes,
	    // and no items are compared.
	    if (list1.size() != list2.size()) {
	        differences.add(new Difference("List size", "Tamanho da lista/Size", String.valueOf(list1.size()), String.valueOf(list2.size())));

	        return differences;
	    }

	    Set<Integer> matchedIndices = new HashSet<>();

	    // Matching is greedy. Each list1 item pairs with the first list2 item that is not yet
	    // paired and shows no differences on the given attributes. Each unpaired list1 item, then
	    // each unpaired list2 item, adds one difference. Example: [A, A] against [A, B] pairs the
	    // first A, leaves the second A and B unpaired, and reports both.
	    for (T obj1 : list1) {
	        boolean equalValues = false;
	        
	        for (int i = 0; i < list2.size(); i++) {
	            if (!matchedIndices.contains(i)) {
	                T obj2 = list2.get(i);
	                
	                List<Difference> objDifferences = obj1.getDifferences(obj2, true, true, fieldAttributes);
	                
	                if (objDifferences.isEmpty()) {
	                    equalValues = true;
	                    matchedIndices.add(i);
	                    break;
	                }
	            }
	        }

	        if (!equalValues) {
	            differences.add(new Difference("Object", "Nenhum objeto correspondente encontrado em list2/No matching object found in list2", obj1.toString(), ""));
	        }
	    }

	    for (int i = 0; i < list2.size(); i++) {
	        if (!matchedIndices.contains(i)) {
	            differences.add(new Difference("Object", "Nenhum objeto correspondente encontrado em list1/No matching object found in list1", "", list2.get(i).toString()));
	        }
	    }

	    return differences;
	}

	public static <T extends IBeanAttributesDataSet> boolean compareListsByFieldAttributes(List<T> list1, List<T> list2, DataSetAttributeDefinition... fieldAttributes) throws DataSetException, InstantiationException, IllegalAccessException {
	    // Uses the same greedy pairing as compareListsByFieldAttributesAndReturnDifferences but
	    // stops at the first list1 item without a partner. With equal sizes, and each pairing
	    // using a distinct list2 index, pairing every list1 item also pairs every list2 item, so
	    // true means the lists match one to one.
	    if (list1.size() != list2.size()) {
	        return false;
	    }

	    Set<Integer> matchedIndices = new HashSet<>();

	    for (T obj1 : list1) {
	    	boolean equalValues = false;
	        
	        for (int i = 0; i < list2.size(); i++) {
	            if (!matchedIndices.contains(i)) {
	                T obj2 = list2.get(i);
	                
	                if (obj1.hasEqualValues(obj2, true, true, fieldAttributes)) {
	                    equalValues = true;
	                    matchedIndices.add(i);
	                    break;
	                }
	            }
	        }

	        if (!equalValues) {
	            return false;
	        }
	    }

	    return true;
	}

}
