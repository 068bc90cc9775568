/*
 * Builds the SQL fragments that differ between the supported databases: string concatenation, date
 * values, case-insensitive matching and record paging. Each instance method picks its branch by
 * comparing this constant. The dialect is detected from a JDBC driver name, or from a Hibernate
 * session by borrowing its connection. The like and date helpers reuse getConcatExpression and the
 * literal escaping. The paging overloads all funnel into the last one, which wraps or extends a
 * query buffer. The only shared state is a static counter that names derived tables.
 */
package pt.bratevex.dif.model.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;

import pt.bratevex.dif.model.dataset.AbstractDataSet;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.DateUtils;

public enum SQLDialect {

	MSSQLServer,
	MySQL,
	ORACLE,
	PostgreSQL;

	private static final String NOT_SUPPORTED = "Unsupported in the dialect";
	
	/**
	 * This counter is shared by every constant and every thread, and it only grows, so each
	 * wrapped subquery gets a distinct alias such as alias1 or alias2 for the life of the class.
	 */
	private static int nextAliasNumber = 1;
	
	/**
	 * Synchronized because the post-increment reads and then writes the shared counter; two
	 * concurrent callers could otherwise get the same alias.
	 */
	private static synchronized String getGeneratedAlias() {
		
		return "alias" + nextAliasNumber++;
		
	}
	
	/**
	 * Lower-cased substrings of the driver name are tested in a fixed order, and the first match
	 * wins. The result is null when none matches, or when reading the metadata throws, since that
	 * exception is only printed.
	 */
	public static SQLDialect getDialect(Connection connection) {
		
		SQLDialect result = null;
		
		try {
			
			String driverName = connection.getMetaData().getDriverName();
			
			if (driverName.toLowerCase().contains("oracle")) {
				result = ORACLE;
			}
			else if (driverName.toLowerCase().contains("postgre")) {
				result = PostgreSQL;
			}
			else if (driverName.toLowerCase().contains("mysql")) {
				result = MySQL;
			}
			else if (driverName.toLowerCase().contains("mssqlserver")) {
				result = MSSQLServer;
			}
			
		} catch (SQLException e) {
			
			e.printStackTrace();
		}
		
		return result;
		
	}
	
	public static SQLDialect getDialect(Session session) {
		
		
		
		// A transaction is started only when none is active, so a caller's open transaction is
		// left untouched and is not committed here.
		boolean mustOpenTransaction = session.getTransaction() == null || (!session.getTransaction().isActive());
		
		if (mustOpenTransaction) {
			session.beginTransaction();
		}
		
		SQLDialect dialect = getDialect(session.connection());
		
		// Only a transaction opened above is committed, and its sole work was the metadata read.
		if (mustOpenTransaction) {
			session.getTransaction().commit();
		}
		
		return dialect;
		
	}
	
	/**
	 * MySQL quotes aliases with backticks; every other constant uses double quotes.
	 */
	public String getColumnAliasStringDelimiter() {		
		
		if (this == SQLDialect.MySQL) {
			return "`";
		}
		
		return "\"";
	}
	
	
	public String getConcatExpression(String... values) {
		
		List<String> valuesAsList = Arrays.asList(values);
		
		// For values a, b and c, Oracle gets a || b || c, and the other dialects get concat over
		// the comma-separated list.
		if (this == SQLDialect.ORACLE) {
			return CollectionUtils.listToSeparatedString(valuesAsList, " || ");
		}
		else {
			return "concat(" + CollectionUtils.listToCommaSeparatedString(valuesAsList) + ")";
		}
				
	}
	
	public String getDateValueExpression(String yearExpression, String monthExpression, String dayExpression) {
		
		if (this == SQLDialect.ORACLE) {		
			// The parts are joined as day/month/year and parsed with a DD/MM/YYYY mask, e.g. d, m,
			// y give to_date(d || '/' || m || '/' || y,'DD/MM/YYYY').
			return "to_date(" + this.getConcatExpression(dayExpression, "'/'", monthExpression, "'/'", yearExpression) + ",'DD/MM/YYYY')";
		}
		else if (this == SQLDialect.PostgreSQL) {			
			return "to_timestamp(" + this.getConcatExpression(dayExpression, "'/'", monthExpression, "'/'", yearExpression) + ",'DD/MM/YYYY')";
		}
		else if (this == SQLDialect.MySQL) {				
			// MySQL builds a year-month-day string with CONCAT_WS instead, so no format mask is
			// passed.
			return "DATE(CONCAT_WS('-', " + yearExpression + ", " + monthExpression + ", " + dayExpression + "))";
		}
		else {
			return "date(" + this.getConcatExpression(dayExpression, "'/'", monthExpression, "'/'", yearExpression) + ")";
		}
		
	}
	
	/**
	 * For Oracle and PostgreSQL the argument must already be SQL that yields a DD/MM/YYYY string;
	 * MySQL returns it unchanged.
	 */
	public String getDateValueExpression(String dateStrExpression) {
		
		if (this == SQLDialect.ORACLE) {		
			return "to_date(" + dateStrExpression + ",'DD/MM/YYYY')";
		}
		else if (this == SQLDialect.PostgreSQL) {			
			return "to_timestamp(" + dateStrExpression + ",'DD/MM/YYYY')";
		}
		else if (this == SQLDialect.MySQL) {
			return dateStrExpression; 

		}
		else {
			return dateStrExpression + ",'DD/MM/YYYY'";
		}
		
	}
	
	public String getDateValueExpression(Date dateValue) {
		// MySQL gets a quoted literal that keeps the time part. A new formatter is built on each
		// call because SimpleDateFormat instances are not thread-safe.
		if (this == SQLDialect.MySQL) {
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			
			return "'"+df.format(dateValue)+"'";
		}
		
		String dateStr = DateUtils.simpleDateToString(dateValue);
		// The date string is quoted first, so the string overload receives a SQL literal.
		return this.getDateValueExpression("'"+dateStr+"'");
		
	}
	
	public String getEqualsInsensitiveExpression(String field, String value) {
		// Reuses the like builder with exact matching, so no % wildcards are added, while case is
		// still ignored through ilike or LOWER.
		return this.getLikeExpression(field, value, false, true);		
	}
	
	public String getLikeExpression(String field, String value) {				        		
       
		return this.getLikeExpression(field, value, false, false);		
        
	}
	
	/**
	 * Without forceExactMatch, a value with no % is wrapped as '%value%', e.g. ab becomes '%ab%'.
	 * A value that already holds % is taken as the caller's own pattern. Escaping runs before
	 * quoting, so embedded quotes are doubled inside the literal.
	 */
	private String getLikeExpression(String field, String value, boolean isNot, boolean forceExactMatch) {				
		
		String likeOperator = "ilike";
		
		if (!value.contains("%") && !forceExactMatch) {
			value = "'%" + this.escapeStringLiteral(value) + "%'";
		}
		else {
			value = "'" + this.escapeStringLiteral(value) + "'";
		}
        
		// PostgreSQL keeps ilike and casts the field to text, so non-text columns can be matched.
		// MySQL and Oracle use like with both sides lower-cased, and any other dialect keeps ilike
		// unchanged.
		if (this == SQLDialect.PostgreSQL) {
			field += "::text";
		}
		else if (this == SQLDialect.MySQL ||
				this == SQLDialect.ORACLE) {
			
			field = "LOWER(" + field + ")";
			value = "LOWER(" + value + ")";
			likeOperator = "like";
		}
		
		
		    
        // On PostgreSQL, field name and value x give name::text ilike '%x%'. With isNot the result
        // becomes name::text not  ilike '%x%'.
        return field + (isNot ? " not " : "") + " " + likeOperator + " " + value;
        
	}
	
	public String getNotLikeExpression(String field, String value) {				        		
		return this.getLikeExpression(field, value, true, false);		                
	}
	
	/**
	 * Quotes are doubled for every dialect, e.g. O'Neil becomes O''Neil. MySQL also doubles
	 * backslashes, because it treats a backslash as an escape inside string literals.
	 */
	private String escapeStringLiteral(String value) {
		
		String escaped = value;
		
		if (this == SQLDialect.MySQL) {
			escaped = escaped.replace("\\", "\\\\");
		}
		
		return escaped.replace("'", "''");
	}
	
	/**
	 * Gets a sql filter to apply to the provided query, for the record pagination provided
	 *  
	 * @param fieldsToReturn
	 * @param query
	 * @param firstRecord
	 * @param lastRecord
	 * @return
	 * @throws DataSetException
	 */	
	public String getRecordPagingFilter(String query, List<String> fieldsToReturn, Integer firstRecord, Integer lastRecord, boolean onlyFilterExpression) throws DataSetException {
		return getRecordPagingFilter(new StringBuffer(query), fieldsToReturn, firstRecord, lastRecord, onlyFilterExpression).toString();
	}
	
	/**
	 * Gets a sql filter to apply to the provided query, for the record pagination provided
	 *  
	 * @param fieldsToReturn
	 * @param query
	 * @param firstRecord
	 * @param lastRecord
	 * @return
	 * @param rowNumColumnAlias The alias for the rownum column added for ORACLE
	 * @throws DataSetException
	 */	
	public String getRecordPagingFilter(String query, List<String> fieldsToReturn, Integer firstRecord, Integer lastRecord, boolean onlyFilterExpression, String rowNumColumnAlias) throws DataSetException {
		return getRecordPagingFilter(new StringBuffer(query), fieldsToReturn, firstRecord, lastRecord, onlyFilterExpression, rowNumColumnAlias).toString();
	}
	
	/**
	 * Gets a sql filter to apply to the provided query, for the record pagination provided
	 *  
	 * @param fieldsToReturn
	 * @param query
	 * @param firstRecord
	 * @param lastRecord
	 * @throws DataSetException
	 */
	public StringBuffer getRecordPagingFilter(StringBuffer query, List<String> fieldsToReturn, Integer firstRecord, Integer lastRecord, boolean onlyFilterExpression) throws DataSetException {
		// Defaults the Oracle row-number alias to rownum_.
		return getRecordPagingFilter(query, fieldsToReturn, firstRecord, lastRecord, onlyFilterExpression, "rownum_");
	}
	
	/**
	 * Gets a sql filter to apply to the provided query, for the record pagination provided
	 *  
	 * @param fieldsToReturn
	 * @param query
	 * @param firstRecord
	 * @param lastRecord
	 * @param rowNumColumnAlias The alias for the rownum column added for ORACLE
	 * @throws DataSetException
	 */
	public StringBuffer getRecordPagingFilter(StringBuffer query, List<String> fieldsToReturn, 
			  Integer firstRecord, Integer lastRecord, 
			  boolean onlyFilterExpression, String rowNumColumnAlias) throws DataSetException {

		// With no bounds the same buffer comes back unchanged. Otherwise the buffer passed in may
		// be edited in place, or replaced by a new one when only the filter is requested.
		if (firstRecord == null && lastRecord == null) {

			return query;

		}
		
		String filterString = null;
		
		// These are the columns selected by the outer wrapping query, or * when no list is given.
		String fieldsToReturnAsString = "*";
				
		if (fieldsToReturn != null && !fieldsToReturn.isEmpty()) {
			fieldsToReturnAsString = CollectionUtils.listToCommaSeparatedString(fieldsToReturn);
		}
		
		if (this == SQLDialect.ORACLE) {

			if (lastRecord != null) {

				if (firstRecord != null) {

					// The bounds are treated as zero-based and inclusive, while rownum starts at
					// 1, so both bounds shift by one: records 0 to 9 become rownum_ between 1 and
					// 10.
					lastRecord++;
					firstRecord++;

					filterString = rowNumColumnAlias + " between " + firstRecord + " and " + lastRecord;

				}
				else {

					// A lone last bound is not shifted, so lastRecord 10 gives rownum_ <= 10.
					filterString = rowNumColumnAlias + " <= " + lastRecord;
				}
			}
			else if (firstRecord != null) {
				// A lone first record is shifted by one, as in the both-bounds case.
				filterString = rowNumColumnAlias + " >= " + (firstRecord + 1);
			}
			
			//wrap the query with the rownum filter
			if (filterString != null) {
				
				if (onlyFilterExpression) {
					query = new StringBuffer(filterString);
				}
				else {
					
					// Rows are numbered in the middle subquery, after the inner query's ordering,
					// and filtered in the outer one. A lower-bound condition on rownum in the
					// query that assigns it would return no rows.
					query.insert(0, "select " + fieldsToReturnAsString + " from (select res.*, rownum "+ rowNumColumnAlias +" from (");
	
					query.append("\n ) res ) res2 WHERE " + filterString);
				}
			}

		}
		else if (this == SQLDialect.MySQL) {

			if (lastRecord != null) {
				
				if (onlyFilterExpression) {
					// Only the limit clause is returned, in a new buffer.
					query = new StringBuffer();
				}
				else {
					query.insert(0, "select " + fieldsToReturnAsString + " from (");

					query.append("\n");
				}

				if (firstRecord != null) {
					// MySQL's limit takes an offset then a count, so records 10 to 19 give limit
					// 10,10.
					query.append("limit " + firstRecord + "," + (lastRecord - firstRecord + 1));
				}
				else {
					query.append("limit 0," + lastRecord);
				}
				
				if (!onlyFilterExpression) {
					// MySQL requires an alias on a derived table, so a generated one is appended.
					query.append(") " + getGeneratedAlias());
				}
			}
			else if (firstRecord != null) {
				// A first record without a last record is passed to the unsupported-operation
				// handler for MySQL, and likewise for PostgreSQL.
				AbstractDataSet.throwUnsuportedOperationException(NOT_SUPPORTED + " " + this.toString());
			}

		}
		else if (this == SQLDialect.PostgreSQL) {

			if (lastRecord != null) {

				if (onlyFilterExpression) {
					query = new StringBuffer();
				}
				else {
					query.append("\n");
				}

				if (firstRecord != null) {
					// Records 10 to 19 give offset 10 limit 10; with no first record the offset is
					// 0 and the limit is lastRecord.
					query.append("offset " + firstRecord + " limit " + ((lastRecord - firstRecord) + 1));
				}
				else {
					query.append("OFFSET 0 limit " + lastRecord);
				}
				
				// Unlike MySQL, PostgreSQL wraps the query only when specific fields are
				// requested, and never when only the filter expression is asked for.
				if (!onlyFilterExpression && fieldsToReturn != null && !fieldsToReturn.isEmpty()) {
					query.insert(0, "select " + fieldsToReturnAsString + " from (");
					
					query.append(") " + getGeneratedAlias());
				}

			}
			else if (firstRecord != null) {

				AbstractDataSet.throwUnsuportedOperationException(NOT_SUPPORTED + " " + this.toString());

			}

		}
		else {

			// MSSQLServer has no paging branch here.
			AbstractDataSet.throwUnsuportedOperationException(NOT_SUPPORTED + " " + this.toString());

		}


		return query;

	}
}
