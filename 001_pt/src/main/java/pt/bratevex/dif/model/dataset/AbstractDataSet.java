/*
 * A base data set for attribute beans. It derives attribute definitions from bean properties by
 * reflection and passes insert, update and delete on to the subclass hooks insertSpecific,
 * updateSpecific and deleteSpecific. While change tracking is on, it also keeps one change
 * descriptor per record ID and merges each record's later operations into it. getChanges turns
 * this map into net changes, and persistChanges replays those against another data set. Tracking
 * needs the ID attribute set on every record it touches.
 */
package pt.bratevex.dif.model.dataset;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;

import pt.bratevex.dif.dem.managers.impl.UsageIssuesManagerImpl;
import pt.bratevex.dif.dem.objects.issues.IssueScope;
import pt.bratevex.dif.dem.objects.issues.IssueType;
import pt.bratevex.dif.dem.objects.issues.UsageIssue;
import pt.bratevex.dif.model.sql.GenericBeanAttributes;
import pt.bratevex.dif.model.sql.SQLDataSetAttributesDefinition;
import pt.bratevex.dif.model.utils.IBeanAttributesDataSet;
import pt.bratevex.dif.startup.DIFStartupConfiguration;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.common.SystemUtils;
import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;
import pt.bratevex.utils.common.collections.CaseInsentiveArrayList;

/**
 * An Abstract base implementation of a {@link IDataSet}
 *
 * @param <T> the bean type
 */
public abstract class AbstractDataSet<T extends IBeanAttributes> implements IDataSet<T> {

	protected boolean													 allowFilterSets							= false;
	protected CaseInsensitiveHashMap<AttributeDefinition>				 attributesDefinition;
	protected Class<T>													 clazz;
	protected boolean													 forceRefreshFromPersistenceOnInsertByDefault	= false;
	/**
	 * May be a dotted path; in developer mode getIDFieldName checks such a path against real data.
	 */
	protected String													 idAttribute								= "id";

	boolean																 ignoreDevelopmentErrors					= false;
	/**
	 * Keyed by record ID as a string. A LinkedHashMap keeps an existing key in place when it is
	 * replaced, so changes are replayed in the order each record was first touched.
	 */
	private LinkedHashMap<String, ChangeDescriptor<T>>					 changeSet									= new LinkedHashMap<String, ChangeDescriptor<T>>();
	private IIDGenerator<T>												 idGenerator;
	private boolean														 trackChanges								= false;

	public AbstractDataSet(Class<T> clazz) {
		this.clazz = clazz;
	}

	/**
	 * Always throws. Stack element 2 is normally the caller (0 is getStackTrace, 1 this method),
	 * so the message names the method that refused the operation.
	 */
	public static void throwUnsuportedOperationException(String reason) throws DataSetException{
		StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
		throw new DataSetException(reason, new RuntimeException("Unsuported Dataset Operation: " + stackTraceElements[2].getClassName() + stackTraceElements[2].getMethodName() + "\n" + reason));
	}

	protected AttributeDefinition createAttributeDefinition(PropertyDescriptor propDescriptor) {
		// The description comes from the camel-case property name, for example "firstName" to a
		// spaced form.
		return new AttributeDefinition(propDescriptor.getName(), propDescriptor.getPropertyType()).setDescription(StringUtils.camelCaseToString(propDescriptor.getName()));
	}

	@Override
	public boolean delete(T instance) throws DataSetException {
		/*
		 * Track changes
		 */
		if (isTrackChanges()) {
			if (instance != null) {
				String id = instance.getAttributeAsString(getIDFieldName());
				ChangeDescriptor<T> change = getInternalChangeSet().get(id);

				if (change == null) {
					change = new ChangeDescriptor<T>(DMLOperation.DELETE, RecordType.ORIGINAL, instance);
					getInternalChangeSet().put(id, change);
				}
				else {
					change = new ChangeDescriptor<T>(DMLOperation.DELETE, change.getRecordType(), instance);
					getInternalChangeSet().put(id, change);
				}
			}
		}
		return deleteSpecific(instance);
	}

	@Override
	public boolean delete(String id) throws DataSetException {
		// A missing ID only logs a warning and returns false; deleteSpecific is not called.
		T instance = get(id);

		if (instance == null) {
			DIFLogger.getLogger().warn("Attempting to delete a nonexistent entity " + id);
			return false;
		}

		return delete(instance);
	}

	protected abstract boolean deleteSpecific(T instance) throws DataSetException;

	/**
	 * For ordinary bean classes, it builds definitions from readable properties.
	 * GenericBeanAttributes has no fixed properties, so its definitions must be set from outside,
	 * or a usage issue is recorded.
	 */
	protected void detectAttributeDefinition() {
		if (clazz != null && !clazz.equals(GenericBeanAttributes.class)) {
			PropertyDescriptor[] propDescriptors = PropertyUtils.getPropertyDescriptors(clazz);
			CaseInsensitiveHashMap<AttributeDefinition> tempAttributesDef = new CaseInsensitiveHashMap<AttributeDefinition>();
			for (PropertyDescriptor propDescriptor : propDescriptors) {
				// Leaves out bookkeeping properties and Map, List and Set typed properties; only
				// scalar attributes become definitions.
				if (!propDescriptor.getName().equals("groupCount") &&
					!propDescriptor.getName().equals("definitions") &&
					!propDescriptor.getName().equals("class") &&
					!propDescriptor.getName().equals("bytes") &&
					propDescriptor.getPropertyType() != Map.class &&
					propDescriptor.getPropertyType() != List.class &&
					propDescriptor.getPropertyType() != Set.class) {

					tempAttributesDef.put(propDescriptor.getName(), createAttributeDefinition(propDescriptor));
				}

			}
			// The whole map is swapped in at once, so readers never see it half filled.
			attributesDefinition = tempAttributesDef;
		}
		if (attributesDefinition == null  && clazz.equals(GenericBeanAttributes.class)) {
			UsageIssue issue = new UsageIssue();
			issue.setIssueScope(IssueScope.RUNTIME);
			issue.setIssueType(IssueType.ERROR);
			issue.setLocation(clazz.getCanonicalName());
			String errorSmallDescription = "Was detected a <b>" + this.getClass()+"</b> "+
					"of <b>"+clazz.getCanonicalName()+"</b> "+
					"without <br>AttributeDefinition</b>. <br/>";
			String errorDescription = errorSmallDescription + " " +
					"To correct this add the <b>AttributeDefinition</b> with <b>getAttributesDefinition()<b> "+
					"from original datasource. <br />";

			String fullStackTrace = SystemUtils.getStackTraceHTML(new Exception());
			errorDescription = errorDescription + fullStackTrace;
			issue.setIssueDescription(errorDescription);
			if (!DIFStartupConfiguration.getTestingMode() && !DIFStartupConfiguration.getDeveloperMode()) {
				// The short description is set only outside testing and developer modes.
				issue.setIssueSmallDescription(errorSmallDescription);
			}

			UsageIssuesManagerImpl.getInstance().addIssue(issue);
			// An empty map keeps getAttributesDefinition from running detection again and
			// reporting the same issue twice.
			attributesDefinition = new CaseInsensitiveHashMap<AttributeDefinition>();
		}
	}

	public List<T> executeQuery(Query<T> query) throws DataSetException {
		// Collects every result row in memory through the processor-based executeQuery.
		CollectorListProcessor processor = new CollectorListProcessor();
		executeQuery(query, processor);
		return (List<T>) processor.getList();
	}

	@Override
	public AttributeDefinition getAttributeDefinition(String attribute) {
		return getAttributesDefinition().get(attribute);
	}

	@Override
	public CaseInsentiveArrayList getAttributeList() {
		if(getAttributesDefinition() == null) {
			// Returns an empty list instead of null when no definitions exist.
			return new CaseInsentiveArrayList();
		}
		return new CaseInsentiveArrayList(getAttributesDefinition().keySet());
	};

	@Override
	public CaseInsensitiveHashMap<AttributeDefinition> getAttributesDefinition() {
		if (attributesDefinition == null) {
			// Detection runs lazily on first access and again only while the field is still null.
			detectAttributeDefinition();
		}
		return attributesDefinition;
	}

	@Override
	public Class<T> getBeanClass() {
		return clazz;
	}

	@Override
	public Map<String, ChangeDescriptor<T>> getChanges() throws DataSetException {
		LinkedHashMap<String, ChangeDescriptor<T>> result = new LinkedHashMap<String, ChangeDescriptor<T>>();

		for (Entry<String, ChangeDescriptor<T>> change : getInternalChangeSet().entrySet()) {
			ChangeDescriptor<T> internalChangeDescriptor = change.getValue();

			// O estado desta inserção é um delete, mas o registro foi inserido e depois removido: ignora-a
			if (internalChangeDescriptor.getOperation() == DMLOperation.DELETE && internalChangeDescriptor.getRecordType() == RecordType.NEW) {
				continue;
			}

			T bean = internalChangeDescriptor.getBeanInstance();
			if (bean==null) {
				bean = get(change.getKey());
			}
			result.put(change.getKey(), new ChangeDescriptor<T>(internalChangeDescriptor.getOperation(), internalChangeDescriptor.getRecordType(), bean));
		}
		return result;
	}

	@Override
	public String getIDFieldName() {
		if (DIFStartupConfiguration.getDeveloperMode()) {
			if (idAttribute==null || getAttributeDefinition(idAttribute)==null) {
				boolean idValid = false;

				boolean hasPath = idAttribute != null && idAttribute.contains(".");
				if (hasPath) {
					String firstLevel = idAttribute.split("\\.")[0];

					if (getAttributeDefinition(firstLevel)!=null) {
						T firstInstance = null;
						try {
							firstInstance = query().singleValue();
						} catch (DataSetException e) {
							e.printStackTrace();
						}

						if (firstInstance==null) {
							idValid = true;
						}
						else {
							idValid = firstInstance.getAttribute(idAttribute)!=null;
						}
					}
				}

				if (!idValid) {
					UsageIssuesManagerImpl.getInstance().addIssue(IssueType.ERROR, IssueScope.RUNTIME, this.toString(), "DataSet idAttribute '" + idAttribute + "' not found in query!", null);
				}
			}
		}

		return idAttribute;
	}
	/**
	 * @return the idGenerator
	 */
	public IIDGenerator<T> getIdGenerator() {
		return idGenerator;
	}

	/**
	 * @param idGenerator the idGenerator to set
	 */
	public void setIdGenerator(IIDGenerator<T> idGenerator) throws DataSetException {
		// Data sets with a composite ID cannot take a generator; the call throws DataSetException.
		if(this.isCompositeID()){
			throwUnsuportedOperationException("Can only use ID Generator for non-composite ID datasets");
		}else{
			this.idGenerator = idGenerator;
		}
	}

	protected Map<String, ChangeDescriptor<T>> getInternalChangeSet() {
		return changeSet;
	}

	@Override
	public T insert(T instance, boolean forceRefreshFromPersistence) throws DataSetException {
		if (getIdGenerator() != null && instance.getAttribute(getIDFieldName()) == null) {
			String newID = getIdGenerator().generateID(instance);
			instance.setAttributeFromString(getIDFieldName(), newID);
		}

		instance = insertSpecific(instance, forceRefreshFromPersistence);

		if (getIdGenerator() != null) {
			getIdGenerator().reportInsertedID(instance.getAttributeAsString(getIDFieldName()));
		}
		if (isTrackChanges()) {
			if(instance.getAttribute(getIDFieldName()) == null){
				// The record is already inserted when this throws; only the tracking entry is
				// missing.
				throwUnsuportedOperationException("Cannot use track changes for empty ID inserts. Set the ID field before inserting the record in the dataset.");
			}else{
				ChangeDescriptor<T> change = getInternalChangeSet().get(instance.getAttributeAsString(getIDFieldName()));

				if (change == null) {
					/*
					 * Reportando um novo registro inserido.
					 */
					change = new ChangeDescriptor<T>(DMLOperation.INSERT, RecordType.NEW, null);
					getInternalChangeSet().put(instance.getAttributeAsString(getIDFieldName()), change);

				}
				else {
					boolean recordRestored = false;

					// An ID first inserted in this session stays an insert, whatever happened in
					// between.
					if (change.getRecordType() == RecordType.NEW) {
						change = new ChangeDescriptor<T>(DMLOperation.INSERT, RecordType.NEW, null);
					}
					else {
						// Only an ORIGINAL delete holds a bean here. If the record is reinserted
						// with equal values, the entry is removed, so a delete followed by an
						// identical insert leaves no net change. Different values become an
						// UPDATE.
						if (change.getBeanInstance() instanceof IBeanAttributesDataSet) {
							IBeanAttributesDataSet beanInstanceDataSet = (IBeanAttributesDataSet) change.getBeanInstance();
							try {
								// Compara todos os valores com a instância
								if (beanInstanceDataSet.hasEqualValues(instance, true, true)) {
									recordRestored = true;
								}
							}
							catch (InstantiationException | IllegalAccessException e) {
								throw new RuntimeException(e);
							}
						}
						else if (change.getBeanInstance() != null && change.getBeanInstance().equals(instance)) {
							recordRestored = true;
						}

						if (!recordRestored) {
							change = new ChangeDescriptor<T>(DMLOperation.UPDATE, RecordType.UPDATED, null);
						}
					}

					if (recordRestored) {
						getInternalChangeSet().remove(instance.getAttributeAsString(getIDFieldName()));
					}
					else {
						getInternalChangeSet().put(instance.getAttributeAsString(getIDFieldName()), change);
					}
				}
			}
		}

		return instance;
	}

	@Override
	public T insert(String id, Map<String, String> attributeValues) throws DataSetException {
		T instance = instanciateDataObject(attributeValues);

		if (id != null) {
			// Sets idAttribute directly, without the developer-mode check in getIDFieldName. A
			// null ID leaves generation to insert(T, boolean).
			instance.setAttributeFromString(idAttribute, id);
		}
		return insert(instance);
	}

	public T insert(Map<String, String> attributeValues) throws DataSetException {
		T instance = instanciateDataObject(attributeValues);

		IIDGenerator<T> generator = getIdGenerator();
		if (generator != null) {
			// The generated ID overwrites any ID in the map, so insert(T) sees it set and does not
			// generate again.
			instance.setAttributeFromString(idAttribute, generator.generateID(instance));
		}
		return insert(instance);
	}

	@Override
	final public T insert(T instance) throws DataSetException {
		// Uses the data set's default refresh flag; final, so every single-argument insert goes
		// through the same path.
		return insert(instance, forceRefreshFromPersistenceOnInsertByDefault);
	}

	protected abstract T insertSpecific(T instance, boolean forceRefreshFromPersistence) throws DataSetException;

	protected T instanciateDataObject() {
		// Needs an accessible no-argument constructor. Reflection failures are rethrown unchecked,
		// and a null clazz gives a null instance.
		if (clazz != null) {
			try {
				return clazz.newInstance();
			}
			catch (InstantiationException e) {
				throw new RuntimeException(e);
			}
			catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}

		return null;
	}

	protected T instanciateDataObject(Map<String, String> attributeValues) {
		T instance = instanciateDataObject();

		if (instance != null) {
			// Values are applied from their strings in the map's iteration order.
			for (Entry<String, String> entry : attributeValues.entrySet()) {
				instance.setAttributeFromString(entry.getKey(), entry.getValue());
			}
		}

		return instance;
	}

	@Override
	public boolean isAllowFilterSets() {
		return allowFilterSets;
	}

	@Override
	public boolean isCompositeID() {
		return false;
	}

	/**
	 * @return the ignoreDevelopmentErrors
	 */
	@Override
	public boolean isIgnoreDevelopmentErrors() {
		return ignoreDevelopmentErrors;
	}

	@Override
	public void setIgnoreDevelopmentErrors(boolean ignoreDevelopmentErrors) {
		this.ignoreDevelopmentErrors = ignoreDevelopmentErrors;
	}

	@Override
	public boolean isTrackChanges() {
		return trackChanges;
	}

	@Override
	public void setTrackChanges(boolean trackChanges) {
		// Turning tracking on starts an empty change set and drops anything recorded before.
		// Turning it off keeps the existing entries but stops recording.
		this.trackChanges = trackChanges;

		if (trackChanges) {
			changeSet = new LinkedHashMap<String, ChangeDescriptor<T>>();
		}
	}

	@Override
	public T newDataInstance() {
		return instanciateDataObject();
	}

	public void persistChanges(IDataSet<T> persistentDataSet) throws DataSetException {
		persistChanges(persistentDataSet, null);
	}

	public void persistChanges(IDataSet<T> persistentDataSet, IRecordProcessor<T> processor) throws DataSetException {
		// Replays each net change against the target data set. oldValues is read before the
		// operation runs. Deletes are sent by ID, and for them the processor receives the tracked
		// bean because record is not reassigned.
		for (ChangeDescriptor<T> change : getChanges().values()) {
			T record = change.getBeanInstance();
			Map<String, Object> oldValues = record.getValues();

			if (oldValues == null) {
				oldValues = new HashMap<String, Object>();
			}

			switch (change.getOperation()) {
				case INSERT :
					record = persistentDataSet.insert(change.getBeanInstance());
					break;

				case UPDATE :
					record = persistentDataSet.update(change.getBeanInstance());
					break;

				case DELETE :
					persistentDataSet.delete(change.getBeanInstance().getAttributeAsString(getIDFieldName()));
					break;
				default:
				break;
			}

			if (processor != null) {
				processor.processRecord(change.getOperation(), oldValues, record);
			}
		}

	}

	/**
	 * @see pt.bratevex.dif.model.dataset.IDataSet#query()
	 */
    @Override
    public Query<T> query() throws DataSetException {
        return new Query<T>(this, true, true);
    }

	@Override
	public T refresh(T instance) throws DataSetException {
		// Returns the argument as is, without reading persistence.
		return instance;
	}

	@Override
	public void resetTrackChanges() {
		// Clears recorded changes without changing whether tracking is on.
		getInternalChangeSet().clear();
	}

	@Override
	public List<GenericBeanAttributes> rotateDataSet(Query<T> query, String columnNamesColumn) throws DataSetException {

		List<GenericBeanAttributes> rotatedDS = new ArrayList<>();
		List<String> columns = new ArrayList<>();

		/*
		 * Execute query
		 */
		List<T> data = query.asList();

		/*
		 * Create new column definitions
		 */
		CaseInsensitiveHashMap<AttributeDefinition> columnsDefinition = new CaseInsensitiveHashMap<AttributeDefinition>();

		for (T record : data) {
			String columnName = record.getAttributeAsString(columnNamesColumn);

			columns.add(columnName);
			columnsDefinition.put(columnName, new AttributeDefinition(columnName, String.class));
		}

		SQLDataSetAttributesDefinition attrDefs = new SQLDataSetAttributesDefinition(columnsDefinition);

		/*
		 * Create new records
		 */
		for (String colDef : getAttributeList()) {
			// One output bean per attribute other than the name column, in getAttributeList order.
			if (!colDef.equals(columnNamesColumn)) {
				GenericBeanAttributes bean = new GenericBeanAttributes();
				bean.setDefinitions(attrDefs);
				rotatedDS.add(bean);
			}
		}

		/*
		 * Populate new records
		 */
		for (T record : data) {
			// index walks the output beans in the same attribute order as the creation loop, so
			// both loops must skip the same column.
			int index = 0;
			for (String columnName : getAttributeList()) {
				if (!columnName.equals(columnNamesColumn)) {
					rotatedDS.get(index).setAttributeFromString(record.getAttributeAsString(columnNamesColumn), record.getAttributeAsString(columnName));
					index++;
				}
			}

		}

		return rotatedDS;
	}

	@Override
	public List<GenericBeanAttributes> rotateDataSet(String columnNamesColumn) throws DataSetException {
		return this.rotateDataSet(query(), columnNamesColumn);
	}

	public void setIdAttribute(String idAttribute) {
		this.idAttribute = idAttribute;
	}

	@Override
	public T undelete(String id) throws DataSetException {
		if(!isTrackChanges()) {
			throwUnsuportedOperationException("Cannot undelete a record without track changes active");
			return null;
		}

		ChangeDescriptor<T> change = getInternalChangeSet().get(id);

		if (change == null || change.getOperation() != DMLOperation.DELETE) {
			String messageRecordId = clazz.getSimpleName() + "[" +id+ "]";
			throw new DataSetException("Record not found for recover: " + messageRecordId);
		}

		// Re-inserir o registro origial
		T instance = insertSpecific(change.getBeanInstance(), false);

		if (change.getRecordType() == RecordType.NEW) {
			// O registro deveria ter sido inserido. Não foi apagado.
			change = new ChangeDescriptor<T>(DMLOperation.INSERT, RecordType.NEW, null);
		}
		else if (change.getRecordType() == RecordType.UPDATED) {
			change = new ChangeDescriptor<T>(DMLOperation.UPDATE, RecordType.UPDATED, null);
		}
		else {
			change = null;
		}
		if (change == null) {
			getInternalChangeSet().remove(id);
		}
		else {
			getInternalChangeSet().put(id, change);
		}

		return instance;
	}

	@Override
	public T update(String id, Map<String, String> attributeValues) throws DataSetException {
		// A missing ID returns null without updating.
		T instance = get(id);

		if (instance != null) {

			for (Entry<String, String> prop : attributeValues.entrySet()) {
				if(prop.getValue() == null) {
					instance.setAttribute(prop.getKey(), null);
				}else {
					// An empty string on an attribute whose current value is not a String, or is
					// null, clears it instead of parsing it. For example, "" on an Integer 5 sets
					// null, while "" on a String sets "".
					if (!(!(instance.getAttribute(prop.getKey()) instanceof String) && ("".equals(prop.getValue()) ) )) {
						instance.setAttributeFromString(prop.getKey(), prop.getValue());
					}else {
						instance.setAttribute(prop.getKey(), null);
					}
				}
			}

			return update(instance);
		}

		return null;
	}

	@Override
	final public T update(T instance) throws DataSetException {

		instance = updateSpecific(instance);
		if (isTrackChanges()) {
			if (get(instance.getAttributeAsString(getIDFieldName())) != null) {
				String id = instance.getAttributeAsString(getIDFieldName());
				ChangeDescriptor<T> change = getInternalChangeSet().get(id);

				if (change == null) {
					change = new ChangeDescriptor<T>(DMLOperation.UPDATE, RecordType.UPDATED, null);
					getInternalChangeSet().put(id, change);
				}
				else {
					if (change.getRecordType() == RecordType.NEW) {
						change = new ChangeDescriptor<T>(DMLOperation.INSERT, RecordType.NEW, null);
					}
					else {
						change = new ChangeDescriptor<T>(DMLOperation.UPDATE, RecordType.UPDATED, null);
					}

					getInternalChangeSet().put(id, change);
				}
			}
		}
		return instance;
	}

	@Override
	public T updateBean(T instance) throws DataSetException {
		return update(instance);
	}

	protected abstract T updateSpecific(T instance) throws DataSetException;
}
