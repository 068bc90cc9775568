package pt.bratevex.dif.rules;

/**
 * Gives instances of the business rule groups.
 */
public interface IRulesManager {

	/**
	 * Returns a new instance of the rule group class, built with the constructor that takes the given
	 * arguments.
	 */
	public <T> T getRuleGroupInstance(Class<T> ruleGroupClass, Object... args) throws ReflectiveOperationException;

}
