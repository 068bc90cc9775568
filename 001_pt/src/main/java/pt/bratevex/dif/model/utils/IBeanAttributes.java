/*
 * Declares getting and setting a bean's attributes by name, either as objects or converted from
 * strings, with separate nested variants.
 */
package pt.bratevex.dif.model.utils;

import pt.bratevex.utils.common.IBeanPropertyInspector;

public interface IBeanAttributes extends IBeanPropertyInspector {

	public Object getAttribute(String attrname);

	public void setAttribute(String attrname, Object attrvalue);
	
	public void setAttributeFromString(String attrname, String attrvalue);

	public void setNestedAttribute(String attrname, Object attrvalue);
	
	public void setNestedAttributeFromString(String attrname, String attrvalue);

}
