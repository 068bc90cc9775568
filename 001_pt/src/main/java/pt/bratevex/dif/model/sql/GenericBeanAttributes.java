/*
 * Holds one record's attribute values in a map keyed by attribute name, plus an optional
 * definitions object set from outside. setAttribute writes straight into the map, and the getters
 * read it back as a list of names, the map itself, a new string-valued map or an array ordered by
 * a caller's list.
 */
package pt.bratevex.dif.model.sql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.model.utils.AbstractBeanAttributes;
import pt.bratevex.utils.common.IBeanAttributesDefinition;
import pt.bratevex.utils.common.IBeanPropertyValuesMapInspector;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;

public class GenericBeanAttributes extends AbstractBeanAttributes implements IBeanPropertyValuesMapInspector {
    
    /**
     * Backing store for every value. getValuesAsMap hands out this same instance, so changes made
     * through that map show up in this record.
     */
    CaseInsensitiveHashMap<Object> recordAttributes = new CaseInsensitiveHashMap<Object>();
    private IBeanAttributesDefinition definitions = null;
    
    public List<String> getAttributeNames() {
        // Copies the keys into a new list, so editing the returned list leaves the record
        // unchanged.
        return new ArrayList<String>(recordAttributes.keySet());
    }
    
    protected Object getAttributeNoGraphNavigation(String attributeName) {
        return recordAttributes.get(attributeName);
    }
    
    public Map<String, Object> getValuesAsMap() {
        // Returns the live map rather than a copy.
        return recordAttributes;
    }
    
    @Override
    public IBeanAttributesDefinition getDefinitions() {
        return definitions;
    }
    
    public void setDefinitions(IBeanAttributesDefinition definitions) {
        this.definitions = definitions;
    }

    public Map<String, String> getValuesAsStringMap() {
        Map<String, String> results = new HashMap<String, String>();
        // Keys are kept as they are and each value goes through StringUtils.toStringOrNull. The
        // result is a fresh HashMap that is independent of the record.
        for (Map.Entry<String, Object> entry : recordAttributes.entrySet()) {
            results.put(entry.getKey(), StringUtils.toStringOrNull(entry.getValue()));
        }
        return results;                
    }

    @Override
    public void setAttribute(String attributeName, Object attributeValue) {
        recordAttributes.put(attributeName, attributeValue);    
    }

    @Override
    public void setAttributeFromString(String attributeName, String attributeValue) {
        // Delegates to the inherited setNestedAttribute instead of writing recordAttributes
        // directly.
        setNestedAttribute(attributeName, attributeValue);
    }
    
    public Object[] toObjectArray(List<String> attributeList){
        Object[] result = new Object[attributeList.size()];
        // Slot i holds getAttribute(attributeList.get(i)). For example, ["id", "name"] yields
        // {getAttribute("id"), getAttribute("name")}.
        for (int i=0; i<attributeList.size(); i++) {
            result[i] = this.getAttribute(attributeList.get(i));
        }
        return result;
    }
}
