package pt.bratevex.dif.dem.annotations.model;

import java.util.LinkedHashMap;
import java.util.Map;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.Entity;
import pt.bratevex.dif.dem.objects.parameters.IParameter;
import pt.bratevex.dif.dem.objects.parameters.IParameters;
import pt.bratevex.dif.dem.objects.parameters.codegen.ParameterAnnotationLogic;
import pt.bratevex.dif.dem.objects.parameters.codegen.ParameterCGDefinition;
import pt.bratevex.dif.exception.objects.ParameterException;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.model.utils.IBeanAttributesDataSet;
import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.config.ConfigurationException;

public class BeanAttributesFromParameters<T extends IBeanAttributesDataSet>
{

	/**
	 * Bean to be updated. Before usage, provided parameters can be filled with page's default values (see {@link #updateParameterValues(IDIFContext)} ).
	 */
	private T														 bean;
	/**
	 * Bean prefix. Used to define a path inside the {@link IBeanAttributes} definition. Default is {@value BeanAttributesUtils#DEFAULT_BEAN_PREFIX}
	 */
	private String												 beanPrefix;
	/**
	 * The parameters loaded in IParameter and their corresponding {@link AttributeDefinition} attribute's name.
	 */
	private LinkedHashMap<String, IParameter> parameters = null;

	/**
	 * Constructor where bean, to be updated, is provided
	 * 
	 * @param bean
	 *          {@link IBeanAttributesDataSet} to be updated
	 */
	public BeanAttributesFromParameters(
			T bean)
	{
		this();
		this.bean = bean;
	}

	/**
	 * Common constructor
	 */
	public BeanAttributesFromParameters()
	{
		this.beanPrefix = BeanAttributesUtils.DEFAULT_BEAN_PREFIX;
	}

	/**
	 * Declare {@link IParameter} based on bean's {@link AttributeDefinition}.
	 */
	public BeanAttributesFromParameters<T> declareParameters(
			IDIFContext context,
			IParameters stageParameters,
			String linkToForm)
			throws ParameterException,
			IllegalAccessException,
			InstantiationException, 
			NoSuchFieldException
	{
		// Each call replaces the tracked parameters, so only attributes from the latest
		// declaration are synced afterwards.
		this.parameters = new LinkedHashMap<>();

		// Entry order follows getDefinitionsForBean, so "id." prefixed keys of a composite key
		// come first and the same order is kept for later updates.
		for (Map.Entry<String, AttributeDefinition> fieldDef : BeanAttributesUtils.getDefinitionsForBean(getBean()).entrySet())
		{
		  // attribute 'id' is only used in manual parameter for composite primary key
			boolean isIDForCompositeKey = bean.isCompositePK() && fieldDef.getKey().equalsIgnoreCase("id");

			// A null definition or parameter skips the attribute, so it is neither declared on the
			// stage nor tracked for later value copying.
			ParameterCGDefinition definition = ModelAnnotationLogic.getParameterForAttribute(beanPrefix, null, fieldDef.getKey(), fieldDef.getValue(),
					isIDForCompositeKey, linkToForm);
			if (definition != null)
			{
				IParameter param = ParameterAnnotationLogic
						.getNewParameterFromDefinition(Entity.STAGE, context.getStage(), context.getStageInstance().getOriginalClassName(), definition);
				if (param != null)
				{
					// The parameter is registered on the stage and remembered under its attribute
					// name, which is the key later used to read and write the bean.
					stageParameters.getStageParameters().addParameter(param);
					this.parameters.put(fieldDef.getKey(), param);
				}
			}
		}

		return this;
	}

	public T getBean()
	{
		return bean;
	}
	
	public BeanAttributesFromParameters<T> setBean(T bean)
	{
		this.bean = bean;
		return this;
	}
	
	@SuppressWarnings("unchecked")
	public BeanAttributesFromParameters<T> setBean(IBeanAttributes bean)
	{
		this.bean = (T) bean;
		return this;
	}

	public String getBeanPrefix()
	{
		return beanPrefix;
	}

	public void setBeanPrefix(String beanPrefix)
	{
		this.beanPrefix = beanPrefix;
	}
	
	public IDataSet<T> getDataSet()
	{
		return getBean().getDataSet();
	}
	
	/**
	 * Method responsible for updating the parameters previously declared with {@link #declareParameters(IDIFContext, IParameters, String)} (they are updated
	 * based on bean's {@link AttributeDefinition}).
	 * <p>
	 * Typically is to be used in page's doFirst method.
	 */
	public BeanAttributesFromParameters<T> updateParameterValues(
			IDIFContext context)
			throws ConfigurationException,
			ParameterException
	{
		// Both update methods need declareParameters to have run first; otherwise there is no
		// attribute-to-parameter map to walk.
		if (parameters == null)
		{
			throw new UnsupportedOperationException("Parameters not initialized prior to this call. Call declareParameters(...)");
		}

		for (Map.Entry<String, IParameter> entry : this.parameters.entrySet())
		{
			IParameter param = entry.getValue();
			// Copies each bean attribute into its parameter, so the bean must already be set and
			// hold the values to show.
			param.setValue(this.getBean().getAttribute(entry.getKey()), context.getStageInstance());
		}

		return this;
	}

	/**
	 * Method responsible for updating the bean with the previously declared {@link IParameter}'s values.
	 * <p>
	 * Typically will be used in page's doBuildDataSet method.
	 * <p>
	 * This is responsable for updating the bean's composite PK class attributes when needed.
	 */
	public BeanAttributesFromParameters<T> updateValuesFromParameters(
			IDIFContext context)
			throws ParameterException
	{
		if (parameters == null)
		{
			throw new UnsupportedOperationException("Parameters not initialized prior to this call. Call declareParameters(...)");
		}

		for (Map.Entry<String, IParameter> entry : this.parameters.entrySet())
		{
			IParameter param = entry.getValue();

			// the bean should only be updated if the corresponding parameter is in the current request
			if (context.getRequest().getParameters().containsKey(param.getId()))
			{
				// Keys like "id.code" address a field of the composite key object: substring(3)
				// strips "id." to give "code", set on the bean's "id" attribute.
				if (entry.getKey().startsWith("id."))
				{
					IBeanAttributes id = (IBeanAttributes) getBean().getAttribute("id");
					// A null string value is written as null explicitly rather than passed through
					// the string conversion.
					if (param.getValueAsString(context) == null)
					{
						// we want to set field value to null. So we use ID specific functionality.
						id.setAttribute(entry.getKey().substring(3), null);
					}
					else
					{
						id.setAttributeFromString(entry.getKey().substring(3), param.getValueAsString(context));
					}
				}
				else
				{
					// Plain attributes take the typed parameter value directly.
					this.getBean().setAttribute(entry.getKey(), param.getValue(context));
				}
			}

		}

		return this;
	}
}
