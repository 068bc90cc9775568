/*
 * Hands out one JDBC connection per thread per data source and releases them at the end of a
 * request. Factories are cached in a static map keyed either by JNDI name or by url-username. Each
 * factory wraps either a JNDI DataSource or a c3p0 pool built from credentials, and is linked to
 * the DataSourceConnectionsStats under the same key. getConnection caches the calling thread's
 * connection and records its open time. cleanUpConnectionsForCurrentThread then walks every
 * factory, logs busy time, ends the transaction, closes the connection and forgets the thread's
 * entry. Optional connect and disconnect SQL run with the current audit user filled in as the
 * userid template parameter.
 */
package pt.bratevex.dif.model.jdbc;

import com.mchange.v2.c3p0.DataSources;

import java.beans.PropertyVetoException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.objects.issues.IssueType;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.startup.DIFStartupConfiguration;
import pt.bratevex.dif.utils.logging.AuditContext;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.dif.utils.logging.performance.PerformanceLoggerConfiguration;
import pt.bratevex.dif.utils.templates.TemplateUtils;
import pt.bratevex.log.LogLevel;
import pt.bratevex.utils.common.StringUtils;

public class DatabaseSessionFactory {

	private static Map<String, DatabaseSessionFactory> instances   = new ConcurrentHashMap<String, DatabaseSessionFactory>();

	/**
	 * Releases this thread's connection from every factory: records busy time, runs any disconnect
	 * SQL, commits or rolls back unless autocommit is on, and closes unless already closed, also when
	 * one of these fails; a failure is reported to the context. The close flag is not read.
	 */
	public static void cleanUpConnectionsForCurrentThread(IDIFContext context, boolean success, boolean close, boolean reportToLog) {

		// Every factory is visited because one thread may hold a connection in each.
		for (Map.Entry<String, DatabaseSessionFactory> databaseSessionEntry : instances.entrySet()) {
			Connection conn = databaseSessionEntry.getValue().connectionsByThread.get(Thread.currentThread());

			if (conn != null) {
				// The open time is read and dropped together; opened at 1000 and cleaned up at
				// 1250 gives 250 ms logged as busy time.
				Long opennedTime = databaseSessionEntry.getValue().openedConnections.get(conn);

				databaseSessionEntry.getValue().openedConnections.remove(conn);

				if (opennedTime != null) {
					long busyTime = (System.currentTimeMillis() - opennedTime);
					databaseSessionEntry.getValue().connectionsStats.getStatsCollector().logClose(busyTime);
				}

				try {
					// An already closed connection gets no disconnect SQL, commit or rollback;
					// only its bookkeeping is cleared.
					if (!conn.isClosed()) {
						try {
							if (StringUtils.isNotBlank(databaseSessionEntry.getValue().getOnDisconnectSQL()))
								try (PreparedStatement statement = conn.prepareStatement(parseUserID(databaseSessionEntry.getValue().getOnDisconnectSQL()))) {
									statement.execute();
								}

							// With autocommit on nothing is pending. With success false, pending work is
							// rolled back; in developer mode it is also reported as a possibly missing commit.
							if (conn.getAutoCommit())
								DIFLogger.getLogger().debug("DIFModel(Database:" + databaseSessionEntry.getKey() + "): Autocommit on, nothing to commit or roll back");
							else if (success)
								conn.commit();
							else {
								if (reportToLog && DIFStartupConfiguration.getDeveloperMode()) {
									String error = "DIFModel(Database:" + databaseSessionEntry.getKey() + "): Rolled back pending transaction" + (context != null ? "Stage: " + context.getStage() : "");
									if (context != null)
										context.reportIssue("MissingCommit", IssueType.INFO, error, null, false);

									DIFLogger.getLogger().info(error);
								}
								conn.rollback();
							}
						} finally {
							conn.close();
						}
					}
				} catch (SQLException e) {
					e.printStackTrace();
					// Reported to the request, which would otherwise take its pending work as committed
					if (context != null)
						context.reportIssue("MissingCommit", IssueType.ERROR, "DIFModel(Database:" + databaseSessionEntry.getKey() + "): Connection cleanup failed Stage: " + context.getStage(), e);
				}

				// Runs even after an SQLException, so the thread's next getConnection opens a
				// fresh connection.
				databaseSessionEntry.getValue().connectionsByThread.remove(Thread.currentThread());
			}
		}
	}

	/**
	 * Synchronized, so concurrent first callers create only one factory. The JNDI lookup runs
	 * before the put, so a failed lookup caches nothing and the next call tries again. A missing
	 * Oracle driver class is only printed, and creation goes on.
	 */
	public static synchronized DatabaseSessionFactory getInstance(String dataSourceName)throws SQLException, PropertyVetoException, NamingException  {
		if (instances.get(dataSourceName) == null) {

			try {
				Class.forName("oracle.jdbc.driver.OracleDriver");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}

			DatabaseSessionFactory instance = new DatabaseSessionFactory(dataSourceName);

			Context ctx = new InitialContext();
			DataSource ds = (DataSource) ctx.lookup(dataSourceName);

			instance.setConnectionPool(ds);
			instances.put(dataSourceName, instance);

			// Uses the same key as the factory registry, so stats and factory can be matched by
			// name.
			instance.connectionsStats = DataSourceConnectionsStats.getInstance(dataSourceName, DataSourceType.DIF);

			new BusinessException("New Pool Data Source created for '" + dataSourceName + "'").addToExceptionContext("Current Pools:", instances).log(LogLevel.DEBUG);
		}
		return instances.get(dataSourceName);
	}

	/**
	 * Later puts replace earlier ones for the same key, so the map ends with maxStatements 0 and
	 * idleConnectionTestPeriod 300. maxPoolSize is 5 in developer mode and 20 otherwise.
	 */
	public static synchronized DatabaseSessionFactory getInstance(String url, String username, String password) throws SQLException, PropertyVetoException  {
		Map<Object, Object> overrides = new HashMap<Object, Object>();
		overrides.put("maxStatements", 200);
		if (DIFStartupConfiguration.getDeveloperMode())
			overrides.put("maxPoolSize", 5);
		else
			overrides.put("maxPoolSize", 20);

		overrides.put("minPoolSize", 2);
		overrides.put("timeout", 1800);
		overrides.put("acquireRetryAttempts", 4);
		overrides.put("acquireIncrement", 2);
		overrides.put("idleConnectionTestPeriod", 36000);
		overrides.put("initialPoolSize", 2);
		overrides.put("maxIdleTime", 1200);
		overrides.put("maxStatements", 0);
		overrides.put("testConnectionOnCheckout", true);
		overrides.put("idleConnectionTestPeriod", 300);
		overrides.put("preferredTestQuery", "select 1 from dual");

		return getInstance(url, username, password, overrides);
	}

	/**
	 * The cache key ignores password and configs: url "jdbc:x" with user "app" gives "jdbc:x-app".
	 * A later call with the same pair returns the existing pool whatever else it passes.
	 */
	public static synchronized DatabaseSessionFactory getInstance(String url, String username, String password, Map<Object, Object> configs) throws SQLException, PropertyVetoException  {
		String cacheName = url + '-' + username;
		if (instances.get(cacheName) == null) {
			DatabaseSessionFactory instance = new DatabaseSessionFactory(cacheName);
			try {
				Class.forName("oracle.jdbc.driver.OracleDriver");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			// The c3p0 unpooled source opens raw connections; the pooled wrapper manages them
			// using the given configs.
			DataSource ds_unpooled = DataSources.unpooledDataSource(url, username, password);
			DataSource ds_pooled = DataSources.pooledDataSource(ds_unpooled, configs);
			instance.setConnectionPool(ds_pooled);
			instances.put(cacheName, instance);

			instance.connectionsStats = DataSourceConnectionsStats.getInstance(cacheName, DataSourceType.DIF);

			new BusinessException("New Pool Data Source created for '" + url + "'").addToExceptionContext("Current Pools:", instances).log(LogLevel.DEBUG);
		}

		return instances.get(cacheName);
	}

	/**
	 * Returns the live registry, as cleanUpConnectionsForCurrentThread iterates it.
	 */
	public static Map<String, DatabaseSessionFactory> getInstances() {
		return instances;
	}

	/**
	 * Fills the userid parameter of the SQL template with the audit user bound to the current
	 * thread.
	 */
	private static String parseUserID(String sqlToExecute) {
		Map<String, String> params = new HashMap<String, String>();

		params.put("userid", AuditContext.getUserForCurrentThread());

		return TemplateUtils.parseTemplateLine(sqlToExecute, params);
	}

	/**
	 * Only unregisters the factory; its pool, cached connections and stats entry are left as they
	 * are.
	 */
	public static void removeFactory(String key) {
		instances.remove(key);
	}

	/**
	 * One connection per thread, looked up by the Thread object and removed only by cleanup.
	 */
	private final Map<Thread, Connection> connectionsByThread = Collections.synchronizedMap(new HashMap<Thread, Connection>());

	private DataSource                    connectionPool      = null;
	private String                        databaseID;
	private String                        onConnectSQL        = null;
	private String                        onDisconnectSQL     = null;

	/**
	 * Keyed by the connection object as cached, including its proxy wrapper, so cleanup finds the
	 * same key.
	 */
	private Map<Connection, Long>         openedConnections   = Collections.synchronizedMap(new HashMap<Connection, Long>());

	private DataSourceConnectionsStats    connectionsStats;



	/**
	 * Only sets the ID; getInstance registers the factory and links its pool and stats.
	 */
	public DatabaseSessionFactory(String databaseID) {
		this.databaseID = databaseID;
	}

	/**
	 * Reuses the thread's cached connection if it is still open and refreshes its open timestamp;
	 * a new connection gets its first one, from which cleanup logs its busy time.
	 */
	public Connection getConnection() throws SQLException {
		synchronized (this) {
			Connection conn = connectionsByThread.get(Thread.currentThread());

			if (conn != null && !conn.isClosed()) {
				openedConnections.put(conn, System.currentTimeMillis());
				
				DIFLogger.getLogger().debug("pt.bratevex.dif.model.jdbc.DatabaseSessionFactory: Obtained Cached JDBC connection for thread: " + Thread.currentThread());

				// Connect SQL runs again on every reuse, not only when the connection is first
				// opened.
				if (StringUtils.isNotBlank(onConnectSQL))
					try (PreparedStatement statement = conn.prepareStatement(parseUserID(onConnectSQL))) {
						statement.execute();
					}

				return conn;
			}
		}

		// The new-connection path locks on the pool object, not on this factory.
		synchronized (connectionPool) {

			DIFLogger.getLogger().debug("pt.bratevex.dif.model.jdbc.DatabaseSessionFactory: Obtaining new JDBC connection for thread: " + Thread.currentThread());

			Connection conn = connectionPool.getConnection();

			// The wrapper replaces the raw connection for everything after it, so the wrapper is
			// what gets timed, cached and later closed.
			if ( PerformanceLoggerConfiguration.getLogSlowDatabaseRequestsIfInitialized() )
				conn = new DIFDBConnectionProxy(conn, databaseID);


			// Counting and caching happen before the connect SQL, so if that SQL throws, the
			// connection stays registered and is still released by cleanup.
			connectionsStats.getStatsCollector().logOpen();
			openedConnections.put(conn, System.currentTimeMillis());

			DIFLogger.getLogger().debug("pt.bratevex.dif.model.jdbc.DatabaseSessionFactory: Obtained new JDBC connection for thread: " + Thread.currentThread());

			connectionsByThread.put(Thread.currentThread(), conn);

			if (StringUtils.isNotBlank(onConnectSQL))
				try (PreparedStatement statement = conn.prepareStatement(parseUserID(onConnectSQL))) {
					statement.execute();
				}

			return conn;
		}

	}

	public synchronized DataSource getDataSource() throws SQLException {
		return connectionPool;
	}

	public String getOnConnectSQL() {
		return onConnectSQL;
	}

	public void setOnConnectSQL(String onConnectSQL) {
		this.onConnectSQL = onConnectSQL;
	}

	public String getOnDisconnectSQL() {
		return onDisconnectSQL;
	}

	public void setOnDisconnectSQL(String onDisconnectSQL) {
		this.onDisconnectSQL = onDisconnectSQL;
	}

	public void setConnectionPool(DataSource dataSource) {
		connectionPool = dataSource;
	}
}
