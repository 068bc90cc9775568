/*
 * Holds the title and description registered for one field of a table; DIFModel.addFieldAttributes
 * creates these and getFieldAttributes returns them.
 */
package pt.bratevex.dif.model.hibernate;

public class DIFModelFieldAttributes {

	String	description;
	String	fieldName;
	String	tableName;
	String	title;

	public DIFModelFieldAttributes(String tableName, String fieldName, String title, String description) {
		this.tableName = tableName;
		this.fieldName = fieldName;
		this.title = title;
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getTableName() {
		return tableName;
	}

	public String getTitle() {
		return title;
	}

}
