package pt.bratevex.dif.model.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.hibernate.jdbc.util.BasicFormatterImpl;

import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.dif.utils.logging.LoggingConfiguration;
import pt.bratevex.utils.common.Chronometer;
import pt.bratevex.utils.common.SystemUtils;

/**
 * PreparedStatement wrapper that passes every call to the wrapped driver statement. It records
 * bound parameter values so each execution can be logged with its SQL, database id, start time and
 * duration.
 */
public class DIFDBPreparedStatementProxy  extends DIFDBStatementProxy
		implements PreparedStatement {

	protected boolean debugModel = false;
	private String difCacheForStatementQuerySQL;
	private PreparedStatement innerPreparedStatement = null;

	/**
	 * The value recorded per parameter index. Each setter replaces the index's value, and
	 * clearParameters empties this map, so logged SQL shows the values of the current binding.
	 */
	private TreeMap<Integer, List<Object>> parametersValues = new TreeMap<Integer, List<Object>>();

	/**
	 * Debug logging is off by default.
	 */
	public DIFDBPreparedStatementProxy(PreparedStatement innerPreparedStatement,String databaseID, String sql) {
		this(innerPreparedStatement, databaseID, sql, false);
	}
	
	/**
	 * The sql argument is kept only for logging and batch tracking. The wrapped statement must
	 * already be prepared from the same SQL.
	 */
	public DIFDBPreparedStatementProxy(PreparedStatement innerPreparedStatement,String databaseID, String sql,
			boolean debugModel) {
		super(innerPreparedStatement,databaseID);
		this.innerPreparedStatement = innerPreparedStatement;
		this.difCacheForStatementQuerySQL = sql;
		this.debugModel = debugModel;
	}

	/**
	 * Adds a set of parameters to this PreparedStatement object's batch of
	 * commands.
	 */
	@Override
	public void addBatch() throws SQLException {
		// The inner batch is added first, so if the driver throws, the logging cache stays as it
		// was. Each batch entry records the raw statement SQL, not its parameter values.
		innerPreparedStatement.addBatch();
		// The batch cache is created lazily on the first addBatch.
		if (this.batchCache == null) {
			this.batchCache = new ArrayList<String>();
		}
		this.batchCache.add(this.difCacheForStatementQuerySQL);
	}

	/**
	 * Overwrites, so setting the same index twice keeps the last value, as the driver does. A null
	 * value is stored as null and is inlined as "null" by the last branch of
	 * getSQLWithParametersReplaced.
	 */
	protected void addParameter(int parameterIndex, Object x) {
		List<Object> objectList = new ArrayList<Object>();
		try {
			objectList.add(x);
		} catch (Exception e) {
			// This marker is already quoted, so it is inlined as is when the statement is logged.
			objectList.add("'«Error adding value»'");
		}
		this.parametersValues.put(parameterIndex, objectList);
	}

	/**
	 * Clears the current parameter values immediately.
	 */
	@Override
	public void clearParameters() throws SQLException {
		innerPreparedStatement.clearParameters();
		this.parametersValues.clear();
	}
	
	/**
	 * Executes the SQL statement in this PreparedStatement object, which may be
	 * any kind of SQL statement.
	 */
	@Override
	public boolean execute() throws SQLException {
		// The logged SQL is built before execution, from the values recorded so far. Timing covers
		// only the inner execute call.
		boolean result = false;
		String querySQLToDebug = getSQLWithParametersReplaced();
		Chronometer crono = new Chronometer().start();
		try {
			result = innerPreparedStatement.execute();
			crono.end();
			if (debugModel
					&& LoggingConfiguration.getDebugModelIfInitialized()) {

				DIFLogger
						.getLogger()
						.info(
								"Executing Hibernate Query "
										+ SystemUtils.getWhoIsRunningSQL()
										+ ":\n       "
										+ (new BasicFormatterImpl()
												.format(querySQLToDebug))
												.replaceAll("\n", "\n       "));
			}
			// Every successful execution is passed to the SQL logger with its start time and
			// duration, whatever the debug flag says. The info log above also needs the logging
			// configuration's debug mode.
			DatabaseConnectionSQLLogger.logSQL(crono.getStartDate(),
					this.databaseID, querySQLToDebug,
					crono.getTimePassedInMilisecs());
		} catch (SQLException e) {
			crono.end();
			DatabaseConnectionSQLLogger.logSQLError(crono.getStartDate(), e,
					this.databaseID, querySQLToDebug,
					crono.getTimePassedInMilisecs());
			// On failure the error log depends only on this instance's flag, not on the logging
			// configuration. The original SQLException is always rethrown after logging.
			if (debugModel) {
				DIFLogger
						.getLogger()
						.error(
								"Error executing Hibernate Query "
										+ SystemUtils.getWhoIsRunningSQL()
										+ ":\n       "
										+ (new BasicFormatterImpl()
												.format(querySQLToDebug))
												.replaceAll("\n", "\n       "));
			}
			throw e;
		}
		return result;
	}

	/**
	 * Executes the SQL query in this PreparedStatement object and returns the
	 * ResultSet object generated by the query.
	 */
	@Override
	public ResultSet executeQuery() throws SQLException {
		// Here the chronometer starts before the SQL text is rebuilt, so the logged duration also
		// covers that string work.
		Chronometer crono = new Chronometer().start();
		ResultSet result = null;
		String querySQLToDebug = getSQLWithParametersReplaced();
		try {
			result = innerPreparedStatement.executeQuery();
			crono.end();
			if (this.debugModel
					&& LoggingConfiguration.getDebugModelIfInitialized()) {

				DIFLogger
						.getLogger()
						.info(
								"Executing Hibernate Query "
										+ SystemUtils.getWhoIsRunningSQL()
										+ ":\n       "
										+ (new BasicFormatterImpl()
												.format(querySQLToDebug))
												.replaceAll("\n", "\n       "));
			}
			DatabaseConnectionSQLLogger.logSQL(crono.getStartDate(),
					this.databaseID, querySQLToDebug,
					crono.getTimePassedInMilisecs());
		} catch (SQLException e) {
			crono.end();
			DatabaseConnectionSQLLogger.logSQLError(crono.getStartDate(), e,
					this.databaseID, querySQLToDebug,
					crono.getTimePassedInMilisecs());
			if (this.debugModel) {
				DIFLogger
						.getLogger()
						.error(
								"Error executing Hibernate Query "
										+ SystemUtils.getWhoIsRunningSQL()
										+ ":\n       "
										+ (new BasicFormatterImpl()
												.format(querySQLToDebug))
												.replaceAll("\n", "\n       "));
			}
			throw e;
		}
		return result;
	}

	/**
	 * Executes the SQL statement in this PreparedStatement object, which must
	 * be an SQL Data Manipulation Language (DML) statement, such as INSERT,
	 * UPDATE or DELETE; or an SQL statement that returns nothing, such as a DDL
	 * statement.
	 */
	@Override
	public int executeUpdate() throws SQLException {
		Chronometer crono = new Chronometer().start();
		int result = 0;
		try {
			result = innerPreparedStatement.executeUpdate();
			crono.end();
			// In this method the SQL is rebuilt only after a successful update.
			String querySQLToDebug = getSQLWithParametersReplaced();
			if (debugModel
					&& LoggingConfiguration.getDebugModelIfInitialized()) {

				DIFLogger
						.getLogger()
						.info(
								"Executing Hibernate Query "
										+ SystemUtils.getWhoIsRunningSQL()
										+ ":\n       "
										+ (new BasicFormatterImpl()
												.format(querySQLToDebug))
												.replaceAll("\n", "\n       "));
			}
			DatabaseConnectionSQLLogger.logSQL(crono.getStartDate(),
					this.databaseID, querySQLToDebug,
					crono.getTimePassedInMilisecs());
		} catch (SQLException e) {
			crono.end();
			// The failure path logs the raw SQL with its '?' placeholders rather than inlined
			// values, and skips the debug error log that execute and executeQuery write.
			DatabaseConnectionSQLLogger
					.logSQLError(crono.getStartDate(), e, this.databaseID,
							this.difCacheForStatementQuerySQL,
							crono.getTimePassedInMilisecs());
			throw e;
		}
		return result;
	}

	/**
   * Retrieves a ResultSetMetaData object that contains information about the
   * columns of the ResultSet object that will be returned when this
   * PreparedStatement object is executed.
   */
	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		// Metadata calls pass straight through and record nothing.
		return innerPreparedStatement.getMetaData();
	}

	/**
   * Retrieves the number, types and properties of this PreparedStatement
   * object's parameters.
   */
	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException {
		return innerPreparedStatement.getParameterMetaData();
	}

	/**
	 * Builds the statement SQL with the recorded parameter values inlined, for
	 * logging.
	 */
	private String getSQLWithParametersReplaced() {
		// Placeholders are filled in ascending parameter index order, because the TreeMap sorts
		// its keys, and each recorded value takes the next remaining placeholder from the left. The
		// result is only a logging aid and is never sent to the driver.
		String querySQLToDebug = this.difCacheForStatementQuerySQL;
		for (Integer key : this.parametersValues.keySet()) {
			List<Object> objectList = this.parametersValues.get(key);
			for (Object parameterValue : objectList) {
				// A String is quoted, unless it starts with ":OUT" or equals "null" in any case.
				// The "null" text recorded by setNull therefore falls to the last branch and is
				// inlined bare. For example, with "a = ? and b = ?", setString(1, "x") and
				// setNull(2, ...), the result is "a = 'x' and b = null".
				if (parameterValue instanceof String
						&& !((String) parameterValue).startsWith(":OUT")
						&& !((String) parameterValue)
								.equalsIgnoreCase("null")) {
					// replaceOnce substitutes the value literally, so a '$' or '\' inside a string
					// value is copied as it stands.
					querySQLToDebug = StringUtils.replaceOnce(querySQLToDebug,
							"?", "'" + parameterValue + "'");
				}
				else if(parameterValue instanceof Long || parameterValue instanceof Integer){
				  querySQLToDebug = StringUtils.replaceOnce(querySQLToDebug,
              "?", 
              pt.bratevex.utils.common.StringUtils.nvl(parameterValue, "null"));				  
				}
        else {
					// Like the values above, the value's toString takes the next '?' literally, so a
					// '$' or '\' in it, or a ':' in a value inlined before, is copied as it stands.
					// Streams, Blobs and arrays are inlined through their toString.
					querySQLToDebug = StringUtils.replaceOnce(querySQLToDebug,
							"?", parameterValue + "");
				}
			}
		}
		return querySQLToDebug;
	}

	/**
	 * Sets the designated parameter to the given java.sql.Array object.
	 */
	@Override
	public void setArray(int parameterIndex, Array x) throws SQLException {
		// Each setter records the value first and then delegates. If the driver throws, the
		// recorded value remains and still shifts later placeholders in logged SQL.
		addParameter(parameterIndex, x);
		innerPreparedStatement.setArray(parameterIndex, x);
	}

	/**
	 * Sets the designated parameter to the given input stream.
	 */
	@Override
	public void setAsciiStream(int parameterIndex, InputStream x)
			throws SQLException {
		// Unlike the Reader setters, InputStream setters record the stream object itself, which
		// appears in the log through its toString.
		addParameter(parameterIndex, x);
		innerPreparedStatement.setAsciiStream(parameterIndex, x);
	}

	/**
	 * Sets the designated parameter to the given input stream, which will
	 * have the specified number of bytes. When a very large ASCII value
	 * is input to a LONGVARCHAR parameter, it may be more practical to send it
	 * via a java.io.InputStream. Data will be read from the stream as needed
	 * until end-of-file is reached. The JDBC driver will do any necessary
	 * conversion from ASCII to the database char format.
	 * 
	 * [Note: This stream object can either be a standard Java stream object or
	 * your own subclass that implements the standard interface.]
	 */
	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, int length)
			throws SQLException {
		addParameter(parameterIndex, x);
		innerPreparedStatement.setAsciiStream(parameterIndex, x, length);
	}

	/**
	 * Sets the designated parameter to the given input stream, which will have
	 * the specified number of bytes.
	 */
	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, long length)
			throws SQLException {
		addParameter(parameterIndex, x);
		innerPreparedStatement.setAsciiStream(parameterIndex, x, length);
	}

	/**
	 * Sets the designated parameter to the given java.math.BigDecimal value. The
	 * driver converts this to an SQL NUMERIC value when it sends it to the
	 * database.
	 */
	@Override
	public void setBigDecimal(int parameterIndex, BigDecimal x)
			throws SQLException {
		addParameter(parameterIndex, x);
		innerPreparedStatement.setBigDecimal(parameterIndex, x);
	}

	/**
	 * Sets the designated parameter to the given input stream. When a very
	 * large binary value is input to
	 * a LONGVARBINARY parameter, it may be more practical to send it via a
	 * java.io.InputStream object. The data will be read from the stream as
	 * needed until end-of-file is reached.
	 * 
	 * [Note: This stream object can either be a standard Java stream object or
	 * your own subclass that implements the standard interface.]
	 * 
	 * Note: Consult your JDBC driver documentation to determine if it might be
	 * more efficient to use a version of setBinaryStream which takes a length
	 * parameter.
	 */
	@Override
	public void setBinaryStream(int parameterIndex, InputStream x)
			throws SQLException {
		addParameter(parameterIndex, x);
		innerPreparedStatement.setBinaryStream(parameterIndex, x);
	}

	/**
	 * Sets the designated parameter to the given input stream, which will
	 * have the specified number of bytes. When a very large binary value is
	 * input to a LONGVARBINARY parameter, it may be more practical to send it
	 * via a java.io.InputStream. Data will be read from the stream as needed
	 * until end-of-file is reached.
	 * 
	 * [Note: This stream object can either be a standard Java stream object or
	 * your own subclass that implements the standard interface.]
	 */
	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, int length)
			throws SQLException {
		addParameter(parameterIndex, x);
		innerPreparedStatement.setBinaryStream(parameterIndex, x, length);
	}

	/**
	 * Sets the designated parameter to the given input stream, which will have
	 * the specified number of bytes.
	 */
	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, long length)
			throws SQLException {
		addParameter(parameterIndex, x);
		innerPreparedStatement.setBinaryStream(parameterIndex, x, length);
	}

	/**
	 * Sets the designated parameter to the given java.sql.Blob object.
	 */
	@Override
	public void setBlob(int parameterIndex, Blob x) throws SQLException {
		addParameter(parameterIndex, x);
		innerPreparedStatement.setBlob(parameterIndex, x);
	}

	/**
	 * Sets the designated parameter to a InputStream object.
	 * This method differs from the setBinaryStream (int, InputStream, int)
	 * method because it informs the driver that the parameter value should be
	 * sent to the server as a BLOB. When the setBinaryStream method is used,
	 * the driver may have to do extra work to determine whether the parameter
	 * data should be sent to the server as a LONGVARBINARY or a BLOB
	 */
	@Override
	public void setBlob(int parameterIndex, InputStream inputStream)
			throws SQLException {
		// Stream, Reader, Clob, NClob and SQLXML setters record a quoted marker instead of the
		// value. This keeps a placeholder slot filled without touching the source's content while
		// logging.
		addParameter(parameterIndex, "'«Stream value not added»'");
		innerPreparedStatement.setBlob(parameterIndex, inputStream);
	}

	/**
	 * Sets the designated parameter to a InputStream object. This method differs
	 * from the setBinaryStream (int, InputStream, int) method because it
	 * informs the driver that the parameter value should be sent to the server
	 * as a BLOB. When the setBinaryStream method is used, the driver may have
	 * to do extra work to determine whether the parameter data should be sent
	 * to the server as a LONGVARBINARY or a BLOB
	 */
	@Override
	public void setBlob(int parameterIndex, InputStream inputStream,
			long length) throws SQLException {
		addParameter(parameterIndex, "'«Stream value not added»'");
		innerPreparedStatement.setBlob(parameterIndex, inputStream, length);
	}

	/**
	 * Sets the designated parameter to the given Java boolean value.
	 */
	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException {
		// Primitives are autoboxed when recorded, and only Integer and Long get the dedicated
		// unquoted branch when the SQL is rebuilt.
		addParameter(parameterIndex, x);
		innerPreparedStatement.setBoolean(parameterIndex, x);
	}

	/**
	 * Sets the designated parameter to the given Java byte value.
	 */
	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException {
		addParameter(parameterIndex, x);
		innerPreparedStatement.setByte(parameterIndex, x);
	}

	/**
	 * Sets the designated parameter to the given Java array of bytes.
	 */
	@Override
	public void setBytes(int parameterIndex, byte[] x) throws SQLException {
		addParameter(parameterIndex, x);
		innerPreparedStatement.setBytes(parameterIndex, x);
	}

	/**
	 * Sets the designated parameter to the given Reader object.
	 */
	@Override
	public void setCharacterStream(int parameterIndex, Reader reader)
			throws SQLException {
		addParameter(parameterIndex, "'«Reader value not added»'");
		innerPreparedStatement.setCharacterStream(parameterIndex, reader);
	}

	/**
	 * Sets the designated parameter to the given Reader object, which is the
	 * given number of characters long. When a very large UNICODE value is
	 * input to a LONGVARCHAR parameter, it may be more practical to send it via
	 * a java.io.Reader object. The data will be read from the stream as needed
	 * until end-of-file is reached. The JDBC driver will do any necessary
	 * conversion from UNICODE to the database char format.
	 * 
	 * [Note: This stream object can either be a standard Java stream object or
	 * your own subclass that implements the standard interface.]
	 */
	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, int length)
			throws SQLException {
		addParameter(parameterIndex, "'«Reader value not added»'");
		innerPreparedStatement.setCharacterStream(parameterIndex, reader, length);
	}

	/**
	 * Sets the designated parameter to the given Reader object, which is the
	 * given number of characters long.
	 */
	@Override
	public void setCharacterStream(int parameterIndex, Reader reader,
			long length) throws SQLException {
		addParameter(parameterIndex, "'«Reader value not added»'");
		innerPreparedStatement.setCharacterStream(parameterIndex, reader, length);
	}

	/**
	 * Sets the designated parameter to the given java.sql.Clob object.
	 */
	@Override
	public void setClob(int parameterIndex, Clob x) throws SQLException {
		addParameter(parameterIndex, "'«Clob value not added»'");
		innerPreparedStatement.setClob(parameterIndex, x);
	}

	/**
	 * Sets the designated parameter to a Reader object.
	 * 
	 * This method differs from the setCharacterStream (int, Reader, int)
	 * method because it informs the driver that the parameter value should be
	 * sent to the server as a CLOB. When the setCharacterStream method is used,
	 * the driver may have to do extra work to determine whether the parameter
	 * data should be sent to the server as a LONGVARCHAR or a CLOB
	 */
	@Override
	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		addParameter(parameterIndex, "'«Reader value not added»'");
		innerPreparedStatement.setClob(parameterIndex, reader);
	}

	/**
	 * Sets the designated parameter to a Reader object. The reader must contain
	 *  the number of characters specified by length, otherwise a SQLException
	 *  will be generated when the PreparedStatement is executed.
	 *
	 *  This method differs from the setCharacterStream (int, Reader, int)
	 *  method because it informs the driver that the parameter value should be
	 *  sent to the server as a CLOB. When the setCharacterStream method is used,
	 *  the driver may have to do extra work to determine whether the parameter
	 *  data should be sent to the server as a LONGVARCHAR or a CLOB
	 */
	@Override
	public void setClob(int parameterIndex, Reader reader, long length)
			throws SQLException {
		addParameter(parameterIndex, "'«Reader value not added»'");
		innerPreparedStatement.setClob(parameterIndex, reader, length);
	}

	/**
	 * Sets the designated parameter to the given java.sql.Date value, using the
	 * default time zone of the virtual machine that is running the application.
	 * The driver converts this to an SQL DATE value when it sends it to the
	 * database.
	 */
	@Override
	public void setDate(int parameterIndex, Date x) throws SQLException {
		// Dates, times and timestamps are inlined through their toString and are not quoted. Any
		// Calendar argument is not reflected in the logged text.
		addParameter(parameterIndex, x);
		innerPreparedStatement.setDate(parameterIndex, x);
	}

	/**
	 * Sets the designated parameter to the given java.sql.Date value, using
	 * the given Calendar object. The driver uses the Calendar object to construct
	 * an SQL DATE value, which the driver then sends to the database. With
	 * a Calendar object, the driver can calculate the date taking into account
	 * a custom timezone. If no Calendar object is specified, the driver uses
	 * the default timezone, which is that of the virtual machine running the
	 * application.
	 */
	@Override
	public void setDate(int parameterIndex, Date x, Calendar cal)
			throws SQLException {	  
		addParameter(parameterIndex, x);
		innerPreparedStatement.setDate(parameterIndex, x, cal);
	}

	/**
	 * Sets the designated parameter to the given Java double value.
	 */
	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException {
		addParameter(parameterIndex, x);
		innerPreparedStatement.setDouble(parameterIndex, x);
	}

	/**
	 * Sets the designated parameter to the given Java float value.
	 */
	@Override
	public void setFloat(int parameterIndex, float x) throws SQLException {
		addParameter(parameterIndex, x);
		innerPreparedStatement.setFloat(parameterIndex, x);
	}

	/**
	 * Sets the designated parameter to the given Java int value.
	 */
	@Override
	public void setInt(int parameterIndex, int x) throws SQLException {
		addParameter(parameterIndex, x);
		innerPreparedStatement.setInt(parameterIndex, x);
	}

	/**
	 * Sets the designated parameter to the given Java long value.
	 */
	@Override
	public void setLong(int parameterIndex, long x) throws SQLException {
		addParameter(parameterIndex, x);
		innerPreparedStatement.setLong(parameterIndex, x);
	}

	/**
	 * Sets the designated parameter to a Reader object. The driver does the
	 * necessary conversion from Java character format to the national
	 * character set in the database.
	 */
	@Override
	public void setNCharacterStream(int parameterIndex, Reader value)
			throws SQLException {
		addParameter(parameterIndex, "'«Reader value not added»'");
		innerPreparedStatement.setNCharacterStream(parameterIndex, value);
	}

	/**
	 * Sets the designated parameter to a Reader object, which is the given
	 * number of characters long. The driver does the necessary conversion from
	 * Java character format to the national character set in the database.
	 */
	@Override
	public void setNCharacterStream(int parameterIndex, Reader value,
			long length) throws SQLException {
		addParameter(parameterIndex, "'«Reader value not added»'");
		innerPreparedStatement.setNCharacterStream(parameterIndex, value, length);
	}

	/**
	 * Sets the designated parameter to a java.sql.NClob object.
	 */
	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException {
		addParameter(parameterIndex, "'«NClob value not added»'");
		innerPreparedStatement.setNClob(parameterIndex, value);
	}

	/**
	 * Sets the designated parameter to a Reader object.
	 *
	 *  This method differs from the setCharacterStream (int, Reader, int)
	 *  method because it informs the driver that the parameter value should be
	 *  sent to the server as a NCLOB. When the setCharacterStream method is used,
	 *  the driver may have to do extra work to determine whether the parameter
	 *  data should be sent to the server as a LONGNVARCHAR or a NCLOB
	 */
	@Override
	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		addParameter(parameterIndex, "'«Reader value not added»'");
		innerPreparedStatement.setNClob(parameterIndex, reader);
	}

	/**
	 * Sets the designated parameter to a Reader object. The reader must contain
	 *  the number of characters specified by length otherwise a SQLException
	 *  will be generated when the PreparedStatement is executed.
	 *
	 *  This method differs from the setCharacterStream (int, Reader, int)
	 *  method because it informs the driver that the parameter value should be
	 *  sent to the server as a NCLOB. When the setCharacterStream method is used,
	 *  the driver may have to do extra work to determine whether the parameter
	 *  data should be sent to the server as a LONGNVARCHAR or a NCLOB
	 */
	@Override
	public void setNClob(int parameterIndex, Reader reader, long length)
			throws SQLException {
		addParameter(parameterIndex, "'«Reader value not added»'");
		innerPreparedStatement.setNClob(parameterIndex, reader, length);
	}

	/**
	 * Sets the designated parameter to a Java String value. The driver converts
	 * this to a SQL NVARCHAR or NCLOB value when it sends it to the database.
	 */
	@Override
	public void setNString(int parameterIndex, String value) throws SQLException {
		// The addParameter call catches its own failures, so this fallback is a second guard
		// around recording. Recording always happens before the driver call, so a value rejected
		// by the driver is still recorded.
		try {
			addParameter(parameterIndex, value);
		} catch (Exception e) {
			addParameter(parameterIndex, "'«Error adding value»'");
		}
		innerPreparedStatement.setNString(parameterIndex, value);
	}

	/**
	 * Sets the designated parameter to SQL NULL.
	 * 
	 * Note: You must specify the parameter's SQL type.
	 */
	@Override
	public void setNull(int parameterIndex, int sqlType) throws SQLException {
		// Recording the text "null" makes the SQL rebuilder inline it unquoted, the same way a
		// Java null is shown.
		try {
			addParameter(parameterIndex, "null");
		} catch (Exception e) {
			addParameter(parameterIndex, "'«Error adding value»'");
		}
		innerPreparedStatement.setNull(parameterIndex, sqlType);
	}

	/**
   * Sets the designated parameter to SQL NULL.
   *
   * Note: You must specify the parameter's SQL type.
   *
   * This version of setNull should be used for user-named types and REF type
   * parameters. Examples of user-named types include: STRUCT, DISTINCT, JAVA_OBJECT,
   * and named array types.
   */
	@Override
	public void setNull(int parameterIndex, int sqlType, String typeName)
			throws SQLException {
		try {
			addParameter(parameterIndex, "null");
		} catch (Exception e) {
			addParameter(parameterIndex, "'«Error adding value»'");
		}
		innerPreparedStatement.setNull(parameterIndex, sqlType, typeName);
	}

	/**
	 * Sets the value of the designated parameter using the given object.
	 */
	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException {
		// The recorded object is whatever the caller passed. The target SQL type and scale are not
		// reflected in the logged text.
		addParameter(parameterIndex, x);
		innerPreparedStatement.setObject(parameterIndex, x);
	}

	/**
	 * Sets the value of the designated parameter with the given object.
	 */
	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType)
			throws SQLException {	 
		addParameter(parameterIndex, x);
		innerPreparedStatement.setObject(parameterIndex, x, targetSqlType);
	}

	/**
	 * Sets the value of the designated parameter with the given object, target
	 * SQL type and scale or length.
	 */
	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType,
			int scaleOrLength) throws SQLException {
		addParameter(parameterIndex, x);
		innerPreparedStatement.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
	}

	/**
	 * Sets the designated parameter to the given REF(<structured-type>) value.
	 */
	@Override
	public void setRef(int parameterIndex, Ref x) throws SQLException {
		addParameter(parameterIndex, x);
		innerPreparedStatement.setRef(parameterIndex, x);
	}

	/**
	 * Sets the designated parameter with the given RowId object. The RowId
	 * interface is used for binding SQL ROWID values in JDBC 4.0.
	 */
	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException {;
		addParameter(parameterIndex, x);
		innerPreparedStatement.setRowId(parameterIndex, x);
	}

	/**
	 * Sets the designated parameter to a SQLXML object.
	 */
	@Override
	public void setSQLXML(int parameterIndex, SQLXML xmlObject)
			throws SQLException {
		addParameter(parameterIndex, "'«SQLXML value not added»'");
		innerPreparedStatement.setSQLXML(parameterIndex, xmlObject);
	}

	/**
	 * Sets the designated parameter to the given Java short value.
	 */
	@Override
	public void setShort(int parameterIndex, short x) throws SQLException {
		addParameter(parameterIndex, x);
		innerPreparedStatement.setShort(parameterIndex, x);
	}

	/**
	 * Sets the designated parameter to the given Java String value. The driver
	 * converts this to a SQL VARCHAR or LONGVARCHAR value (depending on the
	 * argument's size relative to the driver's limits on VARCHARs) when it sends
	 * it to the database.
	 */
	@Override
	public void setString(int parameterIndex, String x) throws SQLException {
		// A null String is recorded as null and is not quoted in the logged SQL.
		addParameter(parameterIndex, x);
		innerPreparedStatement.setString(parameterIndex, x);
	}

	/**
	 * Sets the designated parameter to the given java.sql.Time value. The
	 * driver converts this to an SQL TIME value when it sends it to the database.
	 */
	@Override
	public void setTime(int parameterIndex, Time x) throws SQLException {
		addParameter(parameterIndex, x);
		innerPreparedStatement.setTime(parameterIndex, x);
	}

	/**
   * Sets the designated parameter to the given java.sql.Time value. The
   * driver converts this to an SQL TIME value when it sends it to the database.
   */
	@Override
	public void setTime(int parameterIndex, Time x, Calendar cal)
			throws SQLException {
		addParameter(parameterIndex, x);
		innerPreparedStatement.setTime(parameterIndex, x, cal);
	}

	/**
	 * Sets the designated parameter to the given java.sql.Timestamp value. The
	 * driver converts this to an SQL TIMESTAMP value when it sends it to the
	 * database.
	 */
	@Override
	public void setTimestamp(int parameterIndex, Timestamp x)
			throws SQLException {
		addParameter(parameterIndex, x);
		innerPreparedStatement.setTimestamp(parameterIndex, x);
	}

	/**
   * Sets the designated parameter to the given java.sql.Timestamp value. The
   * driver converts this to an SQL TIMESTAMP value when it sends it to the
   * database.
   */
	@Override
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)
			throws SQLException {
		addParameter(parameterIndex, x);
		innerPreparedStatement.setTimestamp(parameterIndex, x, cal);
	}

	/**
	 * Sets the designated parameter to the given java.net.URL value. The driver
	 * converts this to an SQL DATALINK value when it sends it to the database
	 */
	@Override
	public void setURL(int parameterIndex, URL x) throws SQLException {
		addParameter(parameterIndex, x);
		innerPreparedStatement.setURL(parameterIndex, x);
	}

	/**
	 * Sets the designated parameter to a given input stream, which will have
	 * the specified number of bytes.
	 */
	@Override
	public void setUnicodeStream(int parameterIndex, InputStream x, int length)
			throws SQLException {		
		addParameter(parameterIndex, x);
		innerPreparedStatement.setUnicodeStream(parameterIndex, x, length);
	}
}
