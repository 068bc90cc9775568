/*
 * Wraps a JDBC connection so that plain and prepared statements come back as DIFDBStatementProxy
 * and DIFDBPreparedStatementProxy, each carrying the database id. Callable statements, unwrap,
 * transaction control and every other call go straight to the inner connection. The constructor
 * keeps the opener's stack trace and registers the proxy in one of three DIFConnectionProxyUtil
 * registries, chosen by the class that called it. close removes the proxy from all three, so a
 * connection that is never closed stays listed with its opener's trace.
 */
package pt.bratevex.dif.model.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import org.apache.commons.lang.exception.ExceptionUtils;

import pt.bratevex.dif.model.hibernate.DIFHibernateConnectionProvider;

/**
 * Connection wrapper that hands out statement proxies, so every SQL execution is timed and logged,
 * and that stays listed in DIFConnectionProxyUtil, with who opened it, until it is closed. All
 * other calls go straight to the wrapped connection.
 */
public class DIFDBConnectionProxy implements Connection {

	/**
	 * Handed to every statement proxy this connection creates, so each execution it reports can be
	 * told apart by database.
	 */
	private String databaseID;
	private Connection innerConnection;
	/**
	 * Call stack of the code that opened this connection, to find who leaks it.
	 */
	private String stackTrace;

	/**
	 * Registers the connection with DIFConnectionProxyUtil under the provider that created it:
	 * DIFHibernateConnectionProvider, DatabaseSessionFactory, or any other module.
	 */
	public DIFDBConnectionProxy(Connection connection, String databaseID) {
		this.innerConnection = connection;
		this.databaseID = databaseID;
		// Captured once, when the connection is opened. The first frames are this constructor's,
		// followed by the caller chain that getStackTrace later returns.
		this.stackTrace = ExceptionUtils.getFullStackTrace(new Throwable());

		// Index 0 is this constructor and index 1 is the method that ran new. The match is on the
		// exact class name, so a proxy created by DatabaseSessionFactory goes to the second
		// registry. A proxy created by a helper that such a provider calls counts as opened by
		// other modules.
		String openedBy = new Throwable().getStackTrace()[1].getClassName();
		if (openedBy.equals(DIFHibernateConnectionProvider.class.getName())) {
			// The current time is stored as the connection's opening time in that registry.
			DIFConnectionProxyUtil.addToOpenedConnectionsForDIFHibernateConnectionProvider(this, System.currentTimeMillis());
		} else if (openedBy.equals(DatabaseSessionFactory.class.getName())) {
			DIFConnectionProxyUtil.addToOpenedConnectionsForDatabaseSessionFactory(this, System.currentTimeMillis());
		} else {
			DIFConnectionProxyUtil.addToOpenedConnectionsForOtherModules(this, System.currentTimeMillis());
		}
	}

	public void abort(Executor executor) throws SQLException {
		// Abort leaves the proxy in the open connections registries; only close removes it.
		innerConnection.abort(executor);
	}

	public void clearWarnings() throws SQLException {
		innerConnection.clearWarnings();
	}

	/**
	 * The connection leaves the open connections registries once the wrapped one is closed.
	 */
	public void close() throws SQLException {
		// The inner connection is closed first. If that throws SQLException, the removals below do
		// not run and the proxy stays listed as open.
		innerConnection.close();
		// The proxy keeps no note of which registry the constructor chose, so close asks all three
		// to drop it.
		DIFConnectionProxyUtil.removeFromOpenedConnectionsForDIFHibernateConnectionProvider(this);
		DIFConnectionProxyUtil.removeFromOpenedConnectionsForDatabaseSessionFactory(this);
		DIFConnectionProxyUtil.removeFromOpenedConnectionsForOtherModules(this);
	}

	/**
	 * Commit, rollback and savepoints never pass through a statement proxy, so they are not
	 * reported as SQL executions.
	 */
	public void commit() throws SQLException {
		innerConnection.commit();
	}

	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return innerConnection.createArrayOf(typeName, elements);
	}

	public Blob createBlob() throws SQLException {
		return innerConnection.createBlob();
	}

	public Clob createClob() throws SQLException {
		return innerConnection.createClob();
	}

	public NClob createNClob() throws SQLException {
		return innerConnection.createNClob();
	}

	public SQLXML createSQLXML() throws SQLException {
		return innerConnection.createSQLXML();
	}

	public Statement createStatement() throws SQLException {
		// The SQL text is unknown until one of the statement's execute calls, so only the driver
		// statement and database id are given here.
		return new DIFDBStatementProxy(innerConnection.createStatement(), databaseID);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return new DIFDBStatementProxy(innerConnection.createStatement(resultSetType, resultSetConcurrency), databaseID);
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return new DIFDBStatementProxy(innerConnection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability), databaseID);
	}

	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return innerConnection.createStruct(typeName, attributes);
	}

	public boolean getAutoCommit() throws SQLException {
		return innerConnection.getAutoCommit();
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		innerConnection.setAutoCommit(autoCommit);
	}

	public String getCatalog() throws SQLException {
		return innerConnection.getCatalog();
	}

	public void setCatalog(String catalog) throws SQLException {
		innerConnection.setCatalog(catalog);
	}

	public Properties getClientInfo() throws SQLException {
		return innerConnection.getClientInfo();
	}

	public String getClientInfo(String name) throws SQLException {
		return innerConnection.getClientInfo(name);
	}

	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		innerConnection.setClientInfo(properties);
	}

	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		innerConnection.setClientInfo(name, value);
	}

	/**
	 * This method is not part of Connection, so callers need a DIFDBConnectionProxy reference to
	 * read which database the connection belongs to.
	 */
	public String getDatabaseID() {
		return databaseID;
	}

	public int getHoldability() throws SQLException {
		return innerConnection.getHoldability();
	}

	public void setHoldability(int holdability) throws SQLException {
		innerConnection.setHoldability(holdability);
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		return innerConnection.getMetaData();
	}

	public int getNetworkTimeout() throws SQLException {
		return innerConnection.getNetworkTimeout();
	}

	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		innerConnection.setNetworkTimeout(executor, milliseconds);
	}

	public String getSchema() throws SQLException {
		return innerConnection.getSchema();
	}

	public void setSchema(String schema) throws SQLException {
		innerConnection.setSchema(schema);
	}

	/**
	 * Returns the trace captured when the connection was opened, not the trace of this call.
	 */
	public String getStackTrace() {
		return stackTrace;
	}

	public int getTransactionIsolation() throws SQLException {
		return innerConnection.getTransactionIsolation();
	}

	public void setTransactionIsolation(int level) throws SQLException {
		innerConnection.setTransactionIsolation(level);
	}

	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return innerConnection.getTypeMap();
	}

	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		innerConnection.setTypeMap(map);
	}

	public SQLWarning getWarnings() throws SQLException {
		return innerConnection.getWarnings();
	}

	/**
	 * Reports the inner connection's state. After abort this can be true while the proxy is still
	 * registered as open.
	 */
	public boolean isClosed() throws SQLException {
		return innerConnection.isClosed();
	}

	public boolean isReadOnly() throws SQLException {
		return innerConnection.isReadOnly();
	}

	public void setReadOnly(boolean readOnly) throws SQLException {
		innerConnection.setReadOnly(readOnly);
	}

	public boolean isValid(int timeout) throws SQLException {
		return innerConnection.isValid(timeout);
	}

	/**
	 * isWrapperFor and unwrap go to the wrapped connection, so unwrap returns the driver object,
	 * whose statements skip this logging.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return innerConnection.isWrapperFor(iface);
	}

	public String nativeSQL(String sql) throws SQLException {
		return innerConnection.nativeSQL(sql);
	}

	/**
	 * Stored procedure calls are not logged.
	 */
	public CallableStatement prepareCall(String sql) throws SQLException {
		return innerConnection.prepareCall(sql);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return innerConnection.prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return innerConnection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		// The SQL is passed at creation because execute calls on a prepared statement take no SQL
		// text. The proxy therefore needs it to log what runs.
		return new DIFDBPreparedStatementProxy(innerConnection.prepareStatement(sql), databaseID, sql);
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		// Each overload creates the driver statement with the same options and wraps it
		// identically. The proxy only receives the SQL and database id, not the key, column or
		// cursor settings.
		return new DIFDBPreparedStatementProxy(innerConnection.prepareStatement(sql, autoGeneratedKeys), databaseID, sql);
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		return new DIFDBPreparedStatementProxy(innerConnection.prepareStatement(sql, columnIndexes), databaseID, sql);
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		return new DIFDBPreparedStatementProxy(innerConnection.prepareStatement(sql, columnNames), databaseID, sql);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return new DIFDBPreparedStatementProxy(innerConnection.prepareStatement(sql, resultSetType, resultSetConcurrency), databaseID, sql);
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return new DIFDBPreparedStatementProxy(innerConnection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability), databaseID, sql);
	}

	/**
	 * Savepoint handling and rollback are passed through unchanged, with the same driver objects
	 * the caller receives.
	 */
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		innerConnection.releaseSavepoint(savepoint);
	}

	public void rollback() throws SQLException {
		innerConnection.rollback();
	}

	public void rollback(Savepoint savepoint) throws SQLException {
		innerConnection.rollback(savepoint);
	}

	public Savepoint setSavepoint() throws SQLException {
		return innerConnection.setSavepoint();
	}

	public Savepoint setSavepoint(String name) throws SQLException {
		return innerConnection.setSavepoint(name);
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		return innerConnection.unwrap(iface);
	}
}
