package pt.bratevex.dif.rules;

import org.apache.commons.beanutils.ConstructorUtils;

/**
 * Rules manager that builds each rule group through the constructor matching the arguments given.
 */
public class RulesManagerImpl implements IRulesManager {

	public <T> T getRuleGroupInstance(Class<T> ruleGroupClass, Object... args) throws ReflectiveOperationException {
		// Picks a constructor compatible with the arguments' classes; with no arguments, the
		// no-argument one.
		return ConstructorUtils.invokeConstructor(ruleGroupClass, args);
	}

}
