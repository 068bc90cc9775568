/*
 * Declares the two join kinds: a left outer join or a normal join.
 */
package pt.bratevex.dif.model.dataset;

public enum JoinType {

	LEFT_OUTER_JOIN, NORMAL;
	
}
