/*
 * Holds process-wide static registries used by the data layer: cached bean definitions and
 * per-table record counts, field titles, table business names, tables forced to alternative insert
 * or update, auto-number PK tables, DML triggers and SQL table aliases. Triggers are registered
 * per bean class and operation, run through onInsert, onUpdate and onDelete, which all go through
 * executeTrigger, and can be paused by suspendTriggers and resumeTriggers without being
 * unregistered. addTableDMLAlias stores regex-escaped DML prefixes that parseSQLStatement later
 * rewrites in non-SELECT SQL. Entries are added by registration calls and read by lookups.
 */
package pt.bratevex.dif.model.hibernate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.utils.IBeanAttributesDataSet;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.Chronometer;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.IBeanAttributesDefinition;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;

public class DIFModel {

	/**
	 * Maps each dataset class accepted by declareAutoNumberPK to the instance created there; only
	 * key membership is read in this class.
	 */
	private static final Map<Class<? extends IBeanAttributesDataSet<? extends IBeanAttributes>>, IBeanAttributes>	autoNumberTables				= new HashMap<Class<? extends IBeanAttributesDataSet<? extends IBeanAttributes>>, IBeanAttributes>();
	private static final Map<String, IBeanAttributesDefinition>												beanAttributesCache				= Collections.synchronizedMap(new HashMap<String, IBeanAttributesDefinition>());
	/**
	 * Two levels: table name to a map of field name to attributes, filled by addFieldAttributes.
	 */
	private static final Map<String, Map<String, DIFModelFieldAttributes>>									fieldAttributesCache			= new CaseInsensitiveHashMap();
	private static final List<Class<? extends IBeanAttributes>>												forceAlternativeInsertOnTables	= new ArrayList<Class<? extends IBeanAttributes>>();
	private static final List<Class<? extends IBeanAttributes>>												forceAlternativeUpdateOnTables	= new ArrayList<Class<? extends IBeanAttributes>>();
	/**
	 * Row counts keyed by dataset canonical class name; filled on the first lookup and not
	 * refreshed by any code in this class.
	 */
	private static final Map<String, Long>																	recordCountForTables			= Collections.synchronizedMap(new HashMap<String, Long>());
	/**
	 * Bean class to operation to trigger list; copy-on-write lists let executeTrigger iterate
	 * while other threads register triggers, and keep registration order.
	 */
	private static Map<Class<? extends IBeanAttributes>, Map<DMLOperation, List<IDIFModelTrigger<? extends IBeanAttributes>>>>	registeredTriggers	= new ConcurrentHashMap<Class<? extends IBeanAttributes>, Map<DMLOperation, List<IDIFModelTrigger<? extends IBeanAttributes>>>>();
	/**
	 * Bean class to the operations whose triggers are currently skipped.
	 */
	private static Map<Class<? extends IBeanAttributes>, List<DMLOperation>>								suspendedTriggers	= new ConcurrentHashMap<Class<? extends IBeanAttributes>, List<DMLOperation>>();

	private static Map<String, String> tableBusinessNames = new HashMap<String, String>();

	/**
	 * Keys are regular-expression source and values are replacement text, as built by
	 * addTableDMLAlias.
	 */
	private static Map<String, String> tableDMLAliases = new ConcurrentHashMap<String, String>();

	/**
	 * Caches definitions by canonical class name, taken from a fresh instance made with the
	 * no-argument constructor; if instantiation fails the stack trace is printed, null is returned
	 * and nothing is cached, so the next call tries again.
	 */
	public static IBeanAttributesDefinition getBeanDefinitions(Class<? extends IBeanAttributes> clazz) {

		IBeanAttributesDefinition result = beanAttributesCache.get(clazz.getCanonicalName());
		if (result == null) {
			try {
				result = clazz.newInstance().getDefinitions();
				beanAttributesCache.put(clazz.getCanonicalName(), result);
			} catch (InstantiationException | IllegalAccessException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	public static boolean isForceAlternativeInsert(Class<? extends IBeanAttributes> beanClass) {
		return forceAlternativeInsertOnTables.contains(beanClass);
	}

	public static boolean isAutoNumberTable(Class<? extends IBeanAttributes> beanClass) {
		return autoNumberTables.containsKey(beanClass);
	}

	public static boolean isForceAlternativeUpdate(Class<? extends IBeanAttributes> beanClass) {
		return forceAlternativeUpdateOnTables.contains(beanClass);
	}

	public static void addTableBusinessName(String tableName, String tableBusinessName) {
		tableBusinessNames.put(tableName, tableBusinessName);
	}

	public static String getTableBusinessName(String tableName) {
		return tableBusinessNames.get(tableName);
	}

	/**
	 * Returns the cached count when present, otherwise runs a count through countTableRecords,
	 * which also stores it.
	 */
	public static Long getTotalRecords(Class<? extends IBeanAttributesDataSet> clazz) throws IllegalAccessException, InstantiationException, DataSetException {

		String className = clazz.getCanonicalName();
		Long totalRecords = recordCountForTables.get(className);

		if (totalRecords == null) {
			totalRecords = countTableRecords(clazz);
		}

		return totalRecords;
	}

	/**
	 * Runs a full count query on a new dataset instance, caches the result under the class name
	 * and logs how long the count took.
	 */
	private synchronized static Long countTableRecords(Class<? extends IBeanAttributesDataSet> clazz) throws IllegalAccessException, InstantiationException, DataSetException {

		Chronometer crono = new Chronometer();
		String className = clazz.getCanonicalName();
		long totalRecords = clazz.newInstance().getDataSet().query().count();

		recordCountForTables.put(className, totalRecords);
		DIFLogger.getLogger().debug("Table " + className + " total records: " + totalRecords + " (count took " + crono.getTimePassedAsFormattedString() + ")");

		return totalRecords;
	}

	/**
	 * Triggers are found by the bean's runtime class, so ones registered for a superclass do not
	 * fire for a subclass. Returns true when any trigger reported an update, and false when none
	 * are registered or the operation is suspended for that class.
	 */
	private static boolean executeTrigger(IBeanAttributes bean, DMLOperation operation) {

		Class<? extends IBeanAttributes> beanClass = bean.getClass();
		boolean wasUpdated = false;

		Map<DMLOperation, List<IDIFModelTrigger<? extends IBeanAttributes>>> classTriggers = registeredTriggers.get(beanClass);
		if (classTriggers != null) {
			List<IDIFModelTrigger<? extends IBeanAttributes>> operationTriggers = classTriggers.get(operation);
			if (operationTriggers != null) {

				boolean isSuspended = suspendedTriggers.get(beanClass) != null && suspendedTriggers.get(beanClass).contains(operation);
				if (isSuspended) {
					DIFLogger.getLogger().debug("Trigger \"" + beanClass.getSimpleName() + "." + operation.name() + "\" skiped. It is suspended.");
				} else {
					for (@SuppressWarnings("rawtypes")
					IDIFModelTrigger trigger : operationTriggers) {
						// execute is called before the OR, so every trigger still runs after an
						// earlier one has returned true.
						boolean thisExecutionWasUpdated = trigger.execute(bean, operation);
						wasUpdated = wasUpdated || thisExecutionWasUpdated;
					}
				}

			}
		}

		return wasUpdated;
	}

	/**
	 * ALL expands into the three concrete operations. Suspending the same operation twice stores
	 * it twice, and resumeTriggers removes one entry per call, so suspends and resumes must be
	 * paired.
	 */
	public synchronized static <T extends IBeanAttributes> void suspendTriggers(Class<T> beanClass, DMLOperation operation) {
		if (operation == DMLOperation.ALL) {
			suspendTriggers(beanClass, DMLOperation.INSERT);
			suspendTriggers(beanClass, DMLOperation.UPDATE);
			suspendTriggers(beanClass, DMLOperation.DELETE);
		} else {
			List<DMLOperation> suspendedList = suspendedTriggers.get(beanClass);
			if (suspendedList == null) {
				suspendedList = new CopyOnWriteArrayList<DMLOperation>();
				suspendedTriggers.put(beanClass, suspendedList);
			}

			suspendedList.add(operation);
		}
	}

	/**
	 * Removes one occurrence per call; resuming an operation that was never suspended changes
	 * nothing.
	 */
	public synchronized static <T extends IBeanAttributes> void resumeTriggers(Class<T> beanClass, DMLOperation operation) {
		if (operation == DMLOperation.ALL) {
			resumeTriggers(beanClass, DMLOperation.INSERT);
			resumeTriggers(beanClass, DMLOperation.UPDATE);
			resumeTriggers(beanClass, DMLOperation.DELETE);
		} else {
			List<DMLOperation> suspendedList = suspendedTriggers.get(beanClass);
			if (suspendedList != null) {
				suspendedList.remove(operation);
			}
		}
	}

	/**
	 * With ALL the same trigger object is added to the INSERT, UPDATE and DELETE lists;
	 * registering the same trigger twice makes it run twice.
	 */
	public synchronized static <T extends IBeanAttributes> void registerTrigger(Class<T> beanClass, DMLOperation operation, IDIFModelTrigger<T> triggerLogic) {

		if (operation == DMLOperation.ALL) {
			registerTrigger(beanClass, DMLOperation.INSERT, triggerLogic);
			registerTrigger(beanClass, DMLOperation.UPDATE, triggerLogic);
			registerTrigger(beanClass, DMLOperation.DELETE, triggerLogic);
		} else {
			Map<DMLOperation, List<IDIFModelTrigger<? extends IBeanAttributes>>> classTriggers = registeredTriggers.get(beanClass);
			if (classTriggers == null) {
				classTriggers = new ConcurrentHashMap<DMLOperation, List<IDIFModelTrigger<? extends IBeanAttributes>>>();
				registeredTriggers.put(beanClass, classTriggers);
			}

			List<IDIFModelTrigger<? extends IBeanAttributes>> operationTriggers = classTriggers.get(operation);
			if (operationTriggers == null) {
				operationTriggers = new CopyOnWriteArrayList<IDIFModelTrigger<? extends IBeanAttributes>>();
				classTriggers.put(operation, operationTriggers);
			}

			operationTriggers.add(triggerLogic);
		}
	}

	public static boolean onInsert(IBeanAttributes bean) {
		return executeTrigger(bean, DMLOperation.INSERT);
	}

	public static boolean onUpdate(IBeanAttributes bean) {
		return executeTrigger(bean, DMLOperation.UPDATE);
	}

	/**
	 * Unlike insert and update, the trigger result is discarded here.
	 */
	public static void onDelete(IBeanAttributes bean) {
		executeTrigger(bean, DMLOperation.DELETE);
	}

	/**
	 * Looks up the exact key built by addTableDMLAlias and falls back to the given text when no
	 * alias is stored.
	 */
	public static String getTableDMLAlias(String operationSQL) {
		return StringUtils.nvl(tableDMLAliases.get(operationSQL), operationSQL);
	}

	public static String parseSQLStatement(String sql) {

		// SELECT statements are never rewritten. Keys are matched case-insensitively as regular
		// expressions anywhere in the statement, ending where the table name ends, e.g.
		// "update s\.t\_a" becomes "update s.v" while "update s.t_ab" is left alone.
		if (!tableDMLAliases.isEmpty() && !sql.trim().toLowerCase().startsWith("select ")) {
			String previousSQL = sql;
			DIFLogger.getLogger().debug("Parsing SQL for DML aliases");
			for (Map.Entry<String, String> alias : tableDMLAliases.entrySet()) {
				// Aliases are applied one after another, each to the output of the previous one,
				// in the map's iteration order.
				sql = sql.replaceAll("(?i)" + alias.getKey() + "\\b", alias.getValue());
			}

			if (!previousSQL.equals(sql)) {
				DIFLogger.getLogger().debug("SQL DML alias applied:\n" + sql);
			}
		}

		return sql;
	}

	/**
	 * For example ("app.orders", INSERT, "app.orders_v") stores the key "insert into app\.orders"
	 * with the value "insert into app.orders_v". ALL registers all three operations, and a later
	 * call for the same table and operation replaces the earlier alias.
	 */
	public synchronized static void addTableDMLAlias(String tableNameWithSchema, DMLOperation operation, String aliasObjectWithSchema) {

		if (operation == DMLOperation.ALL) {

			addTableDMLAlias(tableNameWithSchema, DMLOperation.INSERT, aliasObjectWithSchema);
			addTableDMLAlias(tableNameWithSchema, DMLOperation.UPDATE, aliasObjectWithSchema);
			addTableDMLAlias(tableNameWithSchema, DMLOperation.DELETE, aliasObjectWithSchema);

		} else {

			String operationSQL = null;
			String aliasSQL = null;

			// The stored key is later used as a regular expression in parseSQLStatement
			tableNameWithSchema = tableNameWithSchema.replace(".", "\\.");
			tableNameWithSchema = tableNameWithSchema.replace("_", "\\_");

			switch (operation) {
			case INSERT:
				operationSQL = "insert into " + tableNameWithSchema;
				aliasSQL = "insert into " + aliasObjectWithSchema;
				break;

			case UPDATE:
				operationSQL = "update " + tableNameWithSchema;
				aliasSQL = "update " + aliasObjectWithSchema;
				break;

			case DELETE:
				operationSQL = "delete from " + tableNameWithSchema;
				aliasSQL = "delete from " + aliasObjectWithSchema;
				break;
			default:
				break;
			}

			// Only INSERT, UPDATE and DELETE set both strings, so any other operation reaching the
			// default branch stores nothing.
			if (StringUtils.isNotBlank(operationSQL) && StringUtils.isNotBlank(aliasSQL)) {
				tableDMLAliases.put(operationSQL, aliasSQL);
			}
		}
	}

	/**
	 * More than 30 rows counts as large: 31 gives true and 30 gives false. The count comes from
	 * the cache after the first call.
	 */
	public static boolean isLargeDataset(Class<? extends IBeanAttributesDataSet> clazz) throws IllegalAccessException, DataSetException, InstantiationException {
		return getTotalRecords(clazz) > 30;
	}

	/**
	 * Adding the same class again appends a duplicate entry, which does not change the result of
	 * the contains check.
	 */
	public static void forceAlternativeInsert(Class<? extends IBeanAttributes> beanClass) {
		forceAlternativeInsertOnTables.add(beanClass);
	}

	public static void forceAlternativeUpdate(Class<? extends IBeanAttributes> beanClass) {
		forceAlternativeUpdateOnTables.add(beanClass);
	}

	/**
	 * Creates the table's field map on first use; a later call for the same table and field
	 * replaces the stored attributes.
	 */
	public static void addFieldAttributes(String tableName, String fieldName, String title, String description) {

		Map<String, DIFModelFieldAttributes> tableFields = fieldAttributesCache.get(tableName);

		if (tableFields == null) {
			tableFields = new CaseInsensitiveHashMap();
			fieldAttributesCache.put(tableName, tableFields);
		}

		tableFields.put(fieldName, new DIFModelFieldAttributes(tableName, fieldName, title, description));
	}

	/**
	 * Returns null when either the table or the field has no entry.
	 */
	public static DIFModelFieldAttributes getFieldAttributes(String tableName, String columnID) {
		Map<String, DIFModelFieldAttributes> tableFields = fieldAttributesCache.get(tableName);

		if (tableFields != null) {
			return tableFields.get(columnID);
		}

		return null;
	}

	/**
	 * Registers the class only when its PK has exactly one field and that field's definition type
	 * is Long; a two-field PK or a String PK is logged as an error and left unregistered.
	 * Instantiation failures are rethrown as RuntimeException.
	 */
	@SuppressWarnings({ "unchecked" })
	public static <T extends IBeanAttributesDataSet<? extends IBeanAttributes>> void declareAutoNumberPK(Class<T> tableBeanClass) {

		try {
			T beanDataSetInstance = tableBeanClass.newInstance();

			if (beanDataSetInstance.getPKFields().size() != 1) {

				DIFLogger.getLogger().error(tableBeanClass.getSimpleName() + ": Only single field PK tables can have an auto number PK! This table has the following PK " + CollectionUtils.listToCommaSeparatedString(beanDataSetInstance.getPKFields()));

			} else {

				String pkField = beanDataSetInstance.getPKFields().get(0);
				AttributeDefinition<Object> pkFieldDefinition = beanDataSetInstance.getDefinitions().getDefinition(pkField);

				if (pkFieldDefinition.getType() == Long.class) {
					autoNumberTables.put(tableBeanClass, beanDataSetInstance);
				} else {
					DIFLogger.getLogger().error(tableBeanClass.getSimpleName() + ": The PK (" + pkField + ") must be a Long field to have auto number PK!");
				}

			}
		} catch (InstantiationException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}

	}

}
