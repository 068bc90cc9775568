package pt.bratevex.utils.common.validation;

/**
 * The comparisons a value can be checked against, see {@link ValidationUtils#isObjectValid}.
 */
public enum FilterOperation {
	/**
	 * BETWEEN and NOT_BETWEEN take two values; IS_NULL and IS_NOT_NULL take none.
	 */
	BETWEEN,
	EQUALS,
	EQUALS_INSENSITIVE,
	GRATER_OR_EQUALS_THAN,
	GRATER_THAN,
	IN,
	IS_NOT_NULL,
	IS_NULL,
	LESSER_OR_EQUALS_THAN,
	LESSER_THAN,
	LIKE,
	NOT_BETWEEN,
	NOT_EQUALS,
	NOT_IN,
	NOT_LIKE
}
