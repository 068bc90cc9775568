/*
 * Builds a process-wide lookup of Portuguese user messages for Oracle constraint violations by
 * reading the constraint definitions of one schema from all_constraints. The outer key is the
 * constraint name and the inner key is the Oracle error code. getDescription only reads this
 * static map, so it returns null until one of the initializeOracleConstraints overloads has loaded
 * the schema. The Session overload borrows the session's JDBC connection and runs the same load
 * inside a transaction.
 */
package pt.bratevex.dif.model.hibernate;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.Session;

import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.sql.GenericBeanAttributes;
import pt.bratevex.dif.model.sql.SQLDataSet;
import pt.bratevex.dif.model.sql.SQLDialect;
import pt.bratevex.utils.common.StringUtils;

public class ConstraintMessageDefaultImpl implements IConstraintMessage {

	/**
	 * Shared by every instance. The outer key is a constraint name, or the quoted table name for
	 * system-named not-null checks, and the inner key is a five-digit error code.
	 */
	private static Map<String, Map<String, String>> messagesByName = new HashMap<String, Map<String,String>>();

	public static void addMessage(String constraintCode, String constraintName, String constraintDescription) {
		// Different codes accumulate under one name, while a repeated name and code replaces the
		// earlier description.
		Map<String, String> messagesByCode = messagesByName.get(constraintName);
		if(messagesByCode == null) {
			messagesByCode = new HashMap<String, String>();
		}
		messagesByCode.put(constraintCode, constraintDescription);
		messagesByName.put(constraintName, messagesByCode);
	}

	public static void initializeOracleConstraints(String schema, Connection connection) throws DataSetException {
		StringBuffer sql = new StringBuffer();

		sql.append("select constraint_name as name, \n");
		sql.append("       constraint_type as type, \n");
		sql.append("       table_name as org_table, \n");
		// decode yields null for constraints without a referenced constraint, so dest_table is
		// filled only for foreign keys, where it names the referenced table.
		sql.append("       decode(r_constraint_name, \n");
		sql.append("              null, \n");
		sql.append("              null, \n");
		sql.append("              (select table_name \n");
		sql.append("                 from all_constraints \n");
		sql.append("                where owner = c.r_owner \n");
		sql.append("                  and constraint_name = c.r_constraint_name)) as dest_table, \n");
		sql.append("       c.SEARCH_CONDITION as condition \n");
		sql.append("  from all_constraints c \n");
		// Doubling quotes keeps the schema inside one SQL literal, e.g. O'X becomes 'O''X';
		// String.valueOf turns a null schema into the text null.
		sql.append(" where owner in( '" + String.valueOf(schema).replace("'", "''") + "') \n");
		sql.append("   and table_name != 'schema_version' \n");

		SQLDataSet dataSet = new SQLDataSet(connection, sql.toString(), SQLDialect.ORACLE);

		for(GenericBeanAttributes bean : dataSet.query().asList()) {
			String type = bean.getAttributeAsString("type");
			String constraintName = bean.getAttributeAsString("name");
			String table = bean.getAttributeAsString("org_table");
			String dest_table = bean.getAttributeAsString("dest_table");
			String condition = bean.getAttributeAsString("condition");
			// A foreign key gets two messages: 02291 for a missing parent row on insert or update,
			// and 02292 for child rows that still exist on delete.
			if("R".equals(type)) {
				// Foreign key
				addMessage("02291", constraintName, "\"" + StringUtils.camelCaseToString(dest_table.toLowerCase()) + "\" associado à \"" +
						StringUtils.camelCaseToString(table.toLowerCase()) + "\" não existente.");
				addMessage("02292", constraintName, "Ainda existem registos na tabela \"" + StringUtils.camelCaseToString(table.toLowerCase()) +
						"\" associados ao registo corrente da tabela \"" + StringUtils.camelCaseToString(dest_table.toLowerCase()) + "\".");
			} else if("U".equals(type)) {
				// Unique key
				addMessage("00001", constraintName, "Identificador único \"" + StringUtils.camelCaseToString(constraintName.toLowerCase()) + "\" da tabela \"" + StringUtils.camelCaseToString(table.toLowerCase()) + "\" não permite duplicação.");
			} else if("P".equals(type)) {
				// Primary key
				addMessage("00001", constraintName, "Identificador principal da tabela \"" + StringUtils.camelCaseToString(table.toLowerCase())+ "\" duplicada.");
			} else if("C".equals(type)) {
				// Check condition
				String fieldName = constraintName;
				// For not-null checks the first double-quoted identifier in the condition is the
				// column, e.g. "EMAIL" IS NOT NULL gives EMAIL, which is then lowercased and
				// passed through camelCaseToString.
				if(condition.contains("IS NOT NULL")) {
					Pattern p = Pattern.compile("\"([^\"]*)\"");
					Matcher m = p.matcher(condition);
					if (m.find()) {
						fieldName = StringUtils.camelCaseToString(m.group(1).toLowerCase());
					}
					// Names starting with SYS are generated by the system, so the message is
					// stored under the table name wrapped in double quotes, and lookups must use
					// that key.
					if(constraintName.startsWith("SYS")) {
						addMessage("01407", "\"" + table + "\"", "O campo \"" + fieldName + "\" não pode ter valor nulo.");
					} else {
						addMessage("01407", constraintName, "O campo \"" + fieldName + "\" não pode ter valor nulo.");
					}
				} else {
					// Other checks take the first space-separated token as the field, e.g. AGE > 0
					// gives AGE, and store the same text under both 01400 and 02290.
					String[] conditionSplit = condition.split(" ");
					fieldName = StringUtils.camelCaseToString(conditionSplit[0].toLowerCase());
					addMessage("01400", constraintName, "A validação \"" + condition + "\" do campo \"" + fieldName + "\" não foi respeitada.");
					addMessage("02290", constraintName, "A validação \"" + condition + "\" do campo \"" + fieldName + "\" não foi respeitada.");
				}
			}
		}
	}

	/**
	 * Opens a transaction only when none is active and commits only the one it opened (rolling it
	 * back when loading fails), leaving a caller's transaction untouched.
	 */
	public static void initializeOracleConstraints(String schema, Session session) throws DataSetException {
		boolean wasNotActive = session.getTransaction() == null || !session.getTransaction().isActive();
		if(wasNotActive) {
			session.beginTransaction();
		}
		try {
			initializeOracleConstraints(schema, session.connection());
		} catch (DataSetException | RuntimeException e) {
			if(wasNotActive) {
				session.getTransaction().rollback();
			}
			throw e;
		}
		if(wasNotActive) {
			session.getTransaction().commit();
		}
	}

	/**
	 * Return the description associated with the specified Oracle constraint name and code
	 *
	 * @param constraintCode Oracle constraint code (for example, "00001", "02291", "01400"...)
	 * @param constraintName Oracle constraint name
	 * @return the registered description, or null when none exists
	 */
	@Override
	public String getDescription(String constraintCode, String constraintName) {
		// Stays null when the name was never loaded or has no entry for this code.
		String result = null;
		Map<String, String> messagesByCode = messagesByName.get(constraintName);
		if(messagesByCode != null) {
			result = messagesByCode.get(constraintCode);
		}
		return result;
	}

}
