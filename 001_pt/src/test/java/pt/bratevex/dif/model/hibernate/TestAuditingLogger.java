/*
 * Keeps audit output in memory for tests to inspect. isAuditableEntity filters by entity name. The
 * three public log methods differ only in the operation word they pass to one formatter, which
 * appends a line to changes.
 */
package pt.bratevex.dif.model.hibernate;

import java.util.ArrayList;
import java.util.List;

/**
 * Audit logger of the tests: audits the entity TestAudited, unless initialize names it among the
 * entities to skip, and keeps each change it receives as a line of text.
 */
public class TestAuditingLogger implements IAuditingLogger {

	/**
	 * Simple class name without a package, so isAuditableEntity compares against the bare name
	 * "TestAudited".
	 */
	public static final String AUDITED_ENTITY = TestAudited.class.getSimpleName();

	private final List<String> entitiesToSkip = new ArrayList<String>();
	/**
	 * Package-private so tests in this package can read the collected lines directly. It grows by
	 * one line per log call and is never cleared here.
	 */
	final List<String> changes = new ArrayList<String>();

	public void initialize(List<String> entityNames) {
		// Appends rather than replaces, so repeated calls add to the skip list. A null list fails
		// inside addAll.
		entitiesToSkip.addAll(entityNames);
	}

	public boolean isAuditableEntity(String entityName) {
		// For example, "TestAudited" is auditable until initialize has received that name. Any
		// other name is never auditable, whatever the skip list holds.
		return AUDITED_ENTITY.equals(entityName) && !entitiesToSkip.contains(entityName);
	}

	private void log(String operation, String entityName, String entityId, List<AuditDetail> details, String currentUser, String appName,
			String processName) {
		// Example: operation update, entity TestAudited, id 5, user u1, app a, process p, with one
		// detail name x to y, gives "update TestAudited 5 by u1 in a p: name x -> y;". Null
		// arguments print as "null" through string concatenation.
		StringBuilder line = new StringBuilder(operation + " " + entityName + " " + entityId + " by " + currentUser + " in " + appName + " " + processName + ":");

		for (AuditDetail detail : details) {
			line.append(" " + detail.getPropertyName() + " " + detail.getOldValue() + " -> " + detail.getNewValue() + ";");
		}
		changes.add(line.toString());
	}

	public void logDelete(String entityName, String entityId, List<AuditDetail> details, String currentUser, String appName, String processName) {
		log("delete", entityName, entityId, details, currentUser, appName, processName);
	}

	public void logInsert(String entityName, String entityId, List<AuditDetail> details, String currentUser, String appName, String processName) {
		log("insert", entityName, entityId, details, currentUser, appName, processName);
	}

	public void logUpdate(String entityName, String entityId, List<AuditDetail> details, String currentUser, String appName, String processName) {
		log("update", entityName, entityId, details, currentUser, appName, processName);
	}

}
