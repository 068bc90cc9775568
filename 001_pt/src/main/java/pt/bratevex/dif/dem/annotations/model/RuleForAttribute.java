/*
 * Declares a rule placed in ParameterBean.rules and bound to it; its attributeID and parameters
 * are lower-cased, have dots replaced by underscores and are prefixed with the form link to match
 * generated parameter IDs.
 */
package pt.bratevex.dif.dem.annotations.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import pt.bratevex.dif.dem.annotations.metaannotations.BindToPrimary;
import pt.bratevex.dif.dem.objects.parameters.rules.ParameterRuleAction;

/*
 * Rules for relation field parameters can be tied to inner parameters: use like "[relation].attribute"
 */
@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
@BindToPrimary("pt.bratevex.dif.dem.annotations.model.ParameterBean")
public @interface RuleForAttribute {

	public String ruleId();
	
	// Example: "dept.code" under form "empForm" matches "empformdept_code".
	public String attributeID();
	
	public String parameters();
	
	public String first() default "CGID:Parameter ommited"; 
	
	public String last() default "CGID:Parameter ommited"; 
	
	public String value() default "CGID:Parameter ommited";
	
	public ParameterRuleAction action() default ParameterRuleAction.HIDE;
}
