package pt.bratevex.utils.common;

/**
 * Definition of one bean attribute: its name, type, database column and the rules that apply to
 * its values (mandatory, maximum size and value, default, boolean mapping, list of values class).
 * Fields other than name, type, databaseId and description are filled by subclasses.
 * 
 * @param <T> the type of the attribute values
 */
public class AttributeDefinition<T> {

	protected String	booleanFalseValue;
	protected String	booleanTrueValue;
	protected String	databaseId;
	protected String	databaseTable;
	protected String	defaultValue;
	protected String	description;
	@SuppressWarnings("rawtypes")
	protected Class		lovDataClass;
	protected boolean	mandatory;
	protected Long		maxSize;
	protected T			maxValue;
	protected String	name;
	protected String	sqlExpression;
	protected boolean	treatAsBoolean;
	/**
	 * Any class can be set; T is used only by maxValue.
	 */
	protected Class<?>	type;

	/**
	 * @param name the attribute name, also used as its database column
	 */
	public AttributeDefinition(String name) {
		// The type stays null until setType is called.
		this(name, null);
	}

	/**
	 * @param name the attribute name, also used as its database column
	 * @param type the attribute type
	 */
	public AttributeDefinition(String name, Class<?> type) {
		// The column defaults to the name, so it is given only when it differs.
		this(name, type, name);
	}

	/**
	 * @param name			the attribute name
	 * @param type			the attribute type
	 * @param databaseId	the attribute column in the database
	 */
	public AttributeDefinition(String name, Class<?> type, String databaseId) {
		this.name = name;
		// type may be null; setType can set it later.
		this.type = type;
		this.databaseId = databaseId;
	}

	public String getBooleanFalseValue() {
		return booleanFalseValue;
	}

	public String getBooleanTrueValue() {
		return booleanTrueValue;
	}

	public String getDatabaseId() {
		return databaseId;
	}

	public String getDatabaseTable() {
		return databaseTable;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * @return the bean class of the related records (list of values), or null when the attribute is no relation
	 */
	@SuppressWarnings("rawtypes")
	public Class getLovDataClass() {
		return lovDataClass;
	}

	public Long getMaxSize() {
		return maxSize;
	}

	public T getMaxValue() {
		return maxValue;
	}

	public String getName() {
		return name;
	}

	public String getSqlExpression() {
		return sqlExpression;
	}

	public Class<?> getType() {
		return type;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public boolean isTreatAsBoolean() {
		return treatAsBoolean;
	}

	/**
	 * @param description the description to set
	 * @return this definition
	 */
	public AttributeDefinition<T> setDescription(String description) {
		this.description = description;
		// Returns this so calls chain, e.g. new
		// AttributeDefinition<String>("code").setDescription("Code").
		return this;
	}

	/**
	 * Returns nothing, unlike setDescription, so it cannot be chained.
	 */
	public void setType(Class<?> type) {
		this.type = type;
	}

}
