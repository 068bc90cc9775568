/*
 * Builds the SQL text for a query over an SQLDataSet, starting from the dataset's base query.
 * addAdditionalAttributesDefinition splices extra select columns in before the first "from".
 * addJoin adds a table to the from list and puts its join condition right after "where". It
 * records each table's alias, so adding the same table again with a different alias fails.
 * getAttributesDefinition merges the accumulated extra definitions over the dataset's own.
 */
package pt.bratevex.dif.model.sql;

import java.util.HashMap;
import java.util.Map;

import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;

public class QuerySQLDataSet extends Query<GenericBeanAttributes> implements IQuerySQLDataSetInternal{
    
    /**
     * what tables are joint in this query
     */
    private final Map<String, String> joins = new HashMap<String, String>();    
	/**
	 * Joint dataset model attributes defitions
	 */
    protected CaseInsensitiveHashMap<AttributeDefinition> additionalAttributesDefinition;
    
    /**
     * Current SQL text. Each add call rewrites it from its present state, so edits accumulate.
     */
    private String querySQL;
    
    public QuerySQLDataSet(SQLDataSet dataSet) {
        super(dataSet, true, false);
        querySQL = dataSet.getQueryBaseSQL();
    }
    
	public CaseInsensitiveHashMap<AttributeDefinition> addAdditionalAttributesDefinition(CaseInsensitiveHashMap<AttributeDefinition> additionalAttributes, boolean addFieldsToQuery) {
	    return addAdditionalAttributesDefinition(additionalAttributes, addFieldsToQuery, null);
	}
	
	public CaseInsensitiveHashMap<AttributeDefinition> addAdditionalAttributesDefinition(CaseInsensitiveHashMap<AttributeDefinition> additionalAttributes, boolean addFieldsToQuery, String tableAlias) {
	    if (additionalAttributesDefinition==null)
	        this.additionalAttributesDefinition = new CaseInsensitiveHashMap<AttributeDefinition>();
	    if (addFieldsToQuery) {
            StringBuffer buffer = new StringBuffer();
            boolean first = true;
            for (Map.Entry<String, AttributeDefinition> attrEntry : additionalAttributes.entrySet()) {
                // Skips names already defined by the dataset or added earlier, so no column is
                // selected twice.
                if (!getDataSet().getAttributesDefinition().containsKey(attrEntry.getKey())
                        && !additionalAttributesDefinition.containsKey(attrEntry.getKey())) {
                    if (!first) {
                        buffer.append(", ");
                    }
                    else {
                        first = false;
                    }
                    // With expression "upper(t.name)" and databaseId NAME this appends
                    // "upper(t.name) NAME". With no expression and alias "t" it appends "t.NAME".
                    if (StringUtils.isNotBlank(attrEntry.getValue().getSqlExpression())) {
                        buffer.append(attrEntry.getValue().getSqlExpression() + " ");
                    } else {
                        if (StringUtils.isNotBlank(tableAlias)) {
                            buffer.append(tableAlias + ".");
                        }                        
                    }
                    buffer.append(attrEntry.getValue().getDatabaseId());
                }
            }
            if (StringUtils.isNotBlank(buffer.toString())) {
                // Searches a lowercased copy for the first occurrence. The cut at fromPos - 1
                // drops the character just before it. For example, "select a from T" with "t.B"
                // becomes "select a, t.B from T".
                int fromPos = querySQL.toLowerCase().indexOf("from");
                querySQL = querySQL.substring(0, fromPos - 1) + ", " + buffer.toString() + " " + querySQL.substring(fromPos);
            }            
        }
	    // Runs whether or not columns were added. Every entry is recorded, including ones skipped
	    // above, and later entries replace earlier ones of the same name.
	    additionalAttributesDefinition.putAll(additionalAttributes);
		return additionalAttributesDefinition;
	}

	public QuerySQLDataSet addJoin(String tableName, String aliasName, String sqlJoinExpression) throws DataSetException {
	    if (!this.joins.containsKey(tableName)) {
    	    int wherePos = querySQL.toLowerCase().indexOf("where");
    	    // Given "select a from T where x=1" and addJoin("U", "u", "u.id=T.id"), this gives
    	    // "select a from T, U u where x=1".
    	    querySQL = querySQL.substring(0, wherePos - 1) + ", " + tableName + " " + aliasName + " " + querySQL.substring(wherePos);
    	    // The position is searched again because the insertion shifted the text. The offset +
    	    // 6 lands after "where ", which gives "... where u.id=T.id and x=1".
    	    wherePos = querySQL.toLowerCase().indexOf("where");
    	    querySQL = querySQL.substring(0, wherePos + 6) + sqlJoinExpression + " and " + querySQL.substring(wherePos + 6);
    	    this.joins.put(tableName, aliasName);
	    } else if (!this.joins.get(tableName).equals(aliasName)) {
	        throw new DataSetException(
                    "The table '" + tableName + "' was been already to the query" + " but with the alias '"
                            + this.joins.get(tableName) + "'. Please change this alias '" + aliasName
                            + "' to match the first one.");
        }
	    return this;
	}
	
	public CaseInsensitiveHashMap<AttributeDefinition> getAdditionalAttributesDefinition() {
		return additionalAttributesDefinition;
	}

	public void setAdditionalAttributesDefinition(CaseInsensitiveHashMap<AttributeDefinition> additionalAttributesDefinition) {
		this.additionalAttributesDefinition = additionalAttributesDefinition;
	}
	
	
	@Override
	public CaseInsensitiveHashMap<AttributeDefinition> getAttributesDefinition() {
		CaseInsensitiveHashMap<AttributeDefinition> combinedAttributesDefinition;
        combinedAttributesDefinition = new CaseInsensitiveHashMap<AttributeDefinition>();
        combinedAttributesDefinition.putAll(getDataSet().getAttributesDefinition());
        // Additional definitions are put last, so they win on a name clash. A new map is built on
        // each call.
        if (getAdditionalAttributesDefinition()!=null)
            combinedAttributesDefinition.putAll(getAdditionalAttributesDefinition());	    
	    return combinedAttributesDefinition;
	}

	public String getQuerySQL() {
		return querySQL;
	}

	@Override
	public String setQuerySQL(String querySQL) {
		// Replaces the text wholesale, but the joins map is kept. addJoin still treats tables
		// joined earlier as present.
		this.querySQL = querySQL;
		return querySQL;
	}
	
}
