/*
 * Checks the exact SQL text each SQLDialect builds for paging, case-insensitive matching and date
 * values, with no database connection.
 */
package pt.bratevex.dif.model.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

import pt.bratevex.dif.model.dataset.DataSetException;

/**
 * The SQL text each dialect gives for paging, matching and dates.
 */
public class SQLDialectTest {

	/**
	 * The base query that each paging form wraps or extends.
	 */
	private static final String SQL = "select * from t";

	@Test
	public void pagingPerDialect() throws DataSetException {
		// Record bounds are zero-based and inclusive, so 0 to 9 becomes rownum 1 to 10.
		assertEquals("select * from (select res.*, rownum rownum_ from (" + SQL + "\n ) res ) res2 WHERE rownum_ between 1 and 10",
				SQLDialect.ORACLE.getRecordPagingFilter(SQL, null, 0, 9, false));
		// First 10, last 19 gives offset 10 and a limit of last - first + 1 = 10.
		assertEquals(SQL + "\noffset 10 limit 10", SQLDialect.PostgreSQL.getRecordPagingFilter(SQL, null, 10, 19, false));
		assertTrue(SQLDialect.MySQL.getRecordPagingFilter(SQL, null, 10, 19, false)
				.matches("select \\* from \\(" + SQL.replace("*", "\\*") + "\nlimit 10,10\\) \\w+"));
		// With no bounds the SQL comes back unchanged.
		assertEquals(SQL, SQLDialect.PostgreSQL.getRecordPagingFilter(SQL, null, null, null, false));
		// With the last argument true, only the paging clause is returned, without the SQL.
		assertEquals("offset 10 limit 10", SQLDialect.PostgreSQL.getRecordPagingFilter(SQL, Arrays.asList("name"), 10, 19, true));
	}

	@Test
	public void pagingWithOnlyAFirstRecordIsRejectedOnPostgreSQLAndMySQL() {
		for (SQLDialect dialect : new SQLDialect[] {SQLDialect.PostgreSQL, SQLDialect.MySQL}) {
			try {
				// A first record with no last one must throw DataSetException.
				dialect.getRecordPagingFilter(SQL, null, 5, null, false);
				fail(dialect + " accepted an open range");
			} catch (DataSetException e) {
				// expected
			}
		}
	}

	@Test(expected = DataSetException.class)
	public void mssqlServerPagingThrows() throws DataSetException {
		SQLDialect.MSSQLServer.getRecordPagingFilter(SQL, null, 0, 9, false);
	}

	@Test
	public void likeNotLikeAndEqualsInsensitive() {
		assertEquals("name::text ilike '%ana%'", SQLDialect.PostgreSQL.getLikeExpression("name", "ana"));
		assertEquals("LOWER(name) like LOWER('a%')", SQLDialect.ORACLE.getLikeExpression("name", "a%"));
		// The quote is doubled, the backslash doubled again for MySQL, and the value wrapped in %;
		// the double space is what the dialect produces.
		assertEquals("LOWER(name) not  like LOWER('%o''k\\\\%')", SQLDialect.MySQL.getNotLikeExpression("name", "o'k\\"));
		assertEquals("name::text ilike 'Ana'", SQLDialect.PostgreSQL.getEqualsInsensitiveExpression("name", "Ana"));
	}

	@Test
	public void dateExpressions() {
		java.util.Date date = new GregorianCalendar(2020, Calendar.MARCH, 5, 14, 7).getTime();

		// MySQL gives the date and time to the second, PostgreSQL only the day.
		assertEquals("'2020-03-05 14:07:00'", SQLDialect.MySQL.getDateValueExpression(date));
		assertEquals("to_timestamp('05/03/2020','DD/MM/YYYY')", SQLDialect.PostgreSQL.getDateValueExpression(date));
		// Oracle joins the three expressions as day/month/year; MySQL joins them with '-' as
		// year-month-day.
		assertEquals("to_date(d || '/' || m || '/' || y,'DD/MM/YYYY')", SQLDialect.ORACLE.getDateValueExpression("y", "m", "d"));
		assertEquals("DATE(CONCAT_WS('-', y, m, d))", SQLDialect.MySQL.getDateValueExpression("y", "m", "d"));
	}
}
