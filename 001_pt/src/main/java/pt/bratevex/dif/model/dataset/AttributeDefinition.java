package pt.bratevex.dif.model.dataset;

import java.util.Map;

public class AttributeDefinition {
	
	private String			databaseId;
	private String			defaultValue;
	private String			description;
	/**
	 * Stays null until setListOfValues is called; defaultValue, description and sqlExpression
	 * likewise start null.
	 */
	private Map<String,String>	listOfValues = null;
	private String			name;
	private String			originalID;
	private String			sqlExpression;
	private Class<?>		type;

	/**
	 * Simple constructor setting the <code>databaseId</code> and the
	 * <code>name</code> attributes using the provided parameters
	 * 
	 * @param id				the attribute identifier
	 * @param name				Processed the attribute name
	 */
	public AttributeDefinition(String id, String name) {
		// Leaves type null, so callers of getType must allow for that.
		this(id, name, null);
	}

	/**
	 * Simple constructor setting the <code>databaseId</code> and the
	 * <code>name</code> attributes using the provided parameters
	 * 
	 * @param id				the attribute identifier
	 * @param name				Processed the attribute name
	 */
	public AttributeDefinition(String id, String name, Class<?> type) {
		// databaseId defaults to id, so new AttributeDefinition("a1", "Age", String.class) has
		// both originalID and databaseId "a1" until setDatabaseId is called.
		this(id, name, type, id);
	}
	
	/**
	 * Constructor setting the <code>databaseId</code> and the
	 * <code>name</code> attributes using the provided parameters
	 * 
	 * @param id				the attribute identifier
	 * @param name				Processed the attribute name
	 * @param type				the attribute type
	 * @param databaseId		the attribute identifier in the database
	 */
	public AttributeDefinition(String id, String name, Class<?> type, String databaseId) {
		// originalID keeps the id as given; setDatabaseId never changes it, so the two may differ.
		originalID		= id;
		this.name		= name;
		this.type		= type;
		this.databaseId	= databaseId;
	}

	/**
	 * @return the databaseId
	 */
	public String getDatabaseId() {
	
		return databaseId;
	}

	/**
	 * @return the defaultValue
	 */
	public String getDefaultValue() {
		return defaultValue;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return the listOfValues
	 */
	public Map<String,String> getListOfValues() {
		return listOfValues;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the originalID
	 */
	public String getOriginalID() {
		return originalID;
	}

	/**
	 * @return the sqlExpression
	 */
	public String getSqlExpression() {
		return sqlExpression;
	}

	/**
	 * @return the type
	 */
	public Class<?> getType() {
		return type;
	}
	
	/**
	 * Checks if this attribute definition has list of values associated 
	 * 
	 * @return <code>true</code> if this definition has a list of values associated, <code>false</code> otherwise
	 */
	public boolean hasListOfValues() {
		
		// A null map and an empty map both count as having no list of values.
		return (listOfValues != null && !listOfValues.isEmpty());
	}

	/**
	 * @param databaseId the databaseId to set
	 */
	public void setDatabaseId(String databaseId) {
	
		this.databaseId = databaseId;
	}

	/**
	 * @param defaultValue the defaultValue to set
	 */
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @param listOfValues the listOfValues to set
	 */
	public void setListOfValues(Map<String,String> listOfValues) {
		// The map is kept by reference, so later changes made by the caller show through
		// getListOfValues.
		this.listOfValues = listOfValues;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param originalID the originalID to set
	 */
	public void setOriginalID(String originalID) {
		this.originalID = originalID;
	}

	/**
	 * @param sqlExpression the sqlExpression to set
	 */
	public void setSqlExpression(String sqlExpression) {
		this.sqlExpression = sqlExpression;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(Class<?> type) {
		this.type = type;
	}

}
