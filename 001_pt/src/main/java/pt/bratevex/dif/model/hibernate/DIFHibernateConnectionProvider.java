/*
 * Wraps the connection provider that ConnectionProviderFactory builds from the same properties and
 * adds hooks around each connection. configure must run first, because it creates the parent
 * provider and the statistics collector that every other method uses. getConnection optionally
 * wraps the connection in a slow-request proxy, records when it was opened, counts it and runs the
 * configured on-connect SQL with the current thread's user. closeConnection runs the on-disconnect
 * SQL, hands the connection back to the parent and logs how long it was held.
 */
package pt.bratevex.dif.model.hibernate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.hibernate.HibernateException;
import org.hibernate.connection.ConnectionProvider;
import org.hibernate.connection.ConnectionProviderFactory;

import pt.bratevex.dif.model.jdbc.DIFDBConnectionProxy;
import pt.bratevex.dif.model.jdbc.DataSourceConnectionsStats;
import pt.bratevex.dif.model.jdbc.DataSourceType;
import pt.bratevex.dif.model.utils.AbstractBeanRelationsAttributes;
import pt.bratevex.dif.utils.logging.AuditContext;
import pt.bratevex.dif.utils.logging.performance.PerformanceLoggerConfiguration;
import pt.bratevex.dif.utils.templates.TemplateUtils;
import pt.bratevex.utils.common.StringUtils;

public class DIFHibernateConnectionProvider implements ConnectionProvider {

	private String										 	dataSourceID;
	private Map<String, List<String>> 						encriptedTablesAndFields = null;
	private String 											onConnectSQL = null;
	private String 											onDisconnectSQL = null;
	/**
	 * Open time in milliseconds for each connection handed out. The map allows threads to open and
	 * close connections at the same time.
	 */
	private ConcurrentHashMap<Connection, Long> 			openedConnections = new ConcurrentHashMap<Connection, Long>();
	private ConnectionProvider 								parentConnectionProvider = null;
	private DataSourceConnectionsStats 						statsCollector;

	/**
	 * Reads the field directly, so getEncriptedTablesAndFields must already have created the map.
	 * Column names are appended per canonical class name without removing duplicates.
	 */
	protected void addEncriptedField(Class<AbstractBeanRelationsAttributes> tableClass, String columnName) {

		List<String> existentEntry = encriptedTablesAndFields.get(tableClass.getCanonicalName());

		if (existentEntry == null) {
			existentEntry = new ArrayList<String>();
		}
		existentEntry.add(columnName);

		encriptedTablesAndFields.put(tableClass.getCanonicalName(), existentEntry);
	}

	@Override
	public void close() throws HibernateException {
		parentConnectionProvider.close();
	}

	@Override
	public void closeConnection(Connection conn) throws SQLException {
		long busyTime;
		long openTime;

		try {
			if (StringUtils.isNotBlank(this.onDisconnectSQL)) {
				try (PreparedStatement statement = conn.prepareStatement(this.parseUserID(this.onDisconnectSQL))) {
					statement.execute();
				}
			}
		} finally {
			// The connection goes back to the parent provider even when the on-disconnect SQL fails
			parentConnectionProvider.closeConnection(conn);
			// The key is the exact object getConnection returned, proxy included. Example: opened
			// at 1000 and closed at 1250 gives a busy time of 250.
			openTime = this.openedConnections.get(conn);
			this.openedConnections.remove(conn);
			busyTime = System.currentTimeMillis() - openTime;
			this.statsCollector.getStatsCollector().logClose(busyTime);
		}
	}

	public void configure(Properties props) throws HibernateException {
		// With provider_class removed, the factory does not pick this class again for the parent
		// provider.
		props.remove("hibernate.connection.provider_class");
		this.dataSourceID = props.getProperty("dif2DataSourceIDForDatabaseFactory");
		this.statsCollector = DataSourceConnectionsStats.getInstance(this.dataSourceID, DataSourceType.HIBERNATE, props);
		this.parentConnectionProvider = ConnectionProviderFactory.newConnectionProvider(props);
		this.onConnectSQL = props.getProperty("difInterceptor.onOpenConnectionSQL");
		this.onDisconnectSQL = props.getProperty("difInterceptor.onCloseConnectionSQL");

		// Converts the user placeholder to the template syntax
		if (StringUtils.isNotBlank(this.onConnectSQL)) {
			// Example: userid = {userid} becomes userid = ${userid}, which parseUserID fills in.
			this.onConnectSQL = this.onConnectSQL.replace("{userid}", "${userid}");
		}
		if (StringUtils.isNotBlank(this.onDisconnectSQL)) {
			this.onDisconnectSQL = this.onDisconnectSQL.replace("{userid}", "${userid}");
		}

		if (!this.getEncriptedTablesAndFields().isEmpty()) {
		}
	}

	@Override
	public Connection getConnection() throws SQLException {
		Connection conn;

		conn = this.parentConnectionProvider.getConnection();
		if (PerformanceLoggerConfiguration.getLogSlowDatabaseRequestsIfInitialized()) {
			// The proxy replaces conn before it is recorded, so the map key matches what callers
			// later pass to closeConnection.
			conn = new DIFDBConnectionProxy(conn, this.dataSourceID);
		}
		// Recorded before the on-connect SQL runs, so if that SQL throws the connection is closed
		// as any other, leaving the map.
		this.openedConnections.put(conn, System.currentTimeMillis());
		this.statsCollector.getStatsCollector().logOpen();
		if (StringUtils.isNotBlank(this.onConnectSQL)) {
			try (PreparedStatement statement = conn.prepareStatement(this.parseUserID(this.onConnectSQL))) {
				statement.execute();
			} catch (SQLException | RuntimeException e) {
				// Runs the disconnect hook, returns the connection to the parent and clears its
				// entry before the error is rethrown.
				this.closeConnection(conn);
				throw e;
			}
		}
		return conn;
	}

	public Map<String, List<String>> getEncriptedTablesAndFields() {

		// Created lazily so callers always get a map, empty when nothing has been registered.
		if (this.encriptedTablesAndFields == null) {
			this.encriptedTablesAndFields = new HashMap<String, List<String>>();
		}
		return this.encriptedTablesAndFields;
	}

	private String parseUserID(String sqlToExecute) {
		Map<String, String> params;

		String userID = AuditContext.getUserForCurrentThread();
		if (userID != null) {
			// Doubled because the user id is spliced into SQL text, e.g. O'Neil becomes O''Neil.
			userID = userID.replace("'", "''");
		}

		params = new HashMap<String, String>();
		params.put("userid", userID);
		return TemplateUtils.parseTemplateLine(sqlToExecute, params);
	}

	@Override
	public boolean supportsAggressiveRelease() {
		// Follows whatever release behaviour the parent provider supports.
		return this.parentConnectionProvider.supportsAggressiveRelease();
	}

}
