package pt.bratevex.utils.ldap.exception;

/**
 * Thrown when an operation on the LDAP directory fails.
 */
public class LDAPOperationException extends Exception {

	/**
	 * Only the implicit no-argument constructor exists, so it carries no message or cause.
	 */
	private static final long serialVersionUID = 1L;

}
