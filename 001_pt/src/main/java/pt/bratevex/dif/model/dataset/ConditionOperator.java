/*
 * The two ways conditions can be joined: AND or OR.
 */
package pt.bratevex.dif.model.dataset;

public enum ConditionOperator {

	AND, OR;

}
