/*
 * Turns a @ParameterBean field on a stage into generated parameters, one per bean attribute, by
 * adding code snippets to the stage's generated init and post-processing methods.
 * addSourceCodeForAnnotation reads the annotation members, builds rules keyed by normalized
 * parameter ID, instantiates the bean class and calls addSourceCodeForBean for the bean and again
 * for each relation named in manageRelations. addSourceCodeForBean declares the bean and an alias
 * variable, then asks getParameterForAttribute for a definition per attribute; that method picks
 * getNewRelationField or getNewAttribute to build the getter and setter code strings. Each
 * resulting definition goes to ParameterAnnotationLogic, and a rule attaches only when its key
 * equals the parameter ID, so both are built with the same prefix and lower-casing.
 */
package pt.bratevex.dif.dem.annotations.model;

import java.sql.Blob;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pt.bratevex.dif.codegen.templates.TemplateResources;
import pt.bratevex.dif.codegen.util.ClassEnhancementContext;
import pt.bratevex.dif.codegen.util.EntityUtils;
import pt.bratevex.dif.codegen.util.IClassEnhancer;
import pt.bratevex.dif.dem.DEMAnnotationLogic;
import pt.bratevex.dif.dem.Entity;
import pt.bratevex.dif.dem.managers.impl.UsageIssuesManagerImpl;
import pt.bratevex.dif.dem.objects.issues.IssueScope;
import pt.bratevex.dif.dem.objects.issues.IssueType;
import pt.bratevex.dif.dem.objects.parameters.codegen.ParameterAnnotationLogic;
import pt.bratevex.dif.dem.objects.parameters.codegen.ParameterCGDefinition;
import pt.bratevex.dif.dem.objects.parameters.rules.IParameterRule;
import pt.bratevex.dif.exception.codegen.DIFCodeGenerationException;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.model.utils.IBeanAttributesDataSet;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.utils.bytecode.holders.AnnotationHolder;
import pt.bratevex.utils.bytecode.holders.AnnotationMemberValueHolder;
import pt.bratevex.utils.bytecode.holders.AttributeHolder;
import pt.bratevex.utils.bytecode.holders.ClassHolder;
import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.inspection.ReflectionUtils;
import pt.bratevex.utils.inspection.exception.ResourceNotFoundException;

public class ModelAnnotationLogic extends DEMAnnotationLogic {

	public ModelAnnotationLogic(String annotationFQName, String annotationName, boolean isPrimary) {
		super(annotationFQName, annotationName, isPrimary);
	}

	/**
	 * Builds the parameter definition for one bean attribute, or returns null for Set-typed
	 * attributes and for every composite ID field, since such a field matches none of the later
	 * branches. Throws what getNewRelationField throws when the relation type can't be
	 * instantiated.
	 */
	public static ParameterCGDefinition getParameterForAttribute(String mainAttributeID, String attributeIDParameterPrefix, String attributeID, AttributeDefinition attributeDefinition, boolean isCompositeIDField, String linkToForm) throws InstantiationException, IllegalAccessException {
		ParameterCGDefinition definition = null;

		// Example: linkToForm "emp.form", prefix "dept_" and attribute "code" give
		// "emp_formdept_code"; rule keys in addSourceCodeForAnnotation use the same form-link
		// prefix so lookups by parameter ID match.
		String innerParameterID = StringUtils.nvl(linkToForm, mainAttributeID).toLowerCase().replace(".", "_") + StringUtils.nvl(attributeIDParameterPrefix, "").toLowerCase() + attributeID.toLowerCase().replace(".", "_");

		DIFLogger.getLogger().trace("  - inner @Parameter: " + innerParameterID);

		boolean isSetOfValues = Set.class.isAssignableFrom(attributeDefinition.getType());
		boolean isRelationToDataSetBean = !isCompositeIDField && IBeanAttributesDataSet.class.isAssignableFrom(attributeDefinition.getType());

		if (isSetOfValues) {   // Relation with childs
			DIFLogger.getLogger().trace("    - Is a relation with childs: skipped");	
		} else if (isRelationToDataSetBean) {  // Relation between parents
			DIFLogger.getLogger().trace("    - Is a relation to another Bean: " + attributeDefinition.getType().getCanonicalName());
			definition = getNewRelationField(mainAttributeID, innerParameterID, attributeID, attributeDefinition);

			// A mandatory relation gets only "required"; size and value limits are never applied
			// to relations.
			if (attributeDefinition.isMandatory()) {
				definition.setConstraints("required");
			}
		} else if (!isCompositeIDField) {
			// Regular attribute
			definition = getNewAttribute(mainAttributeID, innerParameterID, attributeID, attributeDefinition);

			if (StringUtils.isNotBlank(attributeDefinition.getDefaultValue())) {
				definition.setDefaultValue(attributeDefinition.getDefaultValue());
				DIFLogger.getLogger().trace("    - Default value: " + definition.getDefaultValue());
			}

			List<String> constraints = new ArrayList<String>();

			// Boolean-typed and treat-as-boolean attributes get no maxsize; treat-as-boolean ones
			// also never get required.
			if (attributeDefinition.getMaxSize() != null && !attributeDefinition.isTreatAsBoolean() && !Boolean.class.isAssignableFrom(attributeDefinition.getType())) {
				constraints.add("maxsize=" + attributeDefinition.getMaxSize());
			}
			if (attributeDefinition.getMaxValue() != null) {
				constraints.add("maxvalue=" + attributeDefinition.getMaxValue());
			}
			if (attributeDefinition.isMandatory() && !attributeDefinition.isTreatAsBoolean()) {
				constraints.add("required");
			}

			// Example: maxSize 10 and mandatory give the list [maxsize=10, required], stored as
			// one comma-separated string; with no limits and not mandatory the constraints stay
			// unset.
			if (!constraints.isEmpty()) {
				definition.setConstraints(CollectionUtils.listToCommaSeparatedString(constraints));
				DIFLogger.getLogger().trace("    - Constraints infered: " + definition.getConstraints());
			}
		}

		// linkForm is set on every non-null definition, whichever branch built it.
		if (definition != null) {
			definition.setLinkForm(linkToForm);
		}

		return definition;
	}

	/**
	 * Builds getter and setter code strings for a plain attribute. Character attributes are
	 * exposed with String as their type (asString), read through _gbvs and written through
	 * setAttributeFromString.
	 */
	private static ParameterCGDefinition getNewAttribute(String parameterFieldPrefixPath, String fieldNameWithPrefix, String fieldNameWithoutPrefix, AttributeDefinition fieldDefinition) {
		boolean asString = fieldDefinition.getType() == Character.class;

		String innerParameterID = fieldNameWithPrefix.toLowerCase();

		String nullValue = ReflectionUtils.getNullValueforClassAsCode(fieldDefinition.getType());

		String getterName;

		// Reference types have the literal null as their null value and use the two-argument
		// getter. Primitives pass their own default as a third argument.
		if ( "null".equals(nullValue )) {
			// Example: prefix "a1", field "name" and a non-Character reference type give
			// _gbv(a1,"name"); a Character field gives _gbvs(a1,"name").
			getterName = ( "_gbv" + (asString ? "s" : "") ) + "(" + parameterFieldPrefixPath + ",\"" + fieldNameWithoutPrefix + "\")";	
		} else {
			getterName = ( "_gbv" + (asString ? "s" : "") ) + "(" + parameterFieldPrefixPath + ",\"" + fieldNameWithoutPrefix + "\"," + nullValue + ")";
		}

		String setterName;

		// Treat-as-boolean takes precedence over the Character case; its setter carries the
		// parameter ID and the configured true and false values instead of the ${value} token.
		if (fieldDefinition.isTreatAsBoolean()) {
			setterName = "_rpsbbool(" + parameterFieldPrefixPath + ",\"" + fieldNameWithoutPrefix + "\",\"" + innerParameterID + "\",\"" + fieldDefinition.getBooleanTrueValue() + "\",\"" + fieldDefinition.getBooleanFalseValue() + "\")";
		} else if (asString) {
			setterName = parameterFieldPrefixPath + ".setAttributeFromString(\"" + fieldNameWithoutPrefix + "\",${value})";
		} else {
			setterName = "_sbp(" + parameterFieldPrefixPath + ",\"" + fieldNameWithoutPrefix + "\",${value})";
		}

		// The attribute name keeps the field name as given, while the parameter ID is its
		// lower-cased form.
		ParameterCGDefinition definition = new ParameterCGDefinition();
		definition.setAttributeName(fieldNameWithPrefix);
		if (asString) {
			definition.setAttributeType(String.class.getCanonicalName());
		} else {
			definition.setAttributeType(fieldDefinition.getType().getCanonicalName());
		}

		definition.setAddDocumentToRepository(false);
		definition.setMethodAttribute(true);
		definition.setMethodAttributeGetter(getterName);
		definition.setMethodAttributeSetter(setterName);

		definition.setParameterID(innerParameterID);

		return definition;
	}

	/**
	 * Builds a parameter that edits a relation through the related bean's ID. The relation type is
	 * instantiated with its no-argument constructor only to read its data set, so a type without
	 * one makes this throw.
	 */
	private static ParameterCGDefinition getNewRelationField(String attributeName, String fieldName, String relationID, AttributeDefinition fieldDefinition) throws IllegalAccessException, InstantiationException {
		String parameterValueType = null;
		String getterName = null;
		String setterName = null;
		String innerParameterID = null;

		// isID is true when the relation attribute itself is named id, ignoring case.
		boolean isID = "id".equalsIgnoreCase(relationID);

		IBeanAttributesDataSet relationObj = (IBeanAttributesDataSet) fieldDefinition.getType().newInstance();

		IDataSet relationObjDataSet = relationObj.getDataSet();

		boolean isCompositeID = relationObjDataSet.isCompositeID();

		innerParameterID = fieldName.toLowerCase();

		// Composite keys are edited as one string through getAttributeAsString and
		// setAttributeFromString, so the parameter type is String.
		if (isCompositeID) {			

			String beanAttributesAttributePath;

			if (isID) {
				beanAttributesAttributePath = relationID;

				StringBuffer b = new StringBuffer();
				b.append(attributeName + ".setId(new " + fieldDefinition.getType().getCanonicalName() + "Id());\n");
				b.append(attributeName + ".setAttributeFromString(\"id\",${value});");

				setterName = b.toString();
			} else {
				// Example: relation "dept" gives the path dept.id and adds _id to both the
				// parameter ID and the attribute name.
				beanAttributesAttributePath = relationID + ".id";
				innerParameterID += "_id";
				fieldName += "_id";

				String relationVarType = fieldDefinition.getType().getCanonicalName();
				// Example: bean alias "v1" and relation "dept" give tmp_v1_dept; a null value
				// clears the relation, otherwise a new bean with a fresh Id is filled from the
				// string and set through getProxy.
				String relationVar = "tmp_" + attributeName + "_" + relationID;

				StringBuffer b = new StringBuffer();
				b.append("String "+ relationVar + "_idAsString = ${value};\n");
				b.append("if ("+ relationVar + "_idAsString == null) {\n");
				b.append("    " + attributeName + ".set" + StringUtils.toUpperFirstChar(fieldDefinition.getName()) + "(null);\n");
				b.append("} else {\n");
				b.append("    " + relationVarType + " " + relationVar + " = new " + relationVarType + "();\n");
				b.append("    " + relationVar + ".setId(new " + relationVarType + "Id());\n");
				b.append("    " + relationVar + ".setAttributeFromString(\"id\", " + relationVar + "_idAsString);\n");
				b.append("    " + attributeName + ".set" + StringUtils.toUpperFirstChar(fieldDefinition.getName()) + "(" + relationVarType + ".getProxy(" + relationVar + ".getId()));\n");
				b.append("}\n");

				setterName = b.toString();
			}

			getterName = attributeName + ".getAttributeAsString(\"" + beanAttributesAttributePath +  "\")";
			parameterValueType = String.class.getCanonicalName();

		} else {
			// Single keys go through the ID field: with ID field "code" and relation "dept", the
			// getter path is dept.code, the parameter ID gains _code and the type is that field's
			// type, while the attribute name gets no suffix.
			String beanAttributesAttributePath = relationID + "." + relationObjDataSet.getIDFieldName();

			innerParameterID += "_" + relationObjDataSet.getIDFieldName().toLowerCase();

			parameterValueType = relationObjDataSet.getAttributeDefinition(relationObjDataSet.getIDFieldName()).getType().getCanonicalName();

			getterName = "_gbv(" + attributeName + ",\"" + beanAttributesAttributePath + "\")";
			// The setter wraps the incoming ID value in the relation type's getProxy call.
			setterName = "_sbp(" + attributeName + ",\"" + relationID + "\"," + fieldDefinition.getType().getCanonicalName() + ".getProxy(${value}))";
		}

		ParameterCGDefinition definition = new ParameterCGDefinition();
		definition.setAttributeName(fieldName);
		definition.setAttributeType(parameterValueType);

		definition.setAddDocumentToRepository(false);
		definition.setMethodAttribute(true);
		definition.setMethodAttributeGetter(getterName);
		definition.setMethodAttributeSetter(setterName);
		definition.setParameterID(innerParameterID);

		return definition;
	}


	/**
	 * Adds generated code for one bean: creates it in the init method, aliases it and creates a
	 * parameter per attribute. The main bean is assigned to its existing field, while relation
	 * beans are new local variables, so createBeanVariable prefixes the type; attrPrefix is
	 * inserted into each parameter ID.
	 */
	private static void addSourceCodeForBean(
			final IClassEnhancer classEnhancer, 
			final ClassEnhancementContext classEnhancementContext, 
			String linkToForm,
			String attributeName, 
			String parameterBeanClassName, 
			IBeanAttributesDataSet beanInstance, 
			boolean createBeanVariable,
			boolean usePrefixedParameters,
			String attrPrefix,
			Map<String, List<IParameterRule<?>>> rulesByParameterID,
			List<String> additionalRequiredFields) throws ResourceNotFoundException, DIFCodeGenerationException, IllegalAccessException, NoSuchFieldException, InstantiationException {
		String attributePrefix = attrPrefix;

		/*
		 * Declare main bean: initialized in __Stage__InjectedAttributesInitMethod__,
		 * aliased again in __Stage__PostProcessingMethod__
		 */

		String attrInitializer  = attributeName + "=new " + parameterBeanClassName + "();";

		if (createBeanVariable) {
			attrInitializer = parameterBeanClassName + " " + attrInitializer;
		}

		// The alias is declared in both stage methods so generated code in either can use it; in
		// the init method it follows the bean's creation.
		String alias = classEnhancementContext.getNextCGVarID();
		String aliasDeclaration = parameterBeanClassName + " " + alias + "=" + attributeName + ";";

		// Generated code refers to the bean through an alias variable
		attrInitializer += "\n" + aliasDeclaration;
		// From here on attributeName is the alias, so every getter and setter built below names
		// the alias rather than the field.
		attributeName = alias;

		classEnhancementContext.addEnhancement("CGStageInstance", "__Stage__InjectedAttributesInitMethod__", attrInitializer);
		classEnhancementContext.addEnhancement("CGStageInstance", "__Stage__PostProcessingMethod__", aliasDeclaration);

		Map<String, AttributeDefinition> attributeDefinitions = BeanAttributesUtils.getDefinitionsForBean(beanInstance);

		for (Map.Entry<String, AttributeDefinition> fieldDef : attributeDefinitions.entrySet()) {
			// The ID field of a composite key yields no parameter of its own
			boolean isCompositeKey = beanInstance.getDataSet().isCompositeID() && fieldDef.getKey().equalsIgnoreCase("id");

			// Null definitions, from Set-typed attributes and composite ID fields, fall through
			// the checks below.
			ParameterCGDefinition definition = getParameterForAttribute(attributeName, attributePrefix, fieldDef.getKey(), fieldDef.getValue(), isCompositeKey, linkToForm);

			// additionalRequiredFields holds lower-cased names and is compared to the lower-cased
			// attribute key. "required" is appended once and never duplicated.
			if ((definition != null) && additionalRequiredFields.contains(fieldDef.getKey().toLowerCase()) && !StringUtils.nvl(definition.getConstraints(), "").contains("required")) {
				// Example: "maxsize=10" becomes "maxsize=10,required"; a definition with no
				// constraints gets just "required".
				definition.setConstraints(definition.getConstraints() == null ? "required" : definition.getConstraints() + ",required");
			}

			// Blob-typed attributes get no parameter.
			if ((definition != null) && !Blob.class.getCanonicalName().equals(definition.getAttributeType())) {
				definition.setUsePrefixedParameters(usePrefixedParameters);
				definition.setFromBeanParameter(true);

				// Rules attach only on an exact match of the parameter ID.
				if (rulesByParameterID.get(definition.getParameterID()) != null) {
					definition.setRules(rulesByParameterID.get(definition.getParameterID()));
				}

				// Source code is added only when createParameter reports success.
				if (ParameterAnnotationLogic.createParameter(classEnhancer, classEnhancementContext, definition)) {
					ParameterAnnotationLogic.addSourceCodeForParameter(classEnhancer, classEnhancementContext, definition);
				}
			}
		}					
	}

	@Override
	public void addSourceCodeForAnnotation(final IClassEnhancer classEnhancer, final ClassEnhancementContext classEnhancementContext, AnnotationHolder annotation, AttributeHolder attribute) throws ResourceNotFoundException, DIFCodeGenerationException {

		try {

			String annotationName = annotation.getName();

			if (annotationName.equals(ParameterBean.class.getCanonicalName())) {


				ClassHolder parentClass = classEnhancementContext.getOriginalClassObject();

				Entity parentType = EntityUtils.getEntityType(parentClass);

				String parentID = EntityUtils.getEntityID(parentClass);

				// Outside a stage an error issue is recorded and no code is generated.
				if (parentType != Entity.STAGE) {
					UsageIssuesManagerImpl.getInstance().addIssue(IssueType.ERROR, IssueScope.LOADTIME, classEnhancementContext.getOriginalClassObject().getFQName(), "@ParameterBean \"" + annotation.getParentAttribute().getName() + "\" can only be used in stages", null);
				} else {		


					String attributeName = attribute.getName();
					String id = attributeName.toLowerCase();		

					Map<String, AnnotationMemberValueHolder> memberValues = annotation.getMembers();

					String linkToForm = memberValues.get("linkToForm").toString();         
					String[] manageRelations = memberValues.get("manageRelations").toStringArray();
					List<String> additionalRequiredFields = new ArrayList<>();

					// Lower-cased so they match the lower-cased attribute keys tested in
					// addSourceCodeForBean.
					for (String additionalRequiredField : memberValues.get("additionalRequiredFields").toStringArray()) {
						additionalRequiredFields.add(additionalRequiredField.toLowerCase());
					}

					boolean usePrefixedParameters = memberValues.get("usePrefixedParameters").toBoolean();

					Map<String, List<IParameterRule<?>>> rulesByParameterID = new HashMap<String, List<IParameterRule<?>>>();
					AnnotationMemberValueHolder rulesMember = annotation.getMembers().get("rules");

					if (rulesMember.getManagedAnnotationValue() != null) {
						// Built the same way as the prefix in getParameterForAttribute. Example:
						// linkToForm "empForm" and attributeID "dept.code" give
						// "empformdept_code", the ID that managed relation dept builds for its
						// code attribute with prefix dept_.
						String parameterPrefix = StringUtils.nvl(linkToForm,attributeName).toLowerCase().replace(".", "_");

						// Inner @RuleForAttribute
						for (AnnotationHolder innerRule : annotation.getMembers().get("rules").toAnnotationList(attribute)) {

							// Normalize attributeID to use "_" (when it references inner parameters). Example: employeeendpoint.id to employeeendpoint_id
							String innerAttributeID = parameterPrefix + innerRule.getMembers().get("attributeID").toString();						 
							innerAttributeID = innerAttributeID.toLowerCase().replaceAll("\\.", "_");

							// A null rule is not supported by the enhancer; an error issue is
							// recorded and the loop goes on with the next rule.
							IParameterRule<?> rule = classEnhancer.getRule(innerAttributeID, innerRule);

							// Eventually, also normalize parameter names in parameters rule
							if (rule != null && rule.getParameters() != null) {
								ArrayList<String> parsedParameters = new ArrayList<String>();

								for (String parameterName : rule.getParameters()) {
									parsedParameters.add(parameterPrefix + parameterName.toLowerCase().replaceAll("\\.", "_"));
								}
								rule.setParameters(parsedParameters);
							}

							if (rule != null) {
								// Several rules on the same attribute accumulate in one list.
								List<IParameterRule<?>> rulesForInnerParameterID = rulesByParameterID.get(innerAttributeID);

								if (rulesForInnerParameterID == null) {
									rulesForInnerParameterID = new ArrayList<IParameterRule<?>>();
									rulesByParameterID.put(innerAttributeID, rulesForInnerParameterID); 
								}

								rulesForInnerParameterID.add(rule);
							} else {
								UsageIssuesManagerImpl.getInstance().addIssue(IssueType.ERROR, IssueScope.LOADTIME, classEnhancementContext.getOriginalClassObject().getFQName(), "Parameter \"" + annotation.getParentAttribute().getName() + "(" + innerAttributeID + ")\" has an unsupported rule", null);
							}
						}
					}

					// Processing of Javabean for parameter bean
					String parameterBeanClassName = (attribute.getAttributeType());

					// The bean class is loaded by name and built with its no-argument constructor;
					// failures are wrapped by the catch below.
					IBeanAttributesDataSet beanInstance = (IBeanAttributesDataSet) Class.forName(parameterBeanClassName).newInstance();

					// Register the bean class of the linked form
					if (StringUtils.isNotBlank(linkToForm)) {
						TemplateResources.declareFormBeanClass(parentID, linkToForm, beanInstance.getClass());
					}

					DIFLogger.getLogger().trace("@ParameterBean: " + id + " (" + parameterBeanClassName +")");

					// The main bean uses no attribute prefix; each managed relation below uses its
					// name plus an underscore.
					String attrPrefix = "";
					addSourceCodeForBean(classEnhancer, classEnhancementContext, linkToForm, attributeName, parameterBeanClassName, beanInstance, false, usePrefixedParameters, attrPrefix, rulesByParameterID, additionalRequiredFields);        

					// Process relations of relation defined in manageRelations and bind parameters to them
					if (manageRelations != null && manageRelations.length > 0) {
						for (String relation : manageRelations) {

							// Names not found in the bean's definitions are skipped without an
							// issue.
							AttributeDefinition relationDefinition = beanInstance.getDefinitions().getDefinition(relation);

							if (relationDefinition != null) {

								TemplateResources.declareFormBeanManagedRelation(parentID, linkToForm, relation);

								// Uses the field name, not the alias: field "emp" and relation
								// "dept" give tmpemp_dept.
								String relationVariableName =  "tmp" + attributeName + "_" + relation;
								String relationBeanClassName = relationDefinition.getType().getCanonicalName();

								IBeanAttributesDataSet relationBeanInstance = (IBeanAttributesDataSet) relationDefinition.getType().newInstance();

								// This line is queued in the post-processing method before
								// addSourceCodeForBean adds the relation's alias there, so the
								// alias refers to an already declared variable.
								StringBuilder b = new StringBuilder();
								b.append(relationBeanClassName + " " + relationVariableName + " = _gOrInitRel(" + attributeName + ",\"" + relationDefinition.getName() + "\");\n");

								// _gOrInitRel gets the relation, initializing it when null
								classEnhancementContext.addEnhancement("CGStageInstance", "__Stage__PostProcessingMethod__", b.toString());

								attrPrefix = relation + "_";
								addSourceCodeForBean(classEnhancer, classEnhancementContext, linkToForm, relationVariableName, relationBeanClassName, relationBeanInstance, true, usePrefixedParameters, attrPrefix, rulesByParameterID, additionalRequiredFields);        

								// Queued after the relation bean's declaration in the init method,
								// so the variable exists when it is set on the main bean.
								classEnhancementContext.addEnhancement("CGStageInstance", "__Stage__InjectedAttributesInitMethod__", "_sbp(" + attributeName + ",\"" + relation + "\"," + relationVariableName + ");");
							}
						}
					}
				}	
			} 


		} catch (ResourceNotFoundException e) {
			// Passed through unwrapped, with no context added.
			throw e;
		} catch (Exception e) {
			DIFCodeGenerationException codeGenException;

			// An existing code-generation exception keeps its context; only wrapped exceptions get
			// the original class name.
			if (e instanceof DIFCodeGenerationException){
				codeGenException = (DIFCodeGenerationException) e;
			} else {
				codeGenException = new DIFCodeGenerationException(e);
				codeGenException.addToExceptionContext("Original Class Name", classEnhancementContext.getOriginalClassObject().getFQName());
			}
			codeGenException.addToExceptionContext("Annotation", annotation.getName());
			codeGenException.addToExceptionContext("Attribute", attribute.getName());
			throw codeGenException;
		}
	} 
}
