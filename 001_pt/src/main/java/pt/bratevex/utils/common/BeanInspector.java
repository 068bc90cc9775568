package pt.bratevex.utils.common;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;

import org.apache.commons.beanutils.NestedNullException;
import org.apache.commons.beanutils.PropertyUtils;

/**
 * Reads bean properties and property classes by name (dotted paths allowed), through bean
 * getters and setters.
 */
public class BeanInspector {

	/**
	 * Gives a new instance of the class of the attribute the path leads to, from the given class.
	 * A collection attribute leads to the class of its elements. For example, the path "owner.address"
	 * of a class whose owner has an Address address gives a new Address.
	 * 
	 * @param clazz			the class the path starts from
	 * @param attributePath	the dotted attribute path
	 * @return the new instance, or null if the path names an unknown attribute
	 */
	public static Object getAttributeClassInstance(Class<?> clazz, String attributePath) throws InstantiationException, IllegalAccessException {
		Class<?> currentClass = clazz;

		// Each segment is looked up on the class reached so far; an empty path gives one empty
		// segment, which matches no property, so null.
		for (String attribute : attributePath.split("\\.")) {
			PropertyDescriptor descriptor = null;
			for (PropertyDescriptor propertyDescriptor : PropertyUtils.getPropertyDescriptors(currentClass)) {
				// Exact, case-sensitive match on the property name.
				if (propertyDescriptor.getName().equals(attribute)) {
					descriptor = propertyDescriptor;
				}
			}
			if (descriptor == null) {
				return null;
			}

			currentClass = descriptor.getPropertyType();
			// Without a getter there is no generic type, so a collection reached through a setter
			// alone keeps its collection class.
			Type genericType = descriptor.getReadMethod() == null ? null : descriptor.getReadMethod().getGenericReturnType();

			// Only the first type argument is used; a raw collection keeps the collection class
			// itself.
			if (Collection.class.isAssignableFrom(currentClass) && genericType instanceof ParameterizedType) {
				currentClass = (Class<?>) ((ParameterizedType) genericType).getActualTypeArguments()[0];
			}
		}

		// The class reached must be concrete with an accessible no-argument constructor; an
		// interface or abstract class throws InstantiationException.
		return currentClass.newInstance();
	}

	/**
	 * Reads a property through its getter; a dotted path reads through the related beans.
	 * 
	 * @return the value, or null if the property does not exist or a bean in the path is null
	 */
	public static Object getValue(Object bean, String attributeName) {
		try {
			return PropertyUtils.getProperty(bean, attributeName);
		} catch (NoSuchMethodException | NestedNullException e) {
			return null;
		} catch (IllegalAccessException | InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Makes every bean along the dotted path exist: each null attribute in the path is set to a new
	 * instance of its property class.
	 * 
	 * @return the given bean
	 */
	public static Object instantiateAttributePath(String attributePath, Object bean) {
		Object currentBean = bean;

		try {
			for (String attribute : attributePath.split("\\.")) {
				// getSimpleProperty reads one level only, so the path is walked segment by segment
				// here.
				Object value = PropertyUtils.getSimpleProperty(currentBean, attribute);

				if (value == null) {
					// Uses the declared property type, which must be concrete with a no-argument
					// constructor.
					value = PropertyUtils.getPropertyType(currentBean, attribute).newInstance();
					PropertyUtils.setSimpleProperty(currentBean, attribute, value);
				}
				currentBean = value;
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}

		// The starting bean, not the last one reached, so calls can chain on it.
		return bean;
	}
}
