/*
 * Marks a stage field whose bean class gets one generated parameter per attribute, plus parameters
 * for each relation named in manageRelations; ModelAnnotationLogic does the work.
 */
package pt.bratevex.dif.dem.annotations.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import pt.bratevex.dif.dem.annotations.metaannotations.AnnotationLogicClass;
import pt.bratevex.dif.dem.annotations.metaannotations.Primary;

@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
@Primary
@AnnotationLogicClass("pt.bratevex.dif.dem.annotations.model.ModelAnnotationLogic")
public @interface ParameterBean {

	// Required; it prefixes every generated parameter ID.
	public String    linkToForm();
	
	// Names are matched ignoring case.
	public String[]  additionalRequiredFields() default {};
	
	public String[]  manageRelations() default {};
	
	public RuleForAttribute[] rules() default {};
	
	public boolean   usePrefixedParameters() default true;
}
