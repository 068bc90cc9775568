/*
 * Wraps an arbitrary read-only SQL query as a dataset of generic attribute beans and runs it over
 * a plain JDBC connection or a Hibernate session's connection. A request's SQL is built in stages:
 * processQueryPart adds the WHERE part from filters and filter sets, getSQLNoOrder wraps it as a
 * subselect aliased main with the select list, and executeQuery adds ORDER BY and dialect paging.
 * executeJDBCQuery then turns each row into a bean for a list processor. Column definitions come
 * from result set metadata on first execution and are cached statically by base SQL text. With a
 * session, checkTransactionStart begins a transaction when none is active and flags it, so the
 * commit helper closes only transactions this instance opened; insert, update and delete are
 * refused.
 */
package pt.bratevex.dif.model.sql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.hibernate.Session;
import org.hibernate.context.ThreadLocalSessionContext;
import org.hibernate.jdbc.util.BasicFormatterImpl;

import pt.bratevex.dif.dem.managers.impl.UsageIssuesManagerImpl;
import pt.bratevex.dif.dem.objects.issues.IssueScope;
import pt.bratevex.dif.dem.objects.issues.IssueType;
import pt.bratevex.dif.dem.objects.issues.UsageIssue;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.model.dataset.AbstractDataSet;
import pt.bratevex.dif.model.dataset.ConditionOperator;
import pt.bratevex.dif.model.dataset.DataSetCacheManager;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterSet;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.model.dataset.IListProcessor;
import pt.bratevex.dif.model.dataset.ListDataSet;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.dataset.Sort;
import pt.bratevex.dif.model.dataset.SortMode;
import pt.bratevex.dif.model.hibernate.DIFModel;
import pt.bratevex.dif.model.hibernate.DIFModelFieldAttributes;
import pt.bratevex.dif.startup.DIFStartupConfiguration;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.dif.utils.logging.LoggingConfiguration;
import pt.bratevex.log.LogLevel;
import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.BeanInspector;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;

/**
 * DataSet object for arbitrary SQL queries
 */
public class SQLDataSet extends AbstractDataSet<GenericBeanAttributes> {

    /**
     * Message passed to throwUnsuportedOperationException by all three DML overrides.
     */
    protected static final String DML_NOT_ALLOWED = "DML operations are not supported in SQL Datasets";

    /**
     * Cache for {@link AttributeDefinition}s. Avoids query execution when detecting those for long queries
     */
    private static final ConcurrentHashMap<String, CaseInsensitiveHashMap<AttributeDefinition>> attributeDefinitionsForSQLCache = new ConcurrentHashMap<String, CaseInsensitiveHashMap<AttributeDefinition>>();

    /**
     * Shared by every instance; reportLog falls back to it whenever no per-instance interceptor is
     * set.
     */
    private static final ISQLTraceInterceptor defaultTraceInterceptor = new SQLTraceLogger(null);

    /**
     * Exact, case-sensitive alias strings that are wrapped in the dialect's alias delimiter when
     * they appear in sorts, filters or the selected field list.
     */
    private final List<String> columnAliasesWithCommas = new ArrayList<String>();
    /**
     * Constant false, so isCompositeID returns false and setCompositeIdValues always takes its
     * single-id branch.
     */
    private final boolean compositeID = false;
    /**
     * When true, query() and countSQLQueryRecords are served from DataSetCacheManager instead of
     * new SQL.
     */
    private boolean cacheResults;
    protected Connection connection;
    /**
     * Filled lazily by getCompositeKeys from idAttribute on first use and never refreshed
     * afterwards.
     */
    private String[] compositeFieldNames = null;
    private boolean forceDebugSQL = false;
    /**
     * When non-null, getConnection takes the connection from this session, not from the connection
     * field.
     */
    protected Session hibernateSession = null;
    private String queryBaseSQL;
    private SQLDialect sqlDialect;
    /** Interceptor for capturing the SQL logs*/
    private ISQLTraceInterceptor traceInterceptor;
    /**
     * Set only by checkTransactionStart when it begins a transaction itself;
     * checkTransactionCommit commits only while it is set.
     */
    private boolean closeTransaction = false;
    /**
     * Searched in insertion order by detectAttributeDefinition; the first table with matching
     * field attributes supplies the column description.
     */
    private final List<String> tablesToParseColumnNamesFrom = new ArrayList<String>();

    public SQLDataSet(Connection connection, String queryBaseSQL, SQLDialect sqlDialect) {
        this(connection, queryBaseSQL, sqlDialect, false);
    }

    /**
     * Plain JDBC variant; no transaction is started here, so commit and rollback are left to the
     * caller's connection settings.
     */
    public SQLDataSet(Connection connection, String queryBaseSQL, SQLDialect sqlDialect, boolean cacheResults) {
        super(GenericBeanAttributes.class);
        initialize(connection, queryBaseSQL, sqlDialect, cacheResults);
    }

    public SQLDataSet(Session session, String queryBaseSQL, SQLDialect sqlDialect) {
        this(session, queryBaseSQL, sqlDialect, false);
    }

    /**
     * The dialect is derived from the session instead of passed in.
     */
    public SQLDataSet(Session session, String queryBaseSQL) {
        this(session, queryBaseSQL, SQLDialect.getDialect(session), false);
    }

    /**
     * Session variant; initialize begins a transaction at once if the session has none active.
     */
    public SQLDataSet(Session session, String queryBaseSQL, SQLDialect sqlDialect, boolean cacheResults) {
        super(GenericBeanAttributes.class);
        initialize(session, queryBaseSQL, sqlDialect, cacheResults);
    }

    /**
     * Rejects aliases containing a space only for MySQL; the alias is stored unchanged and later
     * matched by exact string equality.
     */
    public void addColumnAliasesWithCommas(String columnAlias) throws DataSetException {
        if (columnAlias.contains(" ") && getSqlDialect() == SQLDialect.MySQL) {
            throw new DataSetException("SQLDataSet querys for MySQL Dialect do not support alias containing spaces!");
        }
        columnAliasesWithCommas.add(columnAlias);
    }

    /**
     * The flag is cleared even when nothing is committed, so a later call cannot commit a
     * transaction this instance did not open.
     */
    protected void checkTransactionCommit() {
        if (closeTransaction && hibernateSession != null && hibernateSession.isOpen()) {
            hibernateSession.getTransaction().commit();
        }

        closeTransaction = false;
    }

    /**
     * Unlike commit, this rolls back any open session transaction regardless of who began it; on a
     * plain connection it rolls back only when auto-commit is off, wrapping any SQLException.
     */
    protected void checkTransactionRollback() throws DataSetException {
        closeTransaction = false;

        if (hibernateSession != null) {
            if (hibernateSession.isOpen()) {
                hibernateSession.getTransaction().rollback();
            }
        } else {
            try {
                if (!getConnection().getAutoCommit()) {
                    getConnection().rollback();
                }
            } catch (SQLException e) {
                throw new DataSetException(e);
            }
        }
    }

    /**
     * Does nothing for plain JDBC connections; for a session it first replaces a closed session,
     * then ensures an active transaction.
     */
    protected void checkTransactionStart() {
        if (hibernateSession != null) {
            if (!hibernateSession.isOpen()) {
                // The stored session is replaced, so later getConnection calls return the new
                // session's connection.
                hibernateSession = hibernateSession.getSessionFactory().getCurrentSession();

                /*
                 * If the current session is still not open, unbind it from the ThreadLocalSessionContext and get a
                 * new one.
                 */
                if (!hibernateSession.isOpen()) {
                    // Unbinding makes getCurrentSession create a new session instead of returning
                    // the same closed one.
                    ThreadLocalSessionContext.unbind(hibernateSession.getSessionFactory());
                    hibernateSession = hibernateSession.getSessionFactory().getCurrentSession();
                }
            }

            // Only a transaction begun here is flagged, so a transaction owned by the caller is
            // never committed by this class.
            if ((hibernateSession.getTransaction() == null) || (!hibernateSession.getTransaction().isActive())) {
                closeTransaction = true;
                hibernateSession.beginTransaction();
            }
        }
    }

    @Override
    public long countQueryRecords(Query<GenericBeanAttributes> query) throws DataSetException {
        // Counts the filtered query with its selected fields and distinct flag applied but without
        // ORDER BY or paging.
        return countSQLQueryRecords(getSQLNoOrder(query, false, true));
    }

    protected long countSQLQueryRecords(String queryStr) throws DataSetException {
        // With caching on, the count is the size of the cached list, which is built on demand if
        // missing.
        if (cacheResults) {
            // If result is cached, resolve using a list
            ListDataSet<GenericBeanAttributes> cachedListDataSet = (ListDataSet<GenericBeanAttributes>) DataSetCacheManager
                    .getInstance().getCacheData(this);

            if (cachedListDataSet == null) {
                // query() stores the full result in DataSetCacheManager as a side effect, so the
                // lookup below can now find it.
                query().asList(); // This will automatically cache whatever is in the 'query' object

                cachedListDataSet = (ListDataSet<GenericBeanAttributes>) DataSetCacheManager
                        .getInstance().getCacheData(this);
            }

            // If the cache still returns nothing, counting falls through to running SQL.
            if (cachedListDataSet != null) {
                return cachedListDataSet.size();
            }
        }

        Statement stmt = null;

        try {
            checkTransactionStart();
            stmt = getConnection().createStatement();
            // TODO eventually evaluate subquery efficiency here in COUNT
            if (queryStr.toLowerCase().startsWith("select ")) {
                queryStr = "(" + queryStr + ") recs";
            }
            // Example: "select a from t" becomes "select count(*) from (select a from t) recs".
            queryStr = "select count(*) from " + queryStr;

            if (LoggingConfiguration.getDebugModelIfInitialized() || isForceDebugSQL()) {
                reportLog(queryStr);
            }

            ResultSet rs = stmt.executeQuery(queryStr);
            // A count(*) always yields exactly one row, so the first row is read without checking.
            rs.next();
            Long count = rs.getLong(1);
            // Closes the statement through the result set, then the result set itself.
            rs.getStatement().close();
            rs.close();
            checkTransactionCommit();
            return count;
        } catch (SQLException e) {
            // On failure the statement is closed, any transaction is rolled back, the query is
            // logged and the error is wrapped.
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            checkTransactionRollback();
            // Only report if it wasn't already debugged
            if (!LoggingConfiguration.getDebugModelIfInitialized()) {
                DIFLogger.getLogger().info(
                        "Following query has errors and throwed: " + e.getMessage() + "\n" + "       "
                                + new BasicFormatterImpl().format(queryStr).replaceAll("\n", "\n       "));
            }
            throw new DataSetException(e);
        }
    }

    @Override
    protected boolean deleteSpecific(GenericBeanAttributes instance) throws DataSetException {
        // Every write operation is refused; the return value is only there to satisfy the
        // signature.
        throwUnsuportedOperationException(DML_NOT_ALLOWED);
        return false;
    }

    @Override
    protected void detectAttributeDefinition() {
        // The key is the exact base SQL text, so queries that differ only in whitespace are
        // detected separately.
        if (attributeDefinitionsForSQLCache.containsKey(getQueryBaseSQL())) {
            attributesDefinition = attributeDefinitionsForSQLCache.get(getQueryBaseSQL());
        } else {
            try {
                isForceDebugSQL();

                // Runs the query through a QuerySQLDataSet with interceptors bypassed;
                // executeJDBCQuery fills attributesDefinition from the result set metadata as a
                // side effect.
                new QuerySQLDataSet(this).filterResults(0, -1).setBypassInterceptors(true).asList();

                // Only a successful detection is cached; after an error the definition stays null
                // and the next call tries again.
                if (attributesDefinition != null) {
                    attributeDefinitionsForSQLCache.put(getQueryBaseSQL(), attributesDefinition);
                }
            } catch (DataSetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a new case-insensitive map and assigns it only at the end, so a SQLException midway
     * leaves the previous definition in place.
     */
    protected void detectAttributeDefinition(ResultSet resultSet) throws SQLException {
        CaseInsensitiveHashMap<AttributeDefinition> tempAttributesDef = new CaseInsensitiveHashMap<AttributeDefinition>();

        ResultSetMetaData rsMetaData = resultSet.getMetaData();
        for (int i = 1; i <= rsMetaData.getColumnCount(); i++) {
            // A column named rownum_ in any case is left out of the definitions.
            if (!rsMetaData.getColumnName(i).equalsIgnoreCase("rownum_")) {
                String columnID = rsMetaData.getColumnName(i);
                // Example: "CUSTOMER_ID" becomes "customer_id" before camelCaseToString builds the
                // description; a mixed-case "customerId" is kept as is.
                String columnName = columnID.equals(columnID.toUpperCase()) ? columnID.toLowerCase() : columnID;

                AttributeDefinition def = new AttributeDefinition(columnID).setDescription(StringUtils
                        .camelCaseToString(columnName));

                try {
                    String className = rsMetaData.getColumnClassName(i);
                    // Decimal columns with scale 0 are typed as Long, so integer numeric columns
                    // read as whole numbers; other decimals keep BigDecimal.
                    if (BigDecimal.class.getCanonicalName().equals(className) && (rsMetaData.getScale(i) == 0)) {
                        def.setType(Long.class);
                    } else {
                        def.setType(Class.forName(className));
                    }
                } catch (ClassNotFoundException e) {
                    // A column class that cannot be loaded falls back to Object.
                    def.setType(Object.class);
                }

                if (!tablesToParseColumnNamesFrom.isEmpty()) {
                    for (String tableName : tablesToParseColumnNamesFrom) {
                        DIFModelFieldAttributes tableFieldAttr = DIFModel.getFieldAttributes(tableName,
                                columnID);
                        // A schema-qualified name is retried without its prefix, e.g. "sch.orders"
                        // becomes "orders".
                        if ((tableFieldAttr == null) && tableName.contains(".")) {
                            tableName = tableName.substring(tableName.indexOf(".") + 1);
                            tableFieldAttr = DIFModel.getFieldAttributes(tableName, columnID);
                        }
                        // The first table that knows the column wins and overrides the description
                        // built from the column name.
                        if (tableFieldAttr != null) {
                            columnName = tableFieldAttr.getTitle();
                            def.setDescription(tableFieldAttr.getDescription());
                            break;
                        }
                    }
                }
                // The key is the raw metadata column name; lookups ignore case because of the map
                // type.
                tempAttributesDef.put(rsMetaData.getColumnName(i), def);
            }
        }
        attributesDefinition = tempAttributesDef;
    }

    /**
     * Shared row loop for all queries: logs when debugging, starts a transaction if needed, runs
     * the statement, detects definitions on first run and passes each row to the processor.
     */
    @SuppressWarnings("unchecked")
    protected void executeJDBCQuery(Query<GenericBeanAttributes> query, String queryString,
            IListProcessor<?> listProcessor) throws DataSetException {
        // Report the query when debugging is enabled
        if (LoggingConfiguration.getDebugModelIfInitialized() || isForceDebugSQL()) {
            reportLog(queryString);
        }

        Statement stmt = null;
        ResultSet rs = null;

        try {
            checkTransactionStart();
            stmt = getConnection().createStatement();

            // A fetch size is set only when the processor asks for one; otherwise the driver
            // default applies.
            if (listProcessor.getFetchPageSize() != null) {
                stmt.setFetchSize(listProcessor.getFetchPageSize());
            }

            rs = stmt.executeQuery(queryString);
            // The first execution of this instance derives the column definitions from this result
            // set.
            if (!isAttributeDefinitionInitialized()) {
                detectAttributeDefinition(rs);
            }
            // One definitions wrapper is shared by every bean produced in this run.
            SQLDataSetAttributesDefinition attrDefs = new SQLDataSetAttributesDefinition(getAttributesDefinition());

            while (rs.next()) {
                // Passing null reads every defined attribute; explicit fields are read only for
                // distinct queries or selected-field queries with a non-empty list, mirroring the
                // select list built in getSQLNoOrder.
                GenericBeanAttributes bean = resultSetToBean(rs, !query.isDistinct()
                        && (!query.isReturnOnlySelectedFields() || query.getFields().isEmpty()) ? null : query
                        .getFields());
                bean.setDefinitions(attrDefs);

                try {
                    // The object array follows the order of the query's field list.
                    if (listProcessor.needsToConvertBeansToObjectArray()) {
                        listProcessor.processRecord(bean.toObjectArray(query.getFields()));
                    } else {
                        listProcessor.processRecord(bean);
                    }
                } catch (Exception e) {
                    // A processor failure closes the statement and result set, rolls back only if
                    // this instance began the transaction, then wraps the error.
                    stmt.close();
                    rs.close();
                    if (closeTransaction) {
                        checkTransactionRollback();
                    }
                    throw new DataSetException(e);
                }
            }

            stmt.close();
            rs.close();
            checkTransactionCommit();
        } catch (SQLException e) {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
            checkTransactionRollback();
            // Only report if it wasn't already debugged
            if (!LoggingConfiguration.getDebugModelIfInitialized()) {
                DIFLogger.getLogger().info(
                        "Following query has errors and throwed: " + e.getMessage() + "\n" + "       "
                                + new BasicFormatterImpl().format(queryString).replaceAll("\n", "\n       "));
            }
            throw new DataSetException(e);
        }
    }

    @Override
    public void executeQuery(Query<GenericBeanAttributes> query, IListProcessor<?> listProcessor)
            throws DataSetException {
        // In developer or testing mode these unsupported flags record a usage issue and abort with
        // a RuntimeException; otherwise they are only logged and the query runs as if the flags
        // were off.
        if (query.isDistinctEntities() || query.isFilterOnlyRootEntities()) {
            BusinessException exception = new BusinessException(
                    "The  \"distinctEntities\" and the \"filterOnlyRootEntities\" aren't supported !");

            exception.addToExceptionContext("DataSet", query.getDataSet());

            if (DIFStartupConfiguration.getDeveloperMode() || DIFStartupConfiguration.getTestingMode()) {

                UsageIssue issue = new UsageIssue();

                issue.setIssueScope(IssueScope.RUNTIME);
                issue.setIssueType(IssueType.ERROR);
                issue.setIssueDescription(exception.getRenderedExceptionContext());
                // The stack trace of a fresh exception records where the unsupported query was run
                // from.
                issue.setLocation(ExceptionUtils.getFullStackTrace(new Exception()));

                UsageIssuesManagerImpl.getInstance().addIssue(issue);

                throw new RuntimeException(exception);
            } else {
                exception.log(LogLevel.ERROR);
            }
        }

        // Filters and field selection are applied; ordering is added below so that it sits outside
        // the main subselect.
        StringBuffer sqlQuery = new StringBuffer(getSQLNoOrder(query, true, true));

        // Put the order by here
        if (!query.getSorts().isEmpty()) {
            String sortClause = null;

            // Example: sorts name ascending and registered alias "total value" descending give
            // "\nORDER BY name, Dtotal valueD desc", where D is the dialect's alias delimiter.
            for (Sort sort : query.getSorts()) {
                if (sortClause == null) {
                    sortClause = "\nORDER BY ";
                } else {
                    sortClause += ", ";
                }

                String sortAttribute = sort.getAttribute();

                if (getColumnAliasesWithCommas().contains(sortAttribute)) {
                    sortAttribute = getSqlDialect().getColumnAliasStringDelimiter() + sortAttribute
                            + getSqlDialect().getColumnAliasStringDelimiter();
                }

                if (sort.getMode().equals(SortMode.ASCENDING)) {
                    sortClause += sortAttribute;
                } else {
                    sortClause += sortAttribute + " desc";
                }
            }

            sqlQuery.append(sortClause);
        }

        // Put the pagination using the appropriate dialect
        sqlQuery = getSqlDialect().getRecordPagingFilter(sqlQuery, null, query.getFirstRecord(),
                query.getLastRecord(), false);

        executeJDBCQuery(query, sqlQuery.toString(), listProcessor);
    }

    @Override
    public GenericBeanAttributes get(String id) throws DataSetException {
        // Looks the record up through a column that must be named id; singleValue decides what
        // happens when zero or several rows match.
        Query<GenericBeanAttributes> query = query();
        query.addFilter(new Filter("id", FilterType.EQUALS, id));

        return query.singleValue();
    }

    public List<String> getColumnAliasesWithCommas() {
        return columnAliasesWithCommas;
    }

    /**
     * Example: an idAttribute of "a,b" gives ["a", "b"]; surrounding spaces are not trimmed.
     */
    public String[] getCompositeKeys() {
        if (compositeFieldNames == null) {
            compositeFieldNames = idAttribute.split(",");
        }

        return compositeFieldNames;
    }

    /**
     * The session is asked on every call, so after checkTransactionStart swaps the session the new
     * connection is returned.
     */
    public Connection getConnection() {
        if (hibernateSession == null) {
            return connection;
        }
        return hibernateSession.connection();
    }

    protected void setConnection(Connection connection) {
        this.connection = connection;
    }

    /**
     * Joins the filters with the operator name, e.g. "a = 1\nOR b = 2"; an empty list yields an
     * empty buffer.
     */
    protected StringBuffer getFilterSQL(Query<GenericBeanAttributes> query, List<Filter> filters,
            ConditionOperator conditionOperator) throws DataSetException {
        boolean isFirst = true;
        StringBuffer sqlExpression = new StringBuffer();

        for (Filter filter : filters) {
            if (isFirst) {
                isFirst = false;
            } else {
                sqlExpression.append("\n" + conditionOperator.name() + " ");
            }

            String fieldName = filter.getAttributeName();
            // Each filter renders itself using the query's definition for that attribute and the
            // current dialect.
            String filterSQL = filter.getSQLExpresionRepresentation(query.getAttributesDefinition().get(
                    fieldName), getSqlDialect());

            if (getColumnAliasesWithCommas().contains(fieldName)) {
                // replaceAll treats the field name as a regular expression and quotes every
                // occurrence in the filter text, including any inside a compared value.
                filterSQL = filterSQL.replaceAll(fieldName, getSqlDialect().getColumnAliasStringDelimiter()
                        + fieldName + getSqlDialect().getColumnAliasStringDelimiter());
            }

            sqlExpression.append(filterSQL);
        }

        return sqlExpression;
    }

    /**
     * Recursive: each set becomes one parenthesized group, e.g. "(f1\nOR f2\nOR (g1\nAND g2))"; a
     * set with no filters and no subsets yields an empty buffer.
     */
    protected StringBuffer getFilterSetSQL(Query<GenericBeanAttributes> query,
            FilterSet<GenericBeanAttributes> filterSet) throws DataSetException {
        boolean isFirst = true;
        StringBuffer sqlExpression = new StringBuffer();

        if (!filterSet.getFilters().isEmpty() || !filterSet.getFilterSets().isEmpty()) {
            sqlExpression.append("(");
            if (!filterSet.getFilters().isEmpty()) {
                sqlExpression.append(getFilterSQL(query, filterSet.getFilters(), filterSet.getOperator()));
                isFirst = false;
            }

            if (!filterSet.getFilterSets().isEmpty()) {
                for (FilterSet<GenericBeanAttributes> innerFilterSet : filterSet.getFilterSets()) {
                    if (isFirst) {
                        isFirst = false;
                    } else {
                        // Inner sets are joined with the outer set's operator, not their own.
                        sqlExpression.append("\n" + filterSet.getOperator().name() + " ");
                    }

                    sqlExpression.append(getFilterSetSQL(query, innerFilterSet));
                }
            }

            sqlExpression.append(")");
        }

        return sqlExpression;
    }

    public String getQueryBaseSQL() {
        return queryBaseSQL;
    }

    protected void setQueryBaseSQL(String queryBaseSQL) {
        this.queryBaseSQL = queryBaseSQL;
    }

    /*
     * select <fields> from (<your query>) main where filters...
     */
    private String getSQLNoOrder(Query<GenericBeanAttributes> query, boolean filterLines, boolean processFields)
            throws DataSetException {
        // With filters, processQueryPart has already closed the subselect and added the WHERE
        // part.
        StringBuffer sqlQuery = new StringBuffer(processQueryPart(query));
        String fieldList;

        // An explicit column list is used only when fields are processed, the query is distinct or
        // returns only selected fields, and the field list is non-empty.
        if (processFields
                && (query.isReturnOnlySelectedFields() || query.isDistinct()) && !query.getFields().isEmpty()) {

            List<String> aliasParsedFieldList = new ArrayList<String>();

            for (String fieldName : query.getFields()) {
                aliasParsedFieldList.add(getColumnAliasesWithCommas().contains(fieldName) ? getSqlDialect()
                        .getColumnAliasStringDelimiter() + fieldName + getSqlDialect().getColumnAliasStringDelimiter()
                        : fieldName);
            }

            fieldList = CollectionUtils.listToCommaSeparatedString(aliasParsedFieldList);
        } else {
            // Otherwise all columns of the subselect are returned, e.g. "select distinct * from
            // (...) main" for a distinct query without fields.
            fieldList = "*";
        }

        if (query.isDistinct()) {
            fieldList = "distinct " + fieldList;
        }

        sqlQuery.insert(0, "select " + fieldList + " from (\n");
        // The subselect is closed here only when processQueryPart did not close it; both checks
        // must stay the same.
        if (query.getFilters().isEmpty() && query.getFilterSets().isEmpty()) {
            sqlQuery.append(") main");
        }

        return sqlQuery.toString();
    }

    public SQLDialect getSqlDialect() {
        return sqlDialect;
    }

    /**
     * Returns an interceptor that will receive trace information logged.
     */
    public ISQLTraceInterceptor getTraceInterceptor() {
        return traceInterceptor;
    }

    /**
     * Enables a trace interceptor that will receive trace information logged.
     */
    public void setTraceInterceptor(ISQLTraceInterceptor traceInterceptor) {
        this.traceInterceptor = traceInterceptor;
    }

    protected void initialize(Connection connection, String queryBaseSQL, SQLDialect sqlDialect,
            boolean cacheResults) {
        this.connection = connection;
        this.queryBaseSQL = queryBaseSQL;
        this.sqlDialect = sqlDialect;
        // Filter sets are always enabled for SQL datasets.
        this.allowFilterSets = true;
        this.cacheResults = cacheResults;
    }

    protected void initialize(Session session, String queryBaseSQL, SQLDialect sqlDialect, boolean cacheResults) {
        hibernateSession = session;
        // The transaction is begun before the connection is read, because checkTransactionStart
        // may replace a closed session.
        checkTransactionStart();
        initialize(hibernateSession.connection(), queryBaseSQL, sqlDialect, cacheResults);
    }

    @Override
    public GenericBeanAttributes insertSpecific(GenericBeanAttributes instance,
            boolean forceRefreshFromPersistence) throws DataSetException {
        throwUnsuportedOperationException(DML_NOT_ALLOWED);
        return null;
    }

    @Override
    public boolean isAllowSQLFilter() {
        return true;
    }

    protected boolean isAttributeDefinitionInitialized() {
        // Null until detection runs, either through detectAttributeDefinition or on the first
        // executeJDBCQuery.
        return attributesDefinition != null;
    }

    @Override
    public boolean isCompositeID() {
        return compositeID;
    }

    public boolean isForceDebugSQL() {
        return forceDebugSQL;
    }

    public void parseColumnNamesFrom(String... tableNames) {
        // Names are appended, so repeated calls add tables and duplicates are kept.
        tablesToParseColumnNamesFrom.addAll(Arrays.asList(tableNames));
    }

    protected String processQueryPart(Query<GenericBeanAttributes> query) throws DataSetException {
        // The query must be a QuerySQLDataSet; its SQL, not necessarily the base SQL, is the inner
        // statement.
        StringBuffer sqlQuery = new StringBuffer(((QuerySQLDataSet) query).getQuerySQL());
        boolean isFirst = true;

        if (!query.getFilters().isEmpty() || !query.getFilterSets().isEmpty()) {
            // Closes the subselect opened by getSQLNoOrder and starts the WHERE part, e.g. "<sql>)
            // main \nWHERE a = 1\nAND (b = 2\nOR c = 3)".
            sqlQuery.append(") main \nWHERE ");
        }

        if (!query.getFilters().isEmpty()) {
            if (isFirst) {
                isFirst = false;
            } else {
                sqlQuery.append("\nAND ");
            }

            // Top-level filters are always combined with AND, and each filter set is ANDed after
            // them.
            sqlQuery.append(getFilterSQL(query, query.getFilters(), ConditionOperator.AND));
        }

        for (FilterSet<GenericBeanAttributes> filterSet : query.getFilterSets()) {
            if (isFirst) {
                isFirst = false;
            } else {
                sqlQuery.append("\nAND ");
            }

            sqlQuery.append(getFilterSetSQL(query, filterSet));
        }

        return sqlQuery.toString();
    }

    @Override
    public Query<GenericBeanAttributes> query() throws DataSetException {
        // The first call caches a full result from a fresh QuerySQLDataSet; later queries run
        // against that in-memory list.
        if (cacheResults) {
            ListDataSet<GenericBeanAttributes> cachedListDataSet = (ListDataSet<GenericBeanAttributes>) DataSetCacheManager
                    .getInstance().getCacheData(this);

            if (cachedListDataSet == null) {
                cachedListDataSet = DataSetCacheManager.getInstance().cache(this, new QuerySQLDataSet(this));
            }

            if (cachedListDataSet != null) {
                // If caching returned nothing, a normal SQL-backed query is returned instead.
                return cachedListDataSet.query();
            }
        }

        return new QuerySQLDataSet(this);
    }

    /**
     * Reports the formatted SQL query to the trace interceptor.
     *
     * @param sqlQuery
     */
    protected void reportLog(String sqlQuery) {
        // Formats the SQL and indents every continuation line by seven spaces.
        String logInfo = new BasicFormatterImpl().format(sqlQuery).replaceAll("\n", "\n       ");

        if (traceInterceptor != null) {
            traceInterceptor.reportSQLQuery(logInfo);
        } else {
            defaultTraceInterceptor.reportSQLQuery(logInfo);
        }
    }

    protected GenericBeanAttributes resultSetToBean(ResultSet resultSet, List<String> attributes)
            throws SQLException {
        if (attributes == null) {
            // Null means read every attribute currently in the definitions.
            attributes = new ArrayList<String>(getAttributeList());
        }

        GenericBeanAttributes bean = new GenericBeanAttributes();

        for (String fieldName : attributes) {
            // Values are read by column label, so each name must match a column in the select
            // list.
            Object value = resultSet.getObject(fieldName);

            /*
             * clobs are read as strings
             */
            if ((value != null) && value.getClass().getName().toLowerCase().contains("clob")) {
                value = resultSet.getString(fieldName);
            }

            bean.setAttribute(fieldName, value);
        }

        return bean;
    }

    protected GenericBeanAttributes setCompositeIdValues(GenericBeanAttributes instance, String compositeId) {
        if (isCompositeID()) {
            // Composite ids are split on ':' and assigned to the keys by position, so the id needs
            // at least as many parts as there are keys.
            String[] compositeKeyValues = compositeId.split(":");

            if (instance.getAttribute("id") == null) {
                instance = (GenericBeanAttributes) BeanInspector.instantiateAttributePath("id", instance);
            }

            IBeanAttributes beanID = (IBeanAttributes) instance.getAttribute("id");

            for (int i = 0; i < getCompositeKeys().length; i++) {
                beanID.setAttributeFromString(getCompositeKeys()[i], compositeKeyValues[i]);
            }

            instance.setAttribute("id", beanID);
        } else {
            // With a single id the whole string is converted to the idAttribute's type.
            instance.setAttributeFromString(idAttribute, compositeId);
        }

        return instance;
    }

    public void setForceDebugSQL(boolean forceDebugSQL, ISQLTraceInterceptor traceInterceptor) {
        // A null interceptor here makes reportLog use the shared default logger.
        this.forceDebugSQL = forceDebugSQL;
        this.traceInterceptor = traceInterceptor;
    }

    @Override
    public long size() throws DataSetException {
        // Counts the base SQL without any filters; since it normally starts with "select ", it is
        // counted as a subselect.
        return countSQLQueryRecords(getQueryBaseSQL());
    }

    @Override
    public GenericBeanAttributes updateSpecific(GenericBeanAttributes instance) throws DataSetException {
        // Updates are refused like every other write.
        throwUnsuportedOperationException(DML_NOT_ALLOWED);
        return null;
    }
}
