/*
 * Abstract base for supplying logic that yields a T from attribute beans.
 */
package pt.bratevex.dif.model.utils;

import pt.bratevex.utils.common.IBeanAttributes;

public abstract class TransactionExecuter<T> {
	
	/**
	 * Callers may pass zero attributes; declared Exception lets implementations throw anything.
	 */
	public abstract T executeLogic(IBeanAttributes... attributes) throws Exception;

}
