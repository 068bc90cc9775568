/*
 * Makes a record ID from an attribute the bean already holds, optionally prefixed.
 */
package pt.bratevex.dif.model.dataset;

import pt.bratevex.utils.common.IBeanAttributes;

/**
 * ID generator that assigns the value of an existing attribute as ID 
 * 
 * @param <T> Model class type
 */
public class IDGeneratorExistingAttributeImpl<T extends IBeanAttributes> implements IIDGenerator<T> {

    /**
     * Attribute whose string value becomes the ID; it is read on every generateID call.
     */
    private String  attributeName;
    /**
     * Null when the one-argument constructor is used, and then generateID adds no prefix.
     */
    private String  idPrefix;
    
    public IDGeneratorExistingAttributeImpl(String attributeName) {
        super();
        this.attributeName  =   attributeName;
    }

    public IDGeneratorExistingAttributeImpl(String attributeName, String idPrefix) {
        this(attributeName);
        this.idPrefix   =   idPrefix;
    }

    /*
     * (non-Javadoc)
     * @see pt.bratevex.dif.model.dataset.IIDGenerator#generateID(pt.bratevex.utils.common.IBeanAttributes)
     */
    @Override
    public String generateID(T bean) {
        // Example: prefix X- and attribute value 7 give X-7; without a prefix the attribute value
        // alone is returned.
        StringBuffer buffer = new StringBuffer();
        if(this.getIdPrefix() != null) {
            buffer.append(this.getIdPrefix());
        }
        buffer.append(bean.getAttributeAsString(this.getAttributeName()));
        
        
        return buffer.toString();
    }

    /**
     * @return the attributeName
     */
    public String getAttributeName() {
        
        return this.attributeName;
    }

    
    /**
     * @return the idPrefix
     */
    public String getIdPrefix() {

        return this.idPrefix;
    }
    
    /*
     * (non-Javadoc)
     * @see pt.bratevex.dif.model.dataset.IIDGenerator#reportInsertedID(java.lang.String)
     */
    @Override
    public void reportInsertedID(String insertedID) {
    }
}
