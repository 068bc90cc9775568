package pt.bratevex.dif.model.utils;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.beanutils.ConvertUtilsBean;
import org.apache.commons.beanutils.PropertyUtils;

import pt.bratevex.utils.common.BeanInspector;
import pt.bratevex.utils.common.DateUtils;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.IBeanPropertyValuesMapInspector;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;

/**
 * Base for beans that give access to their attributes by name. By default the attributes are the
 * bean properties (getters and setters); subclasses that keep them otherwise override
 * getAttributeNoGraphNavigation and the setters. Dotted names ("relation.attribute") are followed
 * through the related beans, which the nested setters create when they are null.
 */
public abstract class AbstractBeanAttributes implements IBeanAttributes {

	/** Converts strings to the property types; throws on a value it cannot convert. */
	private static final ConvertUtilsBean converter = new ConvertUtilsBean();

	static {
		// Conversion failures throw ConversionException instead of falling back to a default
		// value, and primitives get no null default.
		converter.register(true, false, 0);
	}

	@Override
	public Object getAttribute(String attributeName) {
		// Only the first dot splits the name, so "owner.address.street" reads "owner" here and
		// leaves "address.street" to the relation.
		int dotPos = attributeName.indexOf('.');

		if (dotPos < 0) {
			return getAttributeNoGraphNavigation(attributeName);
		}

		Object relation = getAttributeNoGraphNavigation(attributeName.substring(0, dotPos));
		String relationAttributeName = attributeName.substring(dotPos + 1);

		// A null relation on the path gives null. Reading never creates relations, unlike the
		// nested setters.
		if (relation == null) {
			return null;
		} else if (relation instanceof IBeanAttributes) {
			return ((IBeanAttributes) relation).getAttribute(relationAttributeName);
		} else {
			// Relations that are no IBeanAttributes resolve the rest of the path through
			// BeanInspector.
			return BeanInspector.getValue(relation, relationAttributeName);
		}
	}

	/**
	 * Dates are given in the format DateUtils.stringToSimpleDate reads, null stays null, any other
	 * value is given by its toString.
	 */
	@Override
	public String getAttributeAsString(String attributeName) {
		Object value = getAttribute(attributeName);

		if (value instanceof Date) {
			return DateUtils.simpleDateToString((Date) value);
		}

		return StringUtils.toStringOrNull(value);
	}

	/**
	 * @return the value of an attribute of this bean only (the name is no path); null for an unknown attribute
	 */
	protected Object getAttributeNoGraphNavigation(String attributeName) {
		return BeanInspector.getValue(this, attributeName);
	}

	/**
	 * The related bean of this bean by that name, created first when it is null.
	 */
	private IBeanAttributes getRelation(String relationName) {
		if (getAttributeNoGraphNavigation(relationName) == null) {
			BeanInspector.instantiateAttributePath(relationName, this);
		}

		// The relation must implement IBeanAttributes, or this cast throws.
		return (IBeanAttributes) getAttributeNoGraphNavigation(relationName);
	}

	/**
	 * A copy of the attribute values: the values map of a bean that keeps one, otherwise every
	 * property that has a getter and a setter.
	 */
	@Override
	public Map<String, Object> getValues() {
		// Keys ignore case, so "Name" and "name" are the same entry.
		Map<String, Object> values = new CaseInsensitiveHashMap<Object>();

		if (this instanceof IBeanPropertyValuesMapInspector) {
			values.putAll(((IBeanPropertyValuesMapInspector) this).getValuesAsMap());
		} else {
			for (PropertyDescriptor descriptor : PropertyUtils.getPropertyDescriptors(this)) {
				// Properties with only a getter or only a setter are left out, such as "class"
				// from getClass.
				if (descriptor.getReadMethod() != null && descriptor.getWriteMethod() != null) {
					values.put(descriptor.getName(), getAttribute(descriptor.getName()));
				}
			}
		}

		return values;
	}

	/**
	 * Sets a property through its setter; an unknown attribute is ignored.
	 */
	@Override
	public void setAttribute(String attributeName, Object attributeValue) {
		try {
			PropertyUtils.setProperty(this, attributeName, attributeValue);
		} catch (NoSuchMethodException e) {
			// Not an attribute of this bean
		} catch (IllegalAccessException | InvocationTargetException e) {
			// Failures inside the setter come out unchecked.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Converts the string to the property type and sets it: dates through
	 * DateUtils.stringToSimpleDate, numbers, booleans and characters through the bean converters.
	 * A blank string sets null on a property that is no String.
	 * 
	 * @throws ConversionException if the string does not fit the property type
	 */
	@Override
	public void setAttributeFromString(String attributeName, String attributeValue) {
		Class<?> type;

		try {
			type = PropertyUtils.getPropertyType(this, attributeName);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}

		Object value = attributeValue;

		// When the type is unknown or String, the string is set as it is.
		if (attributeValue != null && type != null && type != String.class) {
			// On a non-String property, "  " sets null instead of failing conversion. A String
			// property keeps the blank text.
			if (attributeValue.trim().isEmpty()) {
				value = null;
			} else if (Date.class.isAssignableFrom(type)) {
				try {
					value = DateUtils.stringToSimpleDate(attributeValue);
				} catch (ParseException e) {
					throw new ConversionException(e);
				}
			} else {
				// For example, "42" becomes 42 on an Integer property, while "abc" throws
				// ConversionException.
				value = converter.convert(attributeValue, type);
			}
		}

		setAttribute(attributeName, value);
	}

	@Override
	public void setNestedAttribute(String attributeName, Object attributeValue) {
		int dotPos = attributeName.indexOf('.');

		if (dotPos < 0) {
			setAttribute(attributeName, attributeValue);
		} else {
			// Each level creates its missing relation before going down, so "owner.address.street"
			// creates owner and then address.
			getRelation(attributeName.substring(0, dotPos)).setNestedAttribute(attributeName.substring(dotPos + 1), attributeValue);
		}
	}

	@Override
	public void setNestedAttributeFromString(String attributeName, String attributeValue) {
		int dotPos = attributeName.indexOf('.');

		if (dotPos < 0) {
			setAttributeFromString(attributeName, attributeValue);
		} else {
			// Follows the same path as setNestedAttribute, converting only at the last attribute.
			getRelation(attributeName.substring(0, dotPos)).setNestedAttributeFromString(attributeName.substring(dotPos + 1), attributeValue);
		}
	}
}
