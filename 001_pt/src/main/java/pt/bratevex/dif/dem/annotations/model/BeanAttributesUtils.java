package pt.bratevex.dif.dem.annotations.model;

import java.util.LinkedHashMap;
import java.util.Map;

import pt.bratevex.dif.model.utils.IBeanAttributesDataSet;
import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.IBeanAttributes;

public class BeanAttributesUtils
{
	public static final String DEFAULT_BEAN_PREFIX = "bean";

	/**
	 * Method that fetches the definitions of an {@link IBeanAttributesDataSet} including the definitions of its ID class if it has a composite PK.
	 * <p>
	 * If a bean contains a composite ID, all its fields names will be prefixed with "id."
	 */
	@SuppressWarnings("unchecked")
	public static LinkedHashMap<String, AttributeDefinition> getDefinitionsForBean(IBeanAttributesDataSet bean)
	    throws NoSuchFieldException,
	    IllegalAccessException,
	    InstantiationException
	{
		LinkedHashMap<String, AttributeDefinition> defsMap = new LinkedHashMap<>();

		if (bean.isCompositePK())
		{
			// if the bean contains a composite PK we must treat it differently:
			// the ID definitions are taken from a new instance of the declared type of its "id" field

			Class<IBeanAttributes> idClass = (Class<IBeanAttributes>) bean.getClass().getDeclaredField("id").getType();
			IBeanAttributes idInstance = idClass.newInstance();

			for (Map.Entry<String, AttributeDefinition> entry : idInstance.getDefinitions().getDefinitions().entrySet())
			{
				// Keyed by definition name prefixed with "id.", keeping key fields apart from
				// same-named bean attributes.
				defsMap.put("id." + entry.getValue().getName(), entry.getValue());
			}
		}

		// Bean definitions are added after the key fields, so a bean attribute that literally
		// starts with "id." would overwrite a key entry.
		defsMap.putAll(bean.getDefinitions().getDefinitions());

		return defsMap;
	}

	public static Map<String, AttributeDefinition> getDefinitionsForBeanClass(Class<? extends IBeanAttributesDataSet> beanClass) throws IllegalAccessException, InstantiationException, NoSuchFieldException
	{
		// The class needs an accessible no-argument constructor; the instance only serves to read
		// its definitions.
		return getDefinitionsForBean(beanClass.newInstance());
	}
}
