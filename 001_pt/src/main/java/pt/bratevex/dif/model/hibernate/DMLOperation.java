/*
 * Kinds of data change; ALL expands to INSERT, UPDATE and DELETE in DIFModel registrations.
 */
package pt.bratevex.dif.model.hibernate;

public enum DMLOperation {

	ALL, INSERT, UPDATE, DELETE;

}
