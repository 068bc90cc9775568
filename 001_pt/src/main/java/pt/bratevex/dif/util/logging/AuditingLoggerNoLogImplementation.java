/*
 * Implements the auditing logger contract as a no-op: the initialize and log methods return
 * without recording anything, and no entity is reported as auditable.
 */
package pt.bratevex.dif.util.logging;

import java.util.List;

import pt.bratevex.dif.model.hibernate.AuditDetail;
import pt.bratevex.dif.model.hibernate.IAuditingLogger;

public class AuditingLoggerNoLogImplementation implements IAuditingLogger {
	
	/**
	 * The exclusion list is ignored, so a null, empty or populated list behaves the same.
	 */
	public void initialize(List<String> excludedAuditTables) {
		//nothing
	}

	public void logDelete(String entityClassName, String entityId,
			List<AuditDetail> auditDetailVOList, String userName,
			String applicationName, String processName) throws Exception {
		//nothing
	}

	public void logInsert(String entityClassName, String entityId,
			List<AuditDetail> auditDetailVOList, String userName,
			String applicationName, String processName) throws Exception {
		//nothing
	}

	public void logUpdate(String entityClassName, String entityId,
			List<AuditDetail> auditDetailVOList, String userName,
			String applicationName, String processName) throws Exception {
		//nothing
	}

	/**
	 * Returns false for every entity name, null included.
	 */
	public boolean isAuditableEntity(String entityName) {
		return false;
	}
	
}
