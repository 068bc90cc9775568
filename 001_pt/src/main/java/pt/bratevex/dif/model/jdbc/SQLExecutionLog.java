/*
 * Records how one SQL statement has run against a database: first and last date, run count, total
 * and average time, and whether it failed. The constructor reformats the SQL with Hibernate's
 * formatter and keeps the creating call stack as text, and incrementExecutions folds later run
 * times into the counters. Access by attribute name matches names ignoring case and reads or
 * writes the same fields as the typed getters and setters. Unknown names read as null and are
 * ignored on write.
 */
package pt.bratevex.dif.model.jdbc;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.hibernate.jdbc.util.BasicFormatterImpl;

import pt.bratevex.utils.common.DateUtils;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.IBeanAttributesDefinition;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;

public class SQLExecutionLog implements IBeanAttributes {
	
	/**
	 * Starts at zero, so the first entry created in the JVM gets id 1; setId changes only the
	 * instance field and never moves this counter.
	 */
	private static final AtomicLong lastID = new AtomicLong();
	
	private Long averageExecutionTime;
	private String databaseID;
	private Exception exception;
	/**
	 * Starts at 1 because the constructor already records the first run.
	 */
	private Long executions = 1L;
	private Date firstDate;
	/**
	 * Ids come from a static counter shared by all instances, incremented atomically, so entries
	 * created concurrently receive distinct ids.
	 */
	private long id = lastID.incrementAndGet();
	private Date lastDate;
	private String lastStackTrace;
	private String sql;
	private boolean success;
	private Long totalExecutionTime;
	
	/**
	 * Records a successful run, since no exception is passed on.
	 */
	public SQLExecutionLog(Date date, String databaseID, String sql, Long executionTime) {
		this(date, databaseID, sql, executionTime, null);
	}
	
	/**
	 * With only one run, firstDate equals lastDate and the average equals the total, both taken
	 * from executionTime.
	 */
	public SQLExecutionLog(Date date, String databaseID, String sql, Long executionTime, Exception exception) {
		this.firstDate = date;
		this.lastDate = date;
		this.databaseID = databaseID;
		// The stored text is the formatter's multi-line layout, so getSql does not return the
		// string passed in.
		this.sql = new BasicFormatterImpl().format(sql);
		this.averageExecutionTime = executionTime;
		this.totalExecutionTime = executionTime;
		this.exception = exception;
		// Success depends only on whether an exception was supplied.
		this.success = exception == null;
		// A fresh Throwable captures the stack of the code creating this entry, turned into text;
		// incrementExecutions does not refresh it.
		this.lastStackTrace = ExceptionUtils.getFullStackTrace(new Throwable());
	}
	
	@Override
	public Object getAttribute(String attributeName) {
		// Names are compared with equalsIgnoreCase, so "SQL" and "sql" both match; a null name
		// matches nothing and falls through to null.
		if ("averageExecutionTime".equalsIgnoreCase(attributeName)) {
			return averageExecutionTime;
		}
		else if ("databaseID".equalsIgnoreCase(attributeName)) {
			return databaseID;
		}
		else if ("exception".equalsIgnoreCase(attributeName)) {
			return exception;
		}
		else if ("executions".equalsIgnoreCase(attributeName)) {
			return executions;
		}
		else if ("firstDate".equalsIgnoreCase(attributeName)) {
			return firstDate;
		}
		else if ("id".equalsIgnoreCase(attributeName)) {
			// The primitive id and success are returned boxed as Long and Boolean.
			return id;
		}
		else if ("lastDate".equalsIgnoreCase(attributeName)) {
			return lastDate;
		}
		else if ("lastStackTrace".equalsIgnoreCase(attributeName)) {
			return lastStackTrace;
		}
		else if ("sql".equalsIgnoreCase(attributeName)) {
			return sql;
		}
		else if ("success".equalsIgnoreCase(attributeName)) {
			return success;
		}
		else if ("totalExecutionTime".equalsIgnoreCase(attributeName)) {
			return totalExecutionTime;
		}
		// An unknown name gives null, the same result as a known attribute whose value is null.
		return null;
	}

	@Override
	public String getAttributeAsString(String attributeName) {
		if ("averageExecutionTime".equalsIgnoreCase(attributeName)) {
			return StringUtils.toStringOrNull(averageExecutionTime);
		}
		else if ("databaseID".equalsIgnoreCase(attributeName)) {
			return databaseID;
		}
		else if ("exception".equalsIgnoreCase(attributeName)) {
			return StringUtils.toStringOrNull(exception);
		}
		else if ("executions".equalsIgnoreCase(attributeName)) {
			return StringUtils.toStringOrNull(executions);
		}
		else if ("firstDate".equalsIgnoreCase(attributeName)) {
			// Dates go through the same helper as the numbers, not through DateUtils, which
			// setAttributeFromString uses to parse them.
			return StringUtils.toStringOrNull(firstDate);
		}
		else if ("id".equalsIgnoreCase(attributeName)) {
			return StringUtils.toStringOrNull(id);
		}
		else if ("lastDate".equalsIgnoreCase(attributeName)) {
			return StringUtils.toStringOrNull(lastDate);
		}
		else if ("lastStackTrace".equalsIgnoreCase(attributeName)) {
			return lastStackTrace;
		}
		else if ("sql".equalsIgnoreCase(attributeName)) {
			return sql;
		}
		else if ("success".equalsIgnoreCase(attributeName)) {
			return StringUtils.toStringOrNull(success);
		}
		else if ("totalExecutionTime".equalsIgnoreCase(attributeName)) {
			return StringUtils.toStringOrNull(totalExecutionTime);
		}
		return null;
	}

	/**
	 * @return the averageExecutionTime
	 */
	public Long getAverageExecutionTime() {
		return averageExecutionTime;
	}

	/**
	 * @return the databaseID
	 */
	public String getDatabaseID() {
		return databaseID;
	}

	/**
	 * None: definitions are only read from beans with a no-argument constructor or from data set
	 * beans, and a log entry is neither.
	 */
	@Override
	public IBeanAttributesDefinition getDefinitions() {
		return null;
	}

	/**
	 * @return the exception
	 */
	public Exception getException() {
		return exception;
	}

	/**
	 * @return the executions
	 */
	public Long getExecutions() {
		return executions;
	}

	/**
	 * @return the firstDate
	 */
	public Date getFirstDate() {
		return firstDate;
	}

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @return the lastDate
	 */
	public Date getLastDate() {
		return lastDate;
	}

	/**
	 * @return the lastStackTrace
	 */
	public String getLastStackTrace() {
		return lastStackTrace;
	}

	/**
	 * @return the sql
	 */
	public String getSql() {
		return sql;
	}

	/**
	 * @return the totalExecutionTime
	 */
	public Long getTotalExecutionTime() {
		return totalExecutionTime;
	}

	/**
	 * Every attribute getAttribute knows, by name, with the value it returns.
	 */
	@Override
	public Map<String, Object> getValues() {
		Map<String, Object> values = new CaseInsensitiveHashMap<Object>();
		// This list has to match the names getAttribute knows; a name left out is absent from the
		// map. The map ignores case, so get("SQL") also finds the entry.
		for (String name : new String[] {"averageExecutionTime", "databaseID", "exception", "executions", "firstDate", "id", "lastDate", "lastStackTrace", "sql", "success", "totalExecutionTime"})
			values.put(name, this.getAttribute(name));
		return values;
	}
	
	/**
	 * Adds one run and recomputes the average by integer division, which truncates. Example:
	 * executions 1, total 10, new time 5 gives executions 2, total 15, average 7. lastDate,
	 * success, exception and the stack trace stay as they are. A null argument, total or count
	 * throws NullPointerException on unboxing. Returns this so calls can be chained.
	 */
	public SQLExecutionLog incrementExecutions(Long newExecutionTime) {
		this.executions++;
		this.totalExecutionTime += newExecutionTime;
		this.averageExecutionTime = this.totalExecutionTime / this.executions;
		return this;
	}

	/**
	 * @return the success
	 */
	public boolean isSuccess() {
		return success;
	}

	@Override
	public void setAttribute(String attributeName, Object attributeValue) {
		// The checks are separate ifs rather than else-if, but a name matches at most one of them.
		// A value of the wrong type, such as an Integer for a Long field, throws
		// ClassCastException.
		if ("averageExecutionTime".equalsIgnoreCase(attributeName)) {
			this.setAverageExecutionTime((Long) attributeValue);
		}
		if ("databaseID".equalsIgnoreCase(attributeName)) {
			this.setDatabaseID((String) attributeValue);
		}
		if ("exception".equalsIgnoreCase(attributeName)) {
			this.setException((Exception) attributeValue);
		}
		if ("executions".equalsIgnoreCase(attributeName)) {
			this.setExecutions((Long) attributeValue);
		}
		if ("firstDate".equalsIgnoreCase(attributeName)) {
			this.setFirstDate((Date) attributeValue);
		}
		if ("id".equalsIgnoreCase(attributeName)) {
			// setId and setSuccess take primitives, so a null value here throws
			// NullPointerException on unboxing.
			this.setId((Long) attributeValue);
		}
		if ("lastDate".equalsIgnoreCase(attributeName)) {
			this.setLastDate((Date) attributeValue);
		}
		if ("lastStackTrace".equalsIgnoreCase(attributeName)) {
			this.setLastStackTrace((String) attributeValue);
		}
		if ("sql".equalsIgnoreCase(attributeName)) {
			this.setSql((String) attributeValue);
		}
		if ("success".equalsIgnoreCase(attributeName)) {
			this.setSuccess((Boolean) attributeValue);
		}
		if ("totalExecutionTime".equalsIgnoreCase(attributeName)) {
			this.setTotalExecutionTime((Long) attributeValue);
		}
	}

	@Override
	public void setAttributeFromString(String attributeName, String attributeValue) {
		// A ParseException from date parsing is rethrown as a ConversionException, as
		// AbstractBeanAttributes does. NumberFormatException from Long.parseLong propagates to the
		// caller.
		try {
		if ("averageExecutionTime".equalsIgnoreCase(attributeName)) {
			this.setAverageExecutionTime(Long.parseLong(attributeValue));
		}
		if ("databaseID".equalsIgnoreCase(attributeName)) {
			this.setDatabaseID(attributeValue);
		}
		// A name of "exception" is recognised but nothing is set; the field keeps its value.
		if ("exception".equalsIgnoreCase(attributeName)) {
		}
		if ("executions".equalsIgnoreCase(attributeName)) {
			this.setExecutions(Long.parseLong(attributeValue));
		}
		if ("firstDate".equalsIgnoreCase(attributeName)) {
			this.setFirstDate(DateUtils.stringToSimpleDate(attributeValue));
		}
		if ("id".equalsIgnoreCase(attributeName)) {
			this.setId(Long.parseLong(attributeValue));
		}
		if ("lastDate".equalsIgnoreCase(attributeName)) {
			this.setLastDate(DateUtils.stringToSimpleDate(attributeValue));
		}
		if ("lastStackTrace".equalsIgnoreCase(attributeName)) {
			this.setLastStackTrace(attributeValue);
		}
		if ("sql".equalsIgnoreCase(attributeName)) {
			this.setSql(attributeValue);
		}
		if ("success".equalsIgnoreCase(attributeName)) {
			// Boolean.parseBoolean never throws: only "true", in any case, gives true, and
			// anything else, null included, gives false.
			this.setSuccess(Boolean.parseBoolean(attributeValue));
		}
		if ("totalExecutionTime".equalsIgnoreCase(attributeName)) {
			this.setTotalExecutionTime(Long.parseLong(attributeValue));
		}
		}
		catch (ParseException e) {
			throw new ConversionException(e);
		}
	}

	/**
	 * @param averageExecutionTime the averageExecutionTime to set
	 */
	public void setAverageExecutionTime(Long averageExecutionTime) {
		this.averageExecutionTime = averageExecutionTime;
	}

	/**
	 * @param databaseID the databaseID to set
	 */
	public void setDatabaseID(String databaseID) {
		this.databaseID = databaseID;
	}

	/**
	 * @param exception the exception to set
	 */
	public void setException(Exception exception) {
		this.exception = exception;
	}

	/**
	 * @param executions the executions to set
	 */
	public void setExecutions(Long executions) {
		this.executions = executions;
	}

	/**
	 * @param firstDate the firstDate to set
	 */
	public void setFirstDate(Date firstDate) {
		this.firstDate = firstDate;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(long id) {
		// Only this entry changes; the shared counter keeps generating ids from where it was.
		this.id = id;
	}

	/**
	 * @param lastDate the lastDate to set
	 */
	public void setLastDate(Date lastDate) {
		this.lastDate = lastDate;
	}

	/**
	 * @param lastStackTrace the lastStackTrace to set
	 */
	public void setLastStackTrace(String lastStackTrace) {
		this.lastStackTrace = lastStackTrace;
	}

	@Override
	public void setNestedAttribute(String attributeName, Object attributeValue) {
		// The name is used as a whole, so a dotted path matches no attribute and is ignored.
		this.setAttribute(attributeName, attributeValue);
	}

	@Override
	public void setNestedAttributeFromString(String attributeName, String attributeValue) {
		// The name is used as a whole, exactly as in setNestedAttribute.
		this.setAttributeFromString(attributeName, attributeValue);
	}

	/**
	 * @param sql the sql to set
	 */
	public void setSql(String sql) {
		// Stored as given, without the formatting the constructor applies.
		this.sql = sql;
	}

	/**
	 * @param success the success to set
	 */
	public void setSuccess(boolean success) {
		this.success = success;
	}

	/**
	 * @param totalExecutionTime the totalExecutionTime to set
	 */
	public void setTotalExecutionTime(Long totalExecutionTime) {
		// The average is not recomputed here; it changes only on the next incrementExecutions or
		// through setAverageExecutionTime.
		this.totalExecutionTime = totalExecutionTime;
	}
	
}
