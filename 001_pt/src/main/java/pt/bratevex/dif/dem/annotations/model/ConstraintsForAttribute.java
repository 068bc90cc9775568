package pt.bratevex.dif.dem.annotations.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import pt.bratevex.dif.dem.annotations.metaannotations.BindToPrimary;

/**
 * Assign constraints for this field, inherited from the bean attribute definition.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@BindToPrimary("pt.bratevex.dif.dem.annotations.model.ParameterBean")
public @interface ConstraintsForAttribute {

	/**
	 * The key for the definition that provides the constraints.
	 * 
	 * @return
	 */
	String attributeID();
	
	/**
	 * The constraints IDs of the attribute, separated by blanks (tokenized by space, tab or newline).
	 * 
	 * @return
	 */
	String constraints();
	
}
