/*
 * Implements a data set over Hibernate that turns the framework's Query objects (filters, filter
 * sets, joins, sorts, paging, selected fields, group functions) into a Criteria on the session
 * factory's current session and passes the rows to a list processor. For bean types with entity
 * caching enabled, plain queries are answered from an in-memory ListDataSet held by
 * DataSetCacheManager; a cache miss loads the whole table, and insert, update and delete clear it.
 * Each operation brackets its work with startTransaction and endTransaction, and the end call
 * commits or rolls back only when the matching start began the transaction. Class metadata lookups
 * are shared across instances through a static cache.
 */
package pt.bratevex.dif.model.dataset;

import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.hibernate.CacheMode;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.JDBCException;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.context.ThreadLocalSessionContext;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.jdbc.util.BasicFormatterImpl;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.persister.entity.AbstractEntityPersister;

import pt.bratevex.dif.dem.managers.impl.UsageIssuesManagerImpl;
import pt.bratevex.dif.dem.objects.issues.IssueScope;
import pt.bratevex.dif.dem.objects.issues.IssueType;
import pt.bratevex.dif.dem.objects.issues.UsageIssue;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.model.hibernate.AliasWithPrefixToBeanResultTransformer;
import pt.bratevex.dif.model.hibernate.DIFHibernateProjections;
import pt.bratevex.dif.model.hibernate.DIFRestrictions;
import pt.bratevex.dif.model.hibernate.IHibernateDAO;
import pt.bratevex.dif.model.utils.IBeanAttributesDataSet;
import pt.bratevex.dif.startup.DIFStartupConfiguration;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.dif.utils.logging.LoggingConfiguration;
import pt.bratevex.log.LogLevel;
import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.BeanInspector;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.IBeanAttributesDefinition;
import pt.bratevex.utils.common.NumericUtils;
import pt.bratevex.utils.common.StringUtils;

/**
 * T must be a bean with attribute access, because filters convert their string values by setting
 * them on an instance of T or of a nested bean and reading them back.
 */
public class HibernateDataSet<T extends IBeanAttributes> extends AbstractDataSet<T> {

  /**
   * Carried by the BusinessException built when distinct-entities paging meets a composite id,
   * which that path cannot handle.
   */
  public static final String PAGING_WITH_ROOT_ENTITIES_AND_COMPOSIT_ID_ERROR_MSG = "The feature DistinctEntities doesn't work well when paging is necessary and the DataSet references a composite ID POJO !";
  /**
   * Shared by every instance, keyed by entity class name; a key mapped to null means the lookup
   * was made and returned no entity persister.
   */
  private static Map<String, ClassMetadata> classMetadataCache;

  static {
    
    classMetadataCache = Collections.synchronizedMap(new HashMap<String, ClassMetadata>());
    
  }  

  /**
   * Source of the current session for every operation; getSession reads from it on each call.
   */
  private SessionFactory               sessionFactory;
  /**
   * Filled lazily by getCompositeKeys from the comma-separated id attribute.
   */
  private String[]                     compositeFieldNames  = null;

  /**
   * True when the id attribute names several fields, e.g. "code,year"; set only by the constructor
   * that takes an id field name.
   */
  private boolean                      compositeID          = false;

  private IHibernateDAO<T>             dao;

  /**
   * Written by each startTransaction call: true means a transaction was already active, so
   * endTransaction leaves it alone. The value reflects only the most recent start on this
   * instance.
   */
  private boolean						hadExternalTransactionActive = true;

  /**
   * When true, queries that canUseCacheForQuery accepts are served from the cached list instead of
   * the database.
   */
  private boolean useCache = false;

  /**
   * Filter sets are allowed for this data set. A supplied definition replaces attribute detection
   * (see detectAttributeDefinition), and caching is turned on only for classes implementing
   * IBeanAttributesDataSet whose entity cache the manager reports as enabled.
   */
  public HibernateDataSet(Class<T> clazz, SessionFactory sessionFactory, IBeanAttributesDefinition attributesDefinition) {

    super(clazz);

    this.sessionFactory = sessionFactory;

    allowFilterSets = true;

    if (attributesDefinition != null) {
      this.attributesDefinition = attributesDefinition.getDefinitions();
    }
    
    if (IBeanAttributesDataSet.class.isAssignableFrom(clazz)) {
    
    	setUseCache(DataSetCacheManager.getInstance().isEntityCacheEnabled(clazz));
    	
    }

  }

  /**
   * The id field name may list several fields separated by commas, which marks the data set as
   * having a composite id.
   */
  public HibernateDataSet(Class<T> clazz, SessionFactory sessionFactory, String idFieldName, IBeanAttributesDefinition attributesDefinition) {

    this(clazz, sessionFactory, attributesDefinition);

    this.idAttribute = idFieldName;
    // For example "code,year" gives true, "id" gives false, and a null name gives false.
    this.compositeID = this.idAttribute != null
        ? this.idAttribute.contains(",")
        : false;
    
    if (IBeanAttributesDataSet.class.isAssignableFrom(clazz)) {
    
    	setUseCache(DataSetCacheManager.getInstance().isEntityCacheEnabled(clazz));
    	
    }

  }

  /**
   * Metadata lookups are cached per entity name in a static map, and non-persister results are
   * stored as null so they are not looked up again. The map is a synchronized HashMap.
   */
  private static ClassMetadata getClassMetadata(Session session,String name) {

    // containsKey, not a null check on get, is what tells a stored null apart from a name never
    // looked up, so non-persister names skip the factory lookup next time.
    if (!classMetadataCache.containsKey(name)) {

      ClassMetadata classMetadata = session.getSessionFactory().getClassMetadata(name);

      // Only AbstractEntityPersister results are kept, because createAttributeDefinition casts the
      // cached value to that type to read column names.
      if (classMetadata instanceof AbstractEntityPersister) {

        classMetadataCache.put(name, classMetadata);

      } else {

        classMetadataCache.put(name, null);

      }

    }

    return classMetadataCache.get(name);

  }

  /**
   * The cached list can only answer plain queries. Joins, distinct queries, selected-field and
   * group function queries and SQL filters, including those nested in filter sets, all force a
   * database query.
   */
  private boolean canUseCacheForQuery(Query<T> query) {
	  
	  // The cache flag is checked again here, so a direct call answers false when caching is off,
	  // whatever the query.
	  boolean result = isUseCache() &&
			  		   query.getJoins().isEmpty() && 
			  		   (! query.isDistinct()) &&
			  		   (! query.isDistinctEntities()) &&
			  		   (! query.isReturnOnlySelectedFields()) &&
			  		   query.getGroupFunctionItems().isEmpty();
	  
	  // Filters are checked only when the structural conditions pass: first the top-level filters,
	  // then each filter set, nested ones included.
	  if (result) {
		  if (! this.canUseCacheForQueryFilters(query.getFilters())) {
			  return false;
		  }
		  
		  for (FilterSet<T> filterSet : query.getFilterSets()) {
			  if (! this.canUseCacheForQueryFilterSet(filterSet)) {
				  return false;
			  }
		  }
	  }
	  
	  return result;
	  
  }

  /**
   * Walks the filter set tree depth-first and stops at the first SQL filter found at any depth.
   */
  private boolean canUseCacheForQueryFilterSet(FilterSet<T> filterSet) {
	  
	  if (! this.canUseCacheForQueryFilters(filterSet.getFilters())) {
		  return false;
	  }
	  
	  for (FilterSet<T> innerFilterSet : filterSet.getFilterSets()) {
		  if (! this.canUseCacheForQueryFilterSet(innerFilterSet)) {
			  return false;
		  }
	  }
	  
	  return true;
  }

  /**
   * SQL text cannot be evaluated against the in-memory list, so either SQL filter type rules out
   * the cache. An empty list passes.
   */
  private boolean canUseCacheForQueryFilters(List<Filter> filters) {
	  
	  for (Filter filter : filters) {
		  if (filter.getType() == FilterType.SQL || filter.getType() == FilterType.EXTENDED_SQL) {
			  return false;
		  }
	  }
	  return true;
  }

/**
 * Neither the cache path nor the database path applies the query's paging, so the count covers all
 * matching rows.
 */
@Override
  public long countQueryRecords(Query<T> query) throws DataSetException {

    boolean useCacheON = isUseCache();
    
    boolean canUseCacheForQuery = useCacheON && canUseCacheForQuery(query);

    // The fallback is logged at WARN in developer mode and at DEBUG otherwise, and the count then
    // comes from the database.
    if (useCacheON && !canUseCacheForQuery) {
    	DIFLogger.getLogger().log(
    			DIFStartupConfiguration.getDeveloperMode() ? LogLevel.WARN : LogLevel.DEBUG, 
    					"Cache cannot be user for query in HibernateDataSet for data " + 
    			this.clazz.getCanonicalName());
    } else if (useCacheON && canUseCacheForQuery) {
    	
    	// On a cache miss, asList runs executeQuery, which is expected to fill the cache. The
    	// count is then taken from the loaded list, or from the database if the cache is still empty.
    	ListDataSet<T> cachedListDataSet = DataSetCacheManager.getInstance().getCacheData(clazz);
		if (cachedListDataSet == null) {
			query.asList();
			cachedListDataSet = DataSetCacheManager.getInstance().getCacheData(clazz);
		}
    	
		if (cachedListDataSet != null) {
			// A fresh query over the cached list gets the caller's filters and filter sets; sorts
			// are left out because they do not change a count.
			Query<T> cacheDSQuery = cachedListDataSet.query();
			cacheDSQuery.getFilters().addAll(query.getFilters());
			cacheDSQuery.getFilterSets().addAll(query.getFilterSets());
			return cacheDSQuery.count();
		}
    	
    }
    
    Long total = null;

    startTransaction();

    try {

      // No paging and no field projections are wanted here, because setProjection below replaces
      // the projection with a count.
      Criteria criteria = getCriteriaNoOrder(query, false, false);

      if (query.isDistinctEntities()) {

        if (isCompositeID()) {

          List<String> idFields = new ArrayList<String>();

          // For an id attribute "code,year" this builds "id.code" and "id.year", joined into
          // "id.code,id.year" for a distinct count over both columns.
          for (String idFieldName : getIDFieldName().split(",")) {
            idFields.add("id." + idFieldName);
          }

          criteria.setProjection(DIFHibernateProjections.distinctRowCountMultipleColumns(CollectionUtils.listToCommaSeparatedString(idFields)));

          total = (Long) criteria.list().get(0);

        } else {

          // Counting distinct ids gives the number of root entities even when joins repeat a root
          // row.
          criteria.setProjection(Projections.countDistinct(getIDFieldName()));

          total = (Long) criteria.list().get(0);

        }

      } else if (!query.isDistinct()) {

        // A plain row count, converted with NumericUtils rather than cast as the other branches
        // do.
        criteria.setProjection(Projections.rowCount());
        total = NumericUtils.toLong(criteria.list().get(0));

      } else {
        // Distinct queries count distinct combinations of the selected fields, e.g. fields name
        // and code give "name,code".
        StringBuffer fields = new StringBuffer();

        for (String fieldName : query.getFields()) {
          if (fields.length() == 0) {
            fields.append(fieldName);
          } else {
            fields.append(',');
            fields.append(fieldName);
          }

        }

        criteria.setProjection(DIFHibernateProjections.distinctRowCountMultipleColumns(fields.toString()));

        total = (Long) criteria.list().get(0);

      }

      endTransaction(true);

    } catch (JDBCException e) {

      // The failing SQL is logged before rollback; the original exception is rethrown unchanged.
      reportSQLError(e);
      endTransaction(false);
      throw e;

    } catch (RuntimeException e) {

      endTransaction(false);
      throw e;
    }

    return total;

  }

  @Override
  protected AttributeDefinition createAttributeDefinition(PropertyDescriptor propDescriptor) {

    // The database id defaults to the property name and is replaced by the first mapped column
    // when the entity has persister metadata. Any failure in the column lookup keeps the default.
    String databaseId = propDescriptor.getName();
    // getSession is needed here only to reach the session factory for metadata; results are cached
    // per class name after the first call.
    ClassMetadata classMetadata = getClassMetadata(getSession(), clazz.getName());

    if (classMetadata != null) {

      try {

        databaseId = ((AbstractEntityPersister) classMetadata).getPropertyColumnNames(propDescriptor.getName())[0];

      } catch (Exception exception) {
      }

    }

    // The description is derived from the property name through StringUtils.camelCaseToString.
    return new AttributeDefinition(propDescriptor.getName(), propDescriptor.getPropertyType(), databaseId).setDescription(StringUtils.camelCaseToString(propDescriptor.getName()));

  }

  @Override
  protected boolean deleteSpecific(T instanceToDelete) throws DataSetException {

    // A null instance logs a warning and returns false without opening a transaction.
    if (instanceToDelete != null) {

      startTransaction();

      try {

        getSession().delete(instanceToDelete);
        endTransaction(true);

      } catch (RuntimeException e) {

        endTransaction(false);
        throw e;

      }

      // The cache is cleared after the commit so the next cached read reloads the table. The
      // manager is asked directly as well, so the cache is cleared even when this instance's flag
      // is off.
      if (isUseCache() || DataSetCacheManager.getInstance().isEntityCacheEnabled(clazz)) {
          
    	  DataSetCacheManager.getInstance().clearCache(clazz);
          
        }
      
      return true;

    } else {

      DIFLogger.getLogger().warn("Attempting to delete a nonexistent entity");

      return false;

    }

  }

  @Override
  protected void detectAttributeDefinition() {

    // Detection from the bean class runs only when the constructor received no attribute
    // definition.
    if (attributesDefinition == null) {
      super.detectAttributeDefinition();
    }

  }

  protected void endTransaction(boolean success) {
	  
	 // When another caller owned the transaction, both commit and rollback are left to that
	 // caller.
	 if (!hadExternalTransactionActive) {

	      if (success) {
	    	  
	    	// A failing commit is rolled back if the transaction is still active, then the
	    	// exception is rethrown to the caller.
	    	try {
	        if (getSession().getTransaction().isActive()) {
	            getSession().getTransaction().commit();
	          }
	      	} catch (RuntimeException e) {
	      		
	      		if (getSession().getTransaction().isActive()) {
	                getSession().getTransaction().rollback();
	              }
	      		
	      		throw e;
	      	}
	        
	      } else {
	    	  
	        // The failure path rolls back only an active transaction, so calling it after a commit
	        // error that already ended the transaction is harmless.
	        if (getSession().getTransaction().isActive()) {
	          getSession().getTransaction().rollback();
	        }
	        
	      }
	      
	     	      
	} 
     
  }

  @Override
  public void executeQuery(Query<T> query,IListProcessor<?> listProcessor) throws DataSetException {

    // Debug output indents each line of the query's toString by seven spaces.
    if (LoggingConfiguration.getDebugModelIfInitialized()) {
      DIFLogger.getLogger().debug("Executing DataSet Query: \n       " + query.toString().replaceAll("\n", "\n       "));
    }
    
    boolean executed = false;
    
    boolean useCacheON = isUseCache();
    
    boolean canUseCacheForQuery = useCacheON && canUseCacheForQuery(query);

    if (useCacheON && !canUseCacheForQuery) {
    	DIFLogger.getLogger().log(
    			DIFStartupConfiguration.getDeveloperMode() ? LogLevel.WARN : LogLevel.DEBUG, 
    					"Cache cannot be user for query in HibernateDataSet for data " + 
    			this.clazz.getCanonicalName());
    } else if (useCacheON && canUseCacheForQuery) {
    	
    	// Filters are copied first because a cache miss clears them from the caller's query before
    	// loading.
    	List<Filter> filters = new ArrayList<Filter>();
        List<FilterSet<T>> filterSets = new ArrayList<FilterSet<T>>();
        filters.addAll(query.getFilters());
        filterSets.addAll(query.getFilterSets());
        
    	ListDataSet<T> cachedListDataSet = DataSetCacheManager.getInstance().getCacheData(clazz);
		// On a miss, the query runs without filters, paging or sorts so the whole table is loaded
		// and cached. The finally block restores the caller's filters even when the load fails.
		if (cachedListDataSet == null) {
			query.getFilters().clear();
	        query.getFilterSets().clear();
	        startTransaction();
	        try {
	        	Criteria criteria = getCriteriaNoOrder(query, false, false);
	        	// The manager stores the loaded rows and returns the ListDataSet that later cached
	        	// queries read from.
	        	cachedListDataSet = DataSetCacheManager.getInstance().cache(this, criteria.list());
	        	endTransaction(true);
	        } catch (RuntimeException e) {
	        	endTransaction(false);
	        	throw e;
	        } finally {
	        	query.getFilters().addAll(filters);
	        	query.getFilterSets().addAll(filterSets);
	        }
		
		}
		
		if (cachedListDataSet != null) {
	        // The caller's filters, filter sets, sorts and record range are applied in memory to a
	        // query over the cached list. Any failure in the processor is wrapped in a
	        // DataSetException.
	        Query<T> listDataSetQuery = cachedListDataSet.query();
	        listDataSetQuery.addFilters(filters);
	        listDataSetQuery.addFilterSets(filterSets);
	        listDataSetQuery.getSorts().addAll(query.getSorts());
	        listDataSetQuery.filterResults(query.getFirstRecord(), query.getLastRecord());
	        try {
	          listProcessor.processAllRecords(listDataSetQuery.asList());
	          executed = true;
	        } catch (Exception e) {
	          throw new DataSetException(e);
	        }
		}
    	
    }
    
    // The database path runs when caching is off, when the query needs the database, or when no
    // cached list is available.
    if (!executed) {
    	innerExecuteQuery(query, listProcessor);
    }

    
  }

  /**
   * Looks up by primary key inside its own transaction; Session.get returns null when no row
   * exists.
   */
  @SuppressWarnings("unchecked")
  public T get(Serializable id) {

    T instance;

    startTransaction();

    try {

      instance = (T) getSession().get(clazz, id);
      endTransaction(true);

    } catch (RuntimeException e) {

      endTransaction(false);

      throw e;

    }

    return instance;
  }

  /**
   * The string key is turned into a typed key by setting it on a new instance and reading the id
   * back: for a composite id "code,year" and key "10:2020", the id bean gets code 10 and year
   * 2020, and that bean is the lookup key.
   */
  @Override
  public T get(String id) {

    T instance;

    startTransaction();

    try {

      instance = instanciateDataObject();
      instance = setCompositeIdValues(instance, id);

      instance = (T) getSession().get(this.clazz, (Serializable) instance.getAttribute(isCompositeID()
          ? "id"
          : this.idAttribute));

      endTransaction(true);

    } catch (RuntimeException e) {

      endTransaction(false);

      throw e;

    }

    return instance;

  }

  /**
   * Requires a non-null id attribute; "code,year" yields {"code","year"}, and the array is kept
   * for later calls.
   */
  public String[] getCompositeKeys() {

    if (compositeFieldNames == null) {
      compositeFieldNames = idAttribute.split(",");
    }

    return compositeFieldNames;
  }

  /**
   * Builds the Criteria without sorts. filterLines turns on paging and the distinct-entities id
   * pre-query, and processFields turns on field and group-function projections.
   */
  private Criteria getCriteriaNoOrder(Query<T> query,
      boolean filterLines,
      boolean processFields) throws DataSetException {

    Criteria criteria = getSession().createCriteria(clazz);
    String colPrefix = null;
    boolean applyFilters = true;

    if (filterLines) {

      // Paging is in play when either end of the record range is set.
      boolean pagingMode = query.getFirstRecord() != null || query.getLastRecord() != null;

      // Paging over joined rows would count repeated roots, so the ids of one page are first
      // gathered with a separate distinct, sorted and paged query, and the main criteria is then
      // restricted to those ids.
      if (query.isDistinctEntities() && (pagingMode || query.isFilterOnlyRootEntities())) {

        List<Object> idlist = new ArrayList<Object>();

        if (!query.getDataSet().isCompositeID()) {

          Criteria criteriaForGatheringIDs = getSession().createCriteria(clazz);

          processQuery(query, criteriaForGatheringIDs);
          processQuerySorts(query, criteriaForGatheringIDs);

          ProjectionList projList = Projections.projectionList();

          projList.add(Projections.id());

          // Sort attributes are added to the distinct projection so the distinct select includes
          // the columns it is ordered by.
          for (Sort sort : query.getSorts()) {
            String attributes = sort.getAttribute();

            for (String attribute : attributes.split(",")) {

              // Only attributes whose first segment is a known attribute are used, e.g.
              // "customer.name" is checked as "customer".
              if (getAttributeDefinition(attribute.split("\\.")[0]) != null) {

                attribute = sort.getAttributeWithAlias(attribute);

                projList.add(Projections.property(attribute));

              }

            }

          }

          criteriaForGatheringIDs.setProjection(Projections.distinct(projList));

          handleCriteriaPaging(query, criteriaForGatheringIDs);

          List<Object> rows = criteriaForGatheringIDs.list();

          for (Iterator<Object> rowIter = rows.iterator(); rowIter.hasNext();) {
            Object row = rowIter.next();

            // With only the id projected, each row is the id itself; otherwise it is an Object[]
            // whose first element is the id.
            if (projList.getLength() == 1) {

              idlist.add(row);

            } else {

              idlist.add(((Object[]) row)[0]);

            }

          }

        } else {

          // In developer or testing mode a usage issue is recorded and a RuntimeException thrown.
          // Otherwise the error is logged and the id list stays empty, so plain paging is used
          // below.
          BusinessException exception = new BusinessException(PAGING_WITH_ROOT_ENTITIES_AND_COMPOSIT_ID_ERROR_MSG);
          exception.addToExceptionContext("DataSet", query.getDataSet());

          if (DIFStartupConfiguration.getDeveloperMode() || DIFStartupConfiguration.getTestingMode()) {

            UsageIssue issue = new UsageIssue();
            issue.setIssueScope(IssueScope.RUNTIME);
            issue.setIssueType(IssueType.ERROR);
            issue.setIssueDescription(exception.getRenderedExceptionContext());

            String fullStackTrace = ExceptionUtils.getFullStackTrace(new Exception());
            issue.setLocation(fullStackTrace);

            UsageIssuesManagerImpl.getInstance().addIssue(issue);

            throw new RuntimeException(exception);

          } else {

            exception.log(LogLevel.ERROR);

          }

        }

        // The main criteria keeps rows whose id is in the gathered list. With
        // filterOnlyRootEntities the filters are not applied again, since the ids already satisfy
        // them.
        if (idlist.size() > 0) {

          criteria.add(Restrictions.in(query.getDataSet().getIDFieldName(), idlist));

          applyFilters = !query.isFilterOnlyRootEntities();

        } else {

          handleCriteriaPaging(query, criteria);

        }

      } else {

        handleCriteriaPaging(query, criteria);

      }

    }

    // Filters and joins go onto the main criteria, skipping filters when the id list already
    // covers them.
    processQuery(query, criteria, applyFilters);

    if (processFields && (query.isReturnOnlySelectedFields() || query.isDistinct()) && !query.getFields().isEmpty()) {

      colPrefix = "col_";

      ProjectionList projectionList = Projections.projectionList();

      for (String field : query.getFields()) {
        String processedFieldName = field;

        // Nested fields are renamed to match join aliases: "a.b.c" splits into a, b, c and builds
        // "a" then "a_b" then "a_b.c", aliased "col_a_b.c".
        if (field.contains(".")) {
          String parts[] = field.split("\\.");
          processedFieldName = "";

          for (int i = 0; i < parts.length; i++) {
            if (i == parts.length - 1) {
              processedFieldName += ".";
            } else if (i != 0) {
              processedFieldName += "_";
            }

            processedFieldName += parts[i];
          }

        }

        projectionList.add(Projections.property(processedFieldName), colPrefix + processedFieldName);

      }

      if (query.isDistinct()) {

        criteria.setProjection(Projections.distinct(projectionList));

      } else {

        criteria.setProjection(projectionList);

      }

    }

    if (query.isDistinct()) {

      // Distinct results are built into beans from the "col_"-prefixed aliases; the prefix stays
      // null when no fields were projected.
      criteria.setResultTransformer(new AliasWithPrefixToBeanResultTransformer(clazz, colPrefix));

    } else if (query.isDistinctEntities()) {

      // DISTINCT_ROOT_ENTITY drops repeated root entities from the fetched rows in memory.
      criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

    }

    // Group functions select the group by fields and each function, named as GroupFunction names
    // it, so the transformer hands the results to the bean's group setters.
    if (processFields && !query.getGroupFunctionItems().isEmpty()) {

      colPrefix = "col_";

      ProjectionList projectionList = Projections.projectionList();

      for (String field : query.getGroupByFields()) {
        projectionList.add(Projections.groupProperty(field), colPrefix + field);
      }

      for (GroupFunctionItem item : query.getGroupFunctionItems()) {
        String field = item.getFieldName();
        Projection projection;

        switch (item.getGroupFunction()) {
          case MAX: projection = Projections.max(field); break;
          case MIN: projection = Projections.min(field); break;
          case AVG: projection = Projections.avg(field); break;
          case SUM: projection = Projections.sum(field); break;
          case COUNT_DISTINCT: projection = Projections.countDistinct(field); break;
          // Any other function counts: a null field name counts rows, otherwise non-null values of
          // the field.
          default: projection = field == null ? Projections.rowCount() : Projections.count(field);
        }

        // Each result is aliased with the item's group field name under the same prefix the
        // transformer strips.
        projectionList.add(projection, colPrefix + item.getGroupFieldName());
      }

      criteria.setProjection(projectionList);
      // This replaces any result transformer set above, so group-function queries always map
      // through the prefixed aliases.
      criteria.setResultTransformer(new AliasWithPrefixToBeanResultTransformer(clazz, colPrefix));

    }

    // A named cache region makes Hibernate cache this query's results in that region.
    if (query.getCacheName() != null) {

      criteria.setCacheable(true);
      criteria.setCacheRegion(query.getCacheName());

    }

    return criteria;

  }

  @SuppressWarnings({
      "unchecked",
      "rawtypes"
  })
  private org.hibernate.criterion.Criterion getCriterionForFilter(Filter filter,
      Query<T> query,
      Map<String, List<String>> filterSQLWithTableReference) throws DataSetException {

    // Stays null when the attribute cannot be resolved or when a conditional branch below does not
    // match; callers skip null criteria for plain filters.
    Criterion criterion = null;
    String attrNameWithPathRelativeToInstance = null;

    if (filter.getType().equals(FilterType.SQL)) {

      // An SQL filter without a second value is passed to Hibernate as a raw SQL restriction.
      if (filter.getValue2() == null) {

        criterion = org.hibernate.criterion.Restrictions.sqlRestriction(filter.getValue());

      } else {

        // A second value supplies a table reference for brace-wrapped field tokens. For
        // "{alias}.code = 1" with second value "t", the match "{alias}.code" becomes
        // "{alias.code}" in the expression and maps to "t.code".
        String expression = filter.getValue();
        String fieldPattern = "\\{[^\\{^\\}]+\\}\\.\\w*";

        Matcher filterMatcher = Pattern.compile(fieldPattern).matcher(expression);

        Map<String, String> correspondences = new HashMap<String, String>();

        while (filterMatcher.find()) {

          String match = filterMatcher.group();
          String newCorrespondence = match.replace("}", "").replace("{", "");

          expression = expression.replace(match, "{" + newCorrespondence + "}");

          correspondences.put(newCorrespondence, filter
              .getValue2()
              + newCorrespondence.replace("alias", ""));

        }

        FilterExtendedSQL extendedSQLFilter = new FilterExtendedSQL(expression, correspondences);

        criterion = DIFRestrictions.sqlRestriction(extendedSQLFilter.getValue(), true);

      }

    } else if (filter.getType().equals(FilterType.EXTENDED_SQL)) {

      // Extended SQL filters already carry their own expression and go straight to
      // DIFRestrictions.
      criterion = DIFRestrictions.sqlRestriction(filter.getValue());

    } else {

      // Attribute filters need an instance of the bean owning the attribute, because typed values
      // are produced by setting the string value on it and reading it back.
      IBeanAttributes instance = null;

      // An attribute on the root entity with no query path uses a new root instance directly.
      if ("".equals(query.getPath()) && !filter.getAttributeName().contains(".")) {

        instance = instanciateDataObject();

      } else {

        try {
          if (filter.getAttributeName().contains(".") && StringUtils.isNotEmpty(query.getPath())) {
            boolean foundDotIdDot = filter.getAttributeName().contains(".id.");
            boolean foundDotId = filter.getAttributeName().startsWith("id.");

            // The query path uses underscores between segments, e.g. "customer_address" becomes
            // "customer.address"; the id replacements restore dots that belong to composite id
            // paths.
            attrNameWithPathRelativeToInstance = query.getPath().replaceAll("_", ".");

            if (foundDotIdDot) {
              attrNameWithPathRelativeToInstance = attrNameWithPathRelativeToInstance.replace("_id_", ".id.");
            } else if (foundDotId) {
              attrNameWithPathRelativeToInstance = attrNameWithPathRelativeToInstance.replace("id_", "id.");
            }
          } else if (StringUtils.isNotEmpty(query.getPath())) {
            attrNameWithPathRelativeToInstance = query.getPath().replaceAll("_", ".");
          }

          if (filter.getAttributeName().contains(".")) {

            if (attrNameWithPathRelativeToInstance != null) {

              attrNameWithPathRelativeToInstance += ".";

            } else {

              attrNameWithPathRelativeToInstance = "";

            }

            attrNameWithPathRelativeToInstance += filter.getAttributeName();

          } else if (attrNameWithPathRelativeToInstance == null) {

            attrNameWithPathRelativeToInstance = filter.getAttributeName();

          } else {

            attrNameWithPathRelativeToInstance += "." + filter.getAttributeName();

          }

          if (attrNameWithPathRelativeToInstance != null) {

            String beanPath;
            String attribute;

            // The full path is split at its last dot, e.g. "customer.address.city" gives bean path
            // "customer.address" and attribute "city".
            if (attrNameWithPathRelativeToInstance.contains(".")) {

              int lastPointPos = attrNameWithPathRelativeToInstance.lastIndexOf('.');
              beanPath = attrNameWithPathRelativeToInstance.substring(0, lastPointPos);
              attribute = attrNameWithPathRelativeToInstance.substring(lastPointPos + 1);

            } else {

              beanPath = attrNameWithPathRelativeToInstance;
              attribute = filter.getAttributeName();

            }

            // BeanInspector supplies an instance of the class at the bean path. Any exception here
            // is printed and leaves the instance null, which is logged as an invalid filter below.
            instance = (IBeanAttributes) BeanInspector.getAttributeClassInstance(clazz, beanPath);
            attrNameWithPathRelativeToInstance = attribute;
          }
        } catch (Exception e) {
          e.printStackTrace();
        }

      }

      if (instance == null) {
        DIFLogger.getLogger().warn("Filter invalid: No such attribute!\n" + filter.toString());
      } else {
        if (attrNameWithPathRelativeToInstance == null)
          attrNameWithPathRelativeToInstance = filter.getAttributeName();

        Object value = null;
        Object value2 = null;

        // Hibernate addresses nested properties through join aliases: "customer.address.city"
        // becomes "customer_address.city". For "customer.id.code" the result "customer_id.code" is
        // turned back into "customer.id.code".
        String filterAttributeFullPathWithJoinAlias = filter.getAttributeName();
        int lastSeparatorPos = StringUtils.lastIndexOf(filter.getAttributeName(), ".");

        if (filter.getAttributeName().contains(".")) {
          boolean foundDotIdDot = filter.getAttributeName().contains(".id.");
          boolean foundDotId = filter.getAttributeName().startsWith("id.");

          filterAttributeFullPathWithJoinAlias = filter.getAttributeName().substring(0, lastSeparatorPos).replaceAll("\\.", "_");
          filterAttributeFullPathWithJoinAlias += filter.getAttributeName().substring(lastSeparatorPos);

          if (foundDotIdDot) {
            filterAttributeFullPathWithJoinAlias = filterAttributeFullPathWithJoinAlias.replace("_id", ".id");
          } else if (foundDotId) {
            filterAttributeFullPathWithJoinAlias = filterAttributeFullPathWithJoinAlias.replace("id_", "id.");
          }

        }

        if (filter.getType().equals(FilterType.IN) || filter.getType().equals(FilterType.NOT_IN)) {

          // The value list is split on commas and each part converted through the instance, e.g.
          // "1,2,3" on an integer attribute gives 1, 2 and 3.
          String[] valuesAsString = filter.getValue().split(",");
          Object[] values = new Object[valuesAsString.length];

          for (int i = 0; i < valuesAsString.length; i++) {

            instance.setNestedAttributeFromString(attrNameWithPathRelativeToInstance, valuesAsString[i]);
            values[i] = value = instance.getAttribute(attrNameWithPathRelativeToInstance);

          }

          if (filter.getType().equals(FilterType.IN)) {

            criterion = org.hibernate.criterion.Restrictions.in(filterAttributeFullPathWithJoinAlias, values);

          } else if (filter.getType().equals(FilterType.NOT_IN)) {

            criterion = org.hibernate.criterion.Restrictions.not(org.hibernate.criterion.Restrictions.in(filterAttributeFullPathWithJoinAlias, values));

          }

        } else {

          // Null checks and LIKE keep the raw strings; every other type converts its values to the
          // attribute's type through the instance.
          if (filter.getType() == FilterType.IS_NULL || filter.getType() == FilterType.IS_NOT_NULL || filter.getType() == FilterType.LIKE || filter.getType() == FilterType.NOT_LIKE) {
            value = filter.getValue();
            value2 = filter.getValue2();
          } else {
            instance.setNestedAttributeFromString(attrNameWithPathRelativeToInstance, filter.getValue());
            value = instance.getAttribute(attrNameWithPathRelativeToInstance);

            if (filter.getValue2() != null) {
              instance.setAttributeFromString(attrNameWithPathRelativeToInstance, filter.getValue2());
              value2 = instance.getAttribute(attrNameWithPathRelativeToInstance);
            }
          }

          if (filter.getType().equals(FilterType.EQUALS)) {

            criterion = org.hibernate.criterion.Restrictions.eq(filterAttributeFullPathWithJoinAlias, value);

          } else if (filter.getType().equals(FilterType.NOT_EQUALS)) {

            criterion = org.hibernate.criterion.Restrictions.ne(filterAttributeFullPathWithJoinAlias, value);

          } else if (filter.getType().equals(FilterType.IS_NULL)) {

            criterion = org.hibernate.criterion.Restrictions.isNull(filterAttributeFullPathWithJoinAlias);

          } else if (filter.getType().equals(FilterType.IS_NOT_NULL)) {

            criterion = org.hibernate.criterion.Restrictions.isNotNull(filterAttributeFullPathWithJoinAlias);

          } else if (filter.getType().equals(FilterType.GRATER_THAN)) {

            criterion = org.hibernate.criterion.Restrictions.gt(filterAttributeFullPathWithJoinAlias, value);

          } else if (filter.getType().equals(FilterType.GRATER_OR_EQUALS_THAN)) {

            criterion = org.hibernate.criterion.Restrictions.ge(filterAttributeFullPathWithJoinAlias, value);

          } else if (filter.getType().equals(FilterType.LESSER_THAN)) {

            criterion = org.hibernate.criterion.Restrictions.lt(filterAttributeFullPathWithJoinAlias, value);

          } else if (filter.getType().equals(FilterType.LESSER_OR_EQUALS_THAN)) {

            criterion = org.hibernate.criterion.Restrictions.le(filterAttributeFullPathWithJoinAlias, value);

          } else if (filter.getType().equals(FilterType.BETWEEN)) {

            criterion = org.hibernate.criterion.Restrictions.between(filterAttributeFullPathWithJoinAlias, value, value2);

          } else if (filter.getType().equals(FilterType.NOT_BETWEEN)) {

            criterion = org.hibernate.criterion.Restrictions.not(org.hibernate.criterion.Restrictions.between(filterAttributeFullPathWithJoinAlias, value, value2));

          } else if (filter.getType().equals(FilterType.EQUALS_INSENSITIVE) && (value != null)) {

            AttributeDefinition attrDef = getAttributeDefinition(filter.getAttributeName());
            boolean isStringField = (attrDef != null) && String.class.isAssignableFrom(attrDef.getType());

            if (isStringField) {

              criterion = org.hibernate.criterion.Restrictions.ilike(filterAttributeFullPathWithJoinAlias, filter.getValue(), MatchMode.EXACT);

            } else {

              criterion = org.hibernate.criterion.Restrictions.eq(filterAttributeFullPathWithJoinAlias, value);

            }

          } else if (filter.getType().equals(FilterType.LIKE) && (value != null)) {

            // Values containing % are used as given (EXACT), others match anywhere, e.g. "abc"
            // matches as "%abc%". Non-string fields get a lowercased pattern through
            // DIFRestrictions.like.
            AttributeDefinition attrDef = getAttributeDefinition(filter.getAttributeName());
            boolean isStringField = (attrDef != null) && String.class.isAssignableFrom(attrDef.getType());

            if (isStringField) {

              criterion = org.hibernate.criterion.Restrictions.ilike(filterAttributeFullPathWithJoinAlias, filter.getValue(), filter.getValue().contains("%")
                  ? MatchMode.EXACT
                  : MatchMode.ANYWHERE);

            } else {

            	String valueForLikeExpression = filter.getValue().contains("%") ? filter.getValue().toLowerCase()  : "%" + filter.getValue().toLowerCase() + "%" ;
            	
            	criterion = DIFRestrictions.like(filterAttributeFullPathWithJoinAlias, valueForLikeExpression);

            }

          } else if (filter.getType().equals(FilterType.NOT_LIKE)) {

            // NOT_LIKE always uses ilike, whatever the attribute type.
            criterion = org.hibernate.criterion.Restrictions.not(org.hibernate.criterion.Restrictions.ilike(filterAttributeFullPathWithJoinAlias, filter.getValue(), filter.getValue().contains("%")
                ? MatchMode.EXACT
                : MatchMode.ANYWHERE));

          }

        }
      }

    }

    return criterion;

  }

  /**
   * AND sets become a conjunction and every other operator a disjunction. Nested sets are added as
   * inner junctions, and null criteria from plain filters are skipped.
   */
  private Criterion getCriterionForFilterSet(FilterSet<T> filterSet,
      Query<T> query,
      Map<String, List<String>> filterSQLWithTableReference) throws DataSetException {

    Junction junction = filterSet.getOperator() == ConditionOperator.AND
        ? Restrictions.conjunction()
        : Restrictions.disjunction();

    for (Filter filter : filterSet.getFilters()) {
      Criterion criterion = getCriterionForFilter(filter, query, filterSQLWithTableReference);

      if (criterion != null) {
        junction.add(criterion);
      }
    }

    for (FilterSet<T> innerFilterSet : filterSet.getFilterSets()) {
      junction.add(getCriterionForFilterSet(innerFilterSet, query, filterSQLWithTableReference));
    }

    return junction;
  }

  public Session getSession() {
	  
	Session session = this.sessionFactory.getCurrentSession();

		// A closed current session is unbound from the thread context so that a fresh one can be obtained
		if (!session.isOpen()) {

			ThreadLocalSessionContext.unbind(this.sessionFactory);
			session = sessionFactory.getCurrentSession();

		}

		return session;

  }

  /**
   * A set first record becomes the offset, and with both ends set the row count is last minus
   * first plus one, e.g. 10 and 19 give offset 10 and 10 rows. With only the last record set, it
   * is the row limit, e.g. 20 rows.
   */
  private void handleCriteriaPaging(Query<T> query, Criteria criteria) {

    if (query.getFirstRecord() != null) {
      criteria.setFirstResult(query.getFirstRecord());
    }

    if (query.getLastRecord() != null) {

      if (query.getFirstRecord() != null) {

        criteria.setMaxResults(query.getLastRecord() - query.getFirstRecord() + 1);

      } else {

        criteria.setMaxResults(query.getLastRecord());

      }

    }

  }

  /**
   * Runs the full criteria with paging and projections, then adds sorts. A processor fetch page
   * size switches from loading the whole list to a forward-only scroll that passes one record at a
   * time.
   */
  private void innerExecuteQuery(Query<T> query,IListProcessor<?> listProcessor) throws DataSetException {

	  
    startTransaction();

    try {

      Criteria criteria = getCriteriaNoOrder(query, true, true);

      if (LoggingConfiguration.getDebugModelIfInitialized()) {
        DIFLogger.getLogger().trace("Hibernate Criteria: \n       " + criteria.toString());
      }

      processQuerySorts(query, criteria);

      if (listProcessor.getFetchPageSize() != null) {

        criteria.setFetchSize(listProcessor.getFetchPageSize());

        // CacheMode.IGNORE keeps a scrolled read from reading or filling the second-level cache.
        criteria.setCacheMode(CacheMode.IGNORE);

        @SuppressWarnings({
            "unchecked"
        })
        ScrollableResults results = criteria.scroll(ScrollMode.FORWARD_ONLY);

        try {
          while (results.next()) {
            // Only the first column of each scrolled row is handed to the processor.
            listProcessor.processRecord(results.get(0));
          }
        } finally {
          // The scroll is closed even when the processor throws, before the transaction is ended.
          results.close();
        }

      } else {

        listProcessor.processAllRecords(criteria.list());

      }
      
      
      endTransaction(true);

    } catch (JDBCException e) {

      // JDBC errors are logged with their SQL, rolled back and wrapped; other checked exceptions
      // are wrapped, and runtime ones rethrown as they are.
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

  @SuppressWarnings("unchecked")
  @Override
  protected T insertSpecific(T instance, boolean forceRefreshFromPersistence) {

    try {

      startTransaction();
      
      try{
          
    	  getSession().persist(instance);
      
      } catch (Exception e) {
    	  
      }
      
      // The caller gets the instance returned by merge, which can be a different object from the
      // one passed in.
      instance = (T) getSession().merge(instance);
      endTransaction(true);
      
        if (isUseCache() || DataSetCacheManager.getInstance().isEntityCacheEnabled(clazz)) {
          
    	  DataSetCacheManager.getInstance().clearCache(clazz);
          
        }

    } catch (RuntimeException e) {

      endTransaction(false);
      throw e;

    }

    return instance;
  }

  @Override
  public boolean isAllowSQLFilter() {
    // This data set accepts SQL and extended SQL filters, which getCriterionForFilter turns into
    // SQL restrictions.
    return true;
  }

  @Override
  public boolean isCompositeID() {
    return compositeID;
  }

  public boolean isUseCache() {
	
	return useCache;
}

/**
 * Returns this so the call can be chained, as in the constructors.
 */
public HibernateDataSet setUseCache(boolean useCache) {
	this.useCache = useCache;
	
	return this;
}

protected void processQuery(Query<T> query,Criteria criteria) throws DataSetException {

    // Filters are applied by default; only the distinct-entities id path passes false.
    processQuery(query, criteria, true);

  }

  protected void processQuery(Query<T> query,Criteria criteria,boolean applyFilters) throws DataSetException {

    // A fresh map per query is passed through filter conversion and join processing.
    Map<String, List<String>> filterSQLWithTableReference = new HashMap<String, List<String>>();

    processQueryFilters(query, criteria, filterSQLWithTableReference, applyFilters);
    processQueryPart(query, criteria, filterSQLWithTableReference, applyFilters);

  }

  /**
   * Every filter is still converted, so invalid attributes are logged, but criteria are added only
   * when applyFilters is true.
   */
  protected void processQueryFilters(Query<T> query,Criteria criteria,Map<String, List<String>> filterSQLWithTableReference,boolean applyFilters) throws DataSetException {

    for (Filter filter : query.getFilters()) {

      Criterion criterion = getCriterionForFilter(filter, query, filterSQLWithTableReference);

      if (applyFilters && criterion != null) {
        criteria.add(criterion);
      }

    }

    for (FilterSet<T> filterSet : query.getFilterSets()) {

      Criterion criterion = getCriterionForFilterSet(filterSet, query, filterSQLWithTableReference);

      if (applyFilters) {

        criteria.add(criterion);

      }

    }

  }

  /**
   * Each join creates a sub-criteria whose alias is the joined part's prefix. This is the alias
   * that the underscore-joined paths built for filters and fields refer to.
   */
  protected void processQueryPart(IQueryPart<T> queryPart,Criteria criteria,Map<String, List<String>> filterSQLWithTableReference,boolean applyFilters) {

    for (Map.Entry<String, Join<T>> join : queryPart.getJoins().entrySet()) {

      Criteria joinCriteria;

      if (join.getValue().getJoinType() == JoinType.LEFT_OUTER_JOIN) {

        // The LEFT_JOIN argument selects a left outer join in the old Criteria API. Each join's prefix
        // becomes its alias, and nested query parts recurse on the join criteria.
        joinCriteria = criteria.createCriteria(join.getKey(), join.getValue().getQueryPart().getPrefix(), Criteria.LEFT_JOIN);

      } else {

        joinCriteria = criteria.createCriteria(join.getKey(), join.getValue().getQueryPart().getPrefix());

      }

      if (join.getValue().isEager()) {

        // Eager joins also set the association's fetch mode on the parent criteria, so it loads in
        // the same select.
        criteria.setFetchMode(join.getKey(), FetchMode.JOIN);

      }

      processQueryPart(join.getValue().getQueryPart(), joinCriteria, filterSQLWithTableReference, applyFilters);

    }

  }

  /**
   * Each comma-separated sort attribute becomes its own order, in the given order; attributes
   * whose first segment is not a known attribute are skipped.
   */
  private void processQuerySorts(Query<T> query,Criteria criteria) {

    for (Sort sort : query.getSorts()) {

      String attributes = sort.getAttribute();

      for (String attribute : attributes.split(",")) {

        if (getAttributeDefinition(attribute.split("\\.")[0]) != null) {

          attribute = sort.getAttributeWithAlias(attribute);

          if (sort.getMode().equals(SortMode.ASCENDING)) {

            criteria.addOrder(Order.asc(attribute));

          } else {

            criteria.addOrder(Order.desc(attribute));

          }

        }

      }

    }

  }

  @Override
  public Query<T> query() {

    return new Query<T>(this, false, true);

  }

  @SuppressWarnings("unchecked")
  @Override
  public T refresh(T instance) throws DataSetException {

    try {

      startTransaction();
      // Pending changes are flushed before the reload. Runtime failures are wrapped in a
      // DataSetException, unlike in the other write methods.
      getSession().flush();
      getSession().refresh(instance);
      endTransaction(true);

    } catch (RuntimeException e) {

      endTransaction(false);
      throw new DataSetException(e);

    }

    return instance;
  }

  protected void reportSQLError(JDBCException e) {

    // Hibernate's BasicFormatterImpl pretty-prints the failing SQL, and each continuation line is
    // indented for the log.
    DIFLogger.getLogger().error("\n\nAn error has occured while executing a query: " + e.getMessage() + "\nCause: " + e.getSQLException().getMessage() +
        "SQL Query: " + new BasicFormatterImpl().format(e.getSQL()).replaceAll("\n", "\n           "));

  }

  protected T setCompositeIdValues(T instance, String compositeId) {

    if (isCompositeID()) {

      // The key string is split on ":" and matched to the composite key names by position: names
      // "code,year" and "10:2020" set code to 10 and year to 2020. Extra parts are ignored, and
      // fewer parts than names throw ArrayIndexOutOfBoundsException.
      String[] compositeKeyValues = compositeId.split(":");

      if (instance.getAttribute("id") == null) {

        // A missing id bean is created through BeanInspector before its fields are set.
        instance = (T) BeanInspector.instantiateAttributePath("id", instance);

      }

      IBeanAttributes beanID = (IBeanAttributes) instance.getAttribute("id");

      for (int i = 0; i < getCompositeKeys().length; i++) {
        beanID.setAttributeFromString(getCompositeKeys()[i], compositeKeyValues[i]);
      }

      instance.setAttribute("id", beanID);

    } else {

      instance.setAttributeFromString(idAttribute, compositeId);

    }

    return instance;

  }

  @Override
  public long size() {

      // With caching on, the size is taken from the cached list, loading it first if absent. A
      // failed load is printed and falls back to a database count.
      if (isUseCache()) {
    	  
		  ListDataSet<T> cachedListDataSet = DataSetCacheManager.getInstance().getCacheData(clazz);
		  if (cachedListDataSet == null) {
			  try {
				query().asList();
				cachedListDataSet = DataSetCacheManager.getInstance().getCacheData(clazz);
			} catch (DataSetException e) {
				e.printStackTrace();
			}
		  }
		  
		  if (cachedListDataSet != null) {
			  return cachedListDataSet.size();
		  }
    	  
      }	  
  
	try {

      startTransaction();

      // Counts every row of the entity with no filters applied.
      Long count = (Long) getSession().createCriteria(clazz).setProjection(Projections.rowCount()).uniqueResult();

      endTransaction(true);

      return count;

    } catch (RuntimeException e) {

      endTransaction(false);
      throw e;

    }

  }

  protected void startTransaction() {

	  // An already active transaction is recorded and reused; otherwise one is begun, and the
	  // matching endTransaction commits or rolls it back.
	  hadExternalTransactionActive = getSession().getTransaction().isActive();
	  if (!hadExternalTransactionActive) {
		  getSession().beginTransaction();
	  }
	  
  }

  @SuppressWarnings("unchecked")
  @Override
  protected T updateSpecific(T instance) {

    try {

      startTransaction();

      // saveOrUpdate attaches the instance, and merge returns the managed copy that is handed back
      // to the caller.
      getSession().saveOrUpdate(instance);

      instance = (T) getSession().merge(instance);

      endTransaction(true);
      
	  // The cache is cleared after the commit, under the same condition as insert and delete, so
	  // cached reads do not return the old state.
	  if (isUseCache() || DataSetCacheManager.getInstance().isEntityCacheEnabled(clazz)) {
          
    	  DataSetCacheManager.getInstance().clearCache(clazz);
          
        }

    } catch (RuntimeException e) {

      endTransaction(false);
      throw e;

    }

    return instance;
  }

}
