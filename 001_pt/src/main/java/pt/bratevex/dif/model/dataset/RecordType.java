/*
 * Three record states, NEW, ORIGINAL and UPDATED, as plain constants.
 */
package pt.bratevex.dif.model.dataset;

public enum RecordType {
    NEW,
    ORIGINAL,
    UPDATED
}
