package pt.bratevex.dif.model.dataset;

import java.util.HashMap;
import java.util.Map;

import pt.bratevex.dif.model.sql.SQLDataSet;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;

/**
 * Shares the filter handling code used for both {@link Query} and {@link QueryFieldSet}.
 * 
 * @param <T>
 * 			The type of Bean related to this query.
 * @param <FieldSetContainerClass>
 * 			The {@link IQueryFilters} field set container type.
 */
public abstract class AbstractQueryFiltersContainer<T extends IBeanAttributes, FieldSetContainerClass extends IQueryFilters<T, AbstractFiltersContainer<T, FieldSetContainerClass>>> extends AbstractFiltersContainer<T, FieldSetContainerClass> {

	@Override
	@SuppressWarnings("unchecked")
	protected final void addFilterToContainer(Filter filter) throws DataSetException {
		// An empty prefix marks the top query level, the only level where "id" is turned into the
		// real ID fields.
		String prefix = getQueryPart().getPrefix();
		final IDataSet<T> dataSet = getQueryPart().getQuery().getDataSet();
		//indicates if the current query allows joins and if it is in flat mode
		boolean allowJoins = getQueryPart().getQuery().isAllowJoins();
		boolean flatMode = getQueryPart().getQuery().isFlatMode();
		
		//Checks for composite IDs
		if (prefix.equals("") && "id".equals(filter.getAttributeName()) && dataSet.isCompositeID() && (StringUtils.nvl(filter.getValue(), "").contains(":"))) {//Composite Id, and direct applied filter
			// A composite ID value such as "1:2" is replaced by a new filter set over the separate
			// ID fields; the original filter itself is never added.
			FieldSetContainerClass filterSet = this.innerNewFieldSet();
			String[] fields = dataSet.getIDFieldName().split(",");
			switch (filter.getType()) {
			case IN:
			case NOT_IN:
				String filterSQL = " IN ";
				if (filter.getType() == FilterType.NOT_IN) {
					filterSQL = " NOT IN ";
				}
				// Each {id.field} placeholder maps to its field. With ID fields "a,b" and value
				// "1:2,3:4" the expression is ({id.a}||':'||{id.b}) IN ('1:2','3:4'), so the
				// joined key is compared with each value.
				Map<String, String> correspondences = new HashMap<String, String>();
				for (String f : fields)
					correspondences.put("{id."+f+"}", f);
				//Add an extended SQL for multiple IN filter
				filterSet.addFilter(new FilterExtendedSQL("({id."+dataSet.getIDFieldName().replace(",", "}||':'||{id.")+"}) "+filterSQL+"('"+filter.getValue().replace("'", "''").replace(",", "','")+"')", correspondences));
				break;
			case EQUALS:
			case NOT_EQUALS:
				// Parts are matched to ID fields by position; fewer parts than fields throws
				// ArrayIndexOutOfBoundsException, and extra parts are ignored.
				String values[] = filter.getValue().split(":");
				// A key differs when any part differs, so NOT_EQUALS joins the parts with OR,
				// while EQUALS needs every part to match.
				filterSet.setOperator(filter.getType() == FilterType.NOT_EQUALS ? ConditionOperator.OR : ConditionOperator.AND);
				for (int i = 0; i < fields.length; i++) {
					filterSet.addFilter(new Filter("id."+fields[i], filter.getType(), values[i]));
				}
				break;
			default:
				throw new UnsupportedDataSetFeature(new Exception("Filters on composite IDs only possible with IN, NOT_IN, EQUALS or NOT_EQUALS"));
			}
		} else {
		//validates the filter
		if (filter.getType() == FilterType.SQL || filter.getType() == FilterType.EXTENDED_SQL){
			//Accept the SQL Filter Types
		} else if (filter.getAttributeName() == null){
			//Not valid
			throw new InvalidFieldName(filter.getAttributeName());
		} else {
			//Checks for the supported filter type, according to the dataset type
			//For HibernateDataSets accepts joins
			if (dataSet instanceof HibernateDataSet){
				//Hibernate DataSet -> Accept all types
			} else if (dataSet instanceof SQLDataSet && filter.getAttributeName().contains(".")){
				//Flat dataset -> don't accept joins
				throw new InvalidFieldName(filter.getAttributeName());
			} else if (!getQueryPart().getAttributesDefinition().isEmpty() && getQueryPart().getAttributesDefinition().get(filter.getAttributeName().split("\\.")[0]) == null){
				// parent level object does not exist
				throw new InvalidFieldName(filter.getAttributeName());
			}
		}	
			
		//verify if allows joins to validate the filter
		if (!allowJoins && filter.getAttributeName() != null && filter.getAttributeName().contains(".")){
			// Any dotted name counts as a join and is refused when the query does not allow joins.
			AbstractDataSet.throwUnsuportedOperationException(QueryPart.JOINS_NOT_SUPPORTED);
		}
				
		// A single-column "id" is renamed to the data set's ID field before join handling looks at
		// it.
		if (prefix.equals("") && "id".equals(filter.getAttributeName()) && !dataSet.isCompositeID()) {
			//Single ID filter
			filter.setAttributeName(dataSet.getIDFieldName());
		}
				
		//Joins generation
		//case like: field = 'this.field1', or  x.id1.id2
		if (
				!flatMode
				&& filter.getAttributeName() != null 
				&& filter.getAttributeName().contains(".") 
				&& ! filter.getAttributeName().toLowerCase().startsWith("id.") //not ID filter
				&& // parentPath not valid -> checks for the correct format
					(filter.getAttributeName().split("\\.").length < 2 
					|| filter.getAttributeName().indexOf(".id") != filter.getAttributeName().indexOf('.') 
					|| !getQueryPart().getJoins().containsKey(filter.getAttributeName().split("\\.")[0])
					)
				){
				//Removes last field, to get the join to be added
				int lastSeparator = StringUtils.lastIndexOf(filter.getAttributeName(), ".");
				// The text before the last dot is the relation to join, so "customer.address.city"
				// needs a join on "customer.address".
				String relationPath = filter.getAttributeName().substring(0, lastSeparator);
				JoinType joinType = JoinType.NORMAL;
				// This is a plain substring test: any path containing "es." gets a left outer
				// join, which keeps rows with no related object.
				if (relationPath.contains("es.")){
					joinType=JoinType.LEFT_OUTER_JOIN;
				}
				//Removes the '.id' suffix
				if (relationPath.endsWith(".id"))
					relationPath = relationPath.substring(0, relationPath.length() - ".id".length());
				//Adds the join filter
				getQueryPart().addJoin(relationPath, joinType);
				//Adds the filter itself
				Filter parsedFilter = new Filter(filter.getAttributeName(), filter.getType(), filter.getValue(), filter.getValue2());
				// The stored filter is a copy with the same name, type and values, not the
				// caller's instance.
				innerAddFilter(parsedFilter);
			} else {
				// Flat mode, ID paths and paths whose join already exists are stored unchanged.
				innerAddFilter(filter);
			}
			
		}
		
	}
	
	/**
	 * {@inheritDoc}<br>
	 * 
	 * Returns the data set of the query part.
	 */
	@Override
	protected IDataSet<T> getDataSet() {
		return getQueryPart().getDataSet();
	}
	
	/**
	 * Retrieves the query object. For {@link QueryFieldSet} objects, may 
	 * retrieve the related query.
	 * 
	 * @return {@link Query}
	 */
	protected abstract QueryPart<T> getQueryPart();
}
