/*
 * Runs queries through Hibernate for entities whose columns all live in a composite id object.
 * executeQuery first rejects joins, filters, sorts, distinct and a fetch page size, reporting
 * every violation in one message. Otherwise it selects the id fields by HQL and maps each row onto
 * an instance of the id class. It then wraps each id in a new bean under the attribute id and
 * hands the whole list to the list processor inside one transaction.
 */
package pt.bratevex.dif.model.dataset;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.JDBCException;
import org.hibernate.SessionFactory;
import org.hibernate.transform.Transformers;

import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.dif.utils.logging.LoggingConfiguration;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.IBeanAttributesDefinition;

public class HibernateDataSetLegacyNoPK<T extends IBeanAttributes, Tid extends IBeanAttributes> extends HibernateDataSet<T> {

    /**
     * Class the id columns are mapped onto by the result transformer.
     */
    private final Class<Tid> idClazz;
    /**
     * Property names of the id; each one becomes one select column and one alias.
     */
    protected List<String>   pkFieldList;
	
    public HibernateDataSetLegacyNoPK(
                Class<T> clazz, Class<Tid> idClazz, SessionFactory sessionFactory,
                List<String> pkFieldList, IBeanAttributesDefinition attributesDefinition) {
        
        super(clazz, sessionFactory, attributesDefinition);
        this.idClazz = idClazz;
        this.pkFieldList = pkFieldList;
        
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void executeQuery(Query<T> query, IListProcessor<?> listProcessor) throws DataSetException {
        
        // Every check runs before failing, so the message names each violated limitation, not just
        // the first.
        boolean hasValidConfiguration = true;
        List<String> errorMessages = new ArrayList<String>();
        
        if (!query.getJoins().isEmpty()) {
            hasValidConfiguration = false;
            errorMessages.add("Cannot have joins");
        }
    
        if (!query.getFilters().isEmpty()) {
            hasValidConfiguration = false;
            errorMessages.add("Cannot have filters");
        }
    
        if (!query.getSorts().isEmpty()) {
            hasValidConfiguration = false;
            errorMessages.add("Cannot have sorts");
        }
    
        if (query.isDistinct() || query.isDistinctEntities()) {
            hasValidConfiguration = false;
            errorMessages.add("Cannot use distinct");
        }
        
        if (listProcessor.getFetchPageSize() != null) {
            hasValidConfiguration = false;
            errorMessages.add("List processors cannot have fetch size defined");
        }
    
        if (!hasValidConfiguration) {
        
            StringBuilder sb = new StringBuilder();
            sb.append(clazz.getSimpleName());
            sb.append(" is a table with no fields (all are part of it's PK or there is no PK at all).");
            sb.append(" Limitations apply:\n");
            
            // Newlines go only between entries, never before the first one.
            boolean first = true;
            for (String errorMessage : errorMessages) {
                if (!first) {
                    sb.append("\n");
                } else
                    first = false;
                
                sb.append("      " + (char) 187 + " " + errorMessage);
            }
            
            // Called with the assembled message; the query branch below is skipped for an invalid
            // query.
            throwUnsuportedOperationException(sb.toString());
            
        } else {
            
            if (LoggingConfiguration.getDebugModelIfInitialized()) {
                DIFLogger.getLogger().debug("Executing DataSet Query: \n       " + query.toString().replaceAll("\n", "\n       "));
            }
    
            // The transaction is closed with true on success and with false in every catch branch.
            startTransaction();
        
            try {
                
                Criteria criteria = getSession()
                        .createCriteria(clazz);
        
                if (LoggingConfiguration.getDebugModelIfInitialized()) {
                    DIFLogger.getLogger().trace("Hibernate Criteria: \n       " + criteria.toString());
                }
        
                List<T>     instances   = new ArrayList<T>();
                StringBuffer queryStr = new StringBuffer();
                
                // Entries that are null or the literal text null are skipped. For fields a and b
                // the select list becomes id.a as a , id.b as b, with the comma added only before
                // later entries.
                for(String field: pkFieldList) {
                    if(field != null && !"null".equals(field)) {
                        
                        if(queryStr.length() > 0) {
                            queryStr.append(" ,");
                        }
                        
                        queryStr.append(" id." + field + " as "+ field);
                    }
                }
                
                org.hibernate.Query  hqlQuery   =   getSession().createQuery("select " + queryStr + " from " + clazz.getName());
                // Each alias is matched to the id class property of the same name, so the aliases
                // equal the field names.
                hqlQuery.setResultTransformer(Transformers.aliasToBean(idClazz));
                
                List<Tid> list = (List<Tid>) hqlQuery.list();
                

                for(Tid objId : list){
                        
                        // Each id object is wrapped in a fresh bean under the attribute id.
                        T obj = this.newDataInstance();
                        obj.setAttribute("id", objId);
                        
                        instances.add(obj);                    
                }
        
                // All records are passed in one list; no paging is done.
                listProcessor.processAllRecords(instances);
                
                endTransaction(true);
                
            } catch (JDBCException e) {
                reportSQLError(e);
                endTransaction(false);
                throw new DataSetException(e);
            } catch (RuntimeException e) {
                endTransaction(false);
                throw e;
            } catch (Exception e) {
                endTransaction(false);
                throw new DataSetException(e);
            }
        } 
       
    }
}
