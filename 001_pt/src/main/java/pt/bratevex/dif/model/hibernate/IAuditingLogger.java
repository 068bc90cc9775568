/*
 * Contract for an audit sink: it receives entity names through initialize, answers which entities
 * are auditable, and records deletes, inserts and updates with field details, user, application
 * and process names.
 */
package pt.bratevex.dif.model.hibernate;

import java.util.List;

public interface IAuditingLogger {
	
	public void initialize(List<String> entityNames);
	
	public boolean isAuditableEntity(String entityName);
	
	public void logDelete(String entityName, String entityId, List<AuditDetail> details, final String currentUser, final String appName, final String processName) throws Exception;
	
	public void logInsert(String entityName, String entityId, List<AuditDetail> details, final String currentUser, final String appName, final String processName) throws Exception;

	public void logUpdate(String entityName, String entityId, List<AuditDetail> details, final String currentUser, final String appName, final String processName) throws Exception;
	
}
