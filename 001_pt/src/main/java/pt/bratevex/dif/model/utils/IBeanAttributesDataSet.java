package pt.bratevex.dif.model.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;

import pt.bratevex.dif.model.dataset.DataSetAttributeDefinition;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.utils.Difference;
import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.CommonUtils;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;

@SuppressWarnings({"unchecked"})
public interface IBeanAttributesDataSet<T extends IBeanAttributes> extends IBeanAttributes {
	
	/**
	 * Gets a new record with this record's properties 
	 *  
	 * @param executeInsert if TRUE the new record will be inserted. If FALSE, just a new record with the same values is returned
	 * @return the new record
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws DataSetException
	 */
	default T cloneRecord(boolean executeInsert) throws InstantiationException, IllegalAccessException, DataSetException {
		
		// Requires a public no-argument constructor on the record class.
		T clone = (T)this.getClass().newInstance();
										
		for(AttributeDefinition attribute : this.getDefinitions().getDefinitions().values())
		{	
			//avoid copying collections, primary key fields and the id property
			if (!attribute.getType().isAssignableFrom(Set.class) && !this.getPKFields().contains(attribute.getName()) && !"id".equals(attribute.getName())) {
					
				clone.setAttribute(attribute.getName(), this.getAttribute(attribute.getName()));
				
			}
		}
		
		if (executeInsert) {
			
			// The dataset may return a different instance from the one passed in, so the result
			// replaces the clone.
			clone = this.getDataSet().insert(clone);
			
		}
			
		return clone;
		
	}

	/**
	 * Gets the dataset that this record belongs to
	 * 
	 * @return
	 */
	IDataSet<T> getDataSet();
	
	
	/**
	 * Returns the value of the dataset's descriptionField
	 * 
	 * @return the value of the dataset's descriptionField
	 */
	String getDescriptionField();

	
	/**
	 * Gets the differences (fieldname, field code, thisValue and otherValue) between this and the provided record,
	 * including recordset properties
	 *  
	 * @param other
	 * @param comparePK if true, then primary key fields will be considered
	 * @return
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws DataSetException
	 */
	default List<Difference> getDifferences(T other, boolean comparePK) throws InstantiationException, IllegalAccessException, DataSetException {
				
		return this.getDifferences(other, comparePK, false, (DataSetAttributeDefinition[])null);
	}
	
	/**
	 * Gets the differences (fieldname, field code, thisValue and otherValue) between this and the provided record, 
	 * only for the field attributesprovided
	 *  
	 * @param other
	 * @param comparePK if true, then primary key fields will be considered
	 * @param fieldAttributes used to restrict the fields to compare. If empty all fields will be compared
	 *  
	 * @param ignoreRegisterId if true, field "registerid" will not be compared
	 * @return
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws DataSetException
	 */
	default List<Difference> getDifferences(T other, boolean comparePK, boolean ignoreRegisterId, DataSetAttributeDefinition... fieldAttributes) throws InstantiationException, IllegalAccessException, DataSetException {
	
		List<Difference> result = new ArrayList<>();
			
		HashMap<String, AttributeDefinition> fieldAttributesMap = new HashMap<>();
		boolean hasFieldAttributes = false;
		
		// Null or an empty array means every attribute is compared.
		if (fieldAttributes != null && fieldAttributes.length > 0) {
			
			hasFieldAttributes = true;
			
			for (DataSetAttributeDefinition fieldAttribute : fieldAttributes) {
				fieldAttributesMap.put(fieldAttribute.getName(), fieldAttribute);
			}
			
		}
										
		for(AttributeDefinition attribute : this.getDefinitions().getDefinitions().values()) {
									
			String attributeName = attribute.getName();
			String attributeDescription = StringUtils.nvl(attribute.getDescription(), attributeName);
			
			if (attribute.getType().isAssignableFrom(Set.class)) {
				
				//do nothing for set data types
				continue;
				
			}
			else if (other == null) {
				
				//set attributes as differences
				String thisValue = this.getAttributeAsString(attributeName);				
				result.add(new Difference(attributeName, attributeDescription, thisValue, ""));
				continue;
				
			}
			else if (getPKFields().contains(attributeName) || "id".equals(attributeName)) {
							
				//PK property				
				if (comparePK && (!hasFieldAttributes || fieldAttributesMap.get(attributeName) != null)) {
				
					String thisValue = this.getAttributeAsString(attributeName);
					String otherValue = other.getAttributeAsString(attributeName);
					
					if (!CommonUtils.isEqual(thisValue, otherValue)) {
						
						result.add(new Difference(attributeName, attributeDescription, thisValue, otherValue));
						
					}
					
				}
			
			}
			else if (IBeanAttributes.class.isAssignableFrom(attribute.getType()) && (!hasFieldAttributes || fieldAttributesMap.get(attributeName) != null)) {
			
				//join property, for now only compare ids
				String thisValue = this.getAttributeAsString(attributeName + ".id");
				String otherValue = other.getAttributeAsString(attributeName + ".id");
				
				if (!CommonUtils.isEqual(thisValue, otherValue)) {
					
					result.add(new Difference(attributeName, attributeDescription, thisValue, otherValue));					
					
				}
			}
			else if (!hasFieldAttributes || fieldAttributesMap.get(attributeName) != null) {
				
				// registerid is skipped only in the plain value branch; joins and keys never reach
				// this check.
				if (ignoreRegisterId && "registerid".equalsIgnoreCase(attribute.getName())) {
					
					continue;
					
				}
				
				Object thisValue = this.getAttribute(attributeName);
				Object otherValue = other.getAttribute(attributeName);
				
				// Raw values are compared, but the difference records their string forms.
				if (!CommonUtils.isEqual(thisValue, otherValue)) {					
					
					result.add(new Difference(attributeName, attributeDescription, this.getAttributeAsString(attributeName), other.getAttributeAsString(attributeName)));
					
				}												
			}			
			
		}
		
		return result;
	}

	
	/**
	 * Gets the list of primary key fields for this recordset
	 * 
	 * @return
	 */
	List<String> getPKFields();
		
	/**
	 * Gets this dataset's session instance
	 * 
	 * @return
	 */
	Session getSession();
	
	/**
	 * Determines if this record has the same values as the provided record. Excludes collection properties
	 *  
	 * @param other
	 * @param comparePK if true, then primary key fields will be considered
	 * @return
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws DataSetException
	 */
	default boolean hasEqualValues(T other, boolean comparePK) throws InstantiationException, IllegalAccessException, DataSetException {
		
		return this.getDifferences(other, comparePK, false, (DataSetAttributeDefinition[])null).isEmpty();
		
	}
	
	/**
	 * Determines if this record has the same values as the provided record, only for the field attributes provided
	 *  
	 * @param other
	 * @param comparePK if true, then primary key fields will be considered
	 * @param fieldAttributes used to restrict the fields to compare. If empty all fields will be compared
	 * 
	 * @param ignoreRegisterId if true, field "registerid" will not be compared
	 * @return true if equal, false otherwise
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws DataSetException
	 */
	default boolean hasEqualValues(T other, boolean comparePK, boolean ignoreRegisterId, DataSetAttributeDefinition... fieldAttributes) throws InstantiationException, IllegalAccessException, DataSetException {
		
		return this.getDifferences(other, comparePK, ignoreRegisterId, fieldAttributes).isEmpty();
		
	}
	
	
	/**
	 * Determines if this table has a complex primary key
	 * 
	 * @return
	 */
	boolean isCompositePK();	

}
