package pt.bratevex.dif.model.dataset;

import java.util.List;

import pt.bratevex.dif.utils.IObjectFormatter;
import pt.bratevex.dif.utils.ObjectFormatter;
import pt.bratevex.utils.common.IBeanAttributes;

/**
 * Simple class to represent a join.
 */
public class Join<T extends IBeanAttributes> implements IObjectFormatter {

	private String            alias;
	/**
	 * Joins are lazy unless setEager is called.
	 */
	private boolean 		  eager = false;
	private JoinType          joinType;
	private String            name;
	private QueryPart<T> queryPart;

	/**
	 * Constructor
	 * 
	 * @param name
	 * @param joinType
	 * @param queryPart
	 */
	public Join(String name, JoinType joinType, QueryPart<T> queryPart) {
	    // Leaves the alias null.
	    this(name, joinType, queryPart, null);
	}

    /**
     * Constructor
     * 
     * @param name
     * @param joinType
     * @param queryPart
     * @param alias
     */
    public Join(String name, JoinType joinType, QueryPart<T> queryPart, String alias) {
        this.name = name;
        this.joinType = joinType;
        this.queryPart = queryPart;
        this.alias = alias;
    }

    /**
     * Constructor
     * 
     * @param name
     * @param queryPart
     */
    public Join(String name, QueryPart<T> queryPart) {
        // Uses JoinType.NORMAL by default.
        this(name, JoinType.NORMAL, queryPart);
    }

    /**
     * Constructor
     * 
     * @param name
     * @param queryPart
     * @param alias
     */
    public Join(String name, QueryPart<T> queryPart, String alias) {
        this(name, JoinType.NORMAL, queryPart, alias);
    }

    public String getAlias() {
        return this.alias;
    }

	/**
	 * @return the joinType
	 */
	public JoinType getJoinType() {
		return this.joinType;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * @return the queryPart
	 */
	public QueryPart<T> getQueryPart() {
		return this.queryPart;
	}

	/**
	 * @return the eager
	 */
	public boolean isEager() {
	    return eager;
	}

    public void setAlias(String alias) {
        this.alias = alias;
    }

	/**
	 * @param eager the eager to set
	 */
	public void setEager(boolean eager) {
	    this.eager = eager;
	}

	/**
	 * @param joinType
	 *            the joinType to set
	 */
	public void setJoinType(JoinType joinType) {
		this.joinType = joinType;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param queryPart
	 *            the queryPart to set
	 */
	public void setQueryPart(QueryPart<T> queryPart) {
		this.queryPart = queryPart;
	}

	/**
	 * Alias and eager are not included in this output.
	 */
	@Override
	public ObjectFormatter toObjectFormatter(ObjectFormatter.Format format, List<Object> dumpedObjects) {
		ObjectFormatter formatter = new ObjectFormatter(format, dumpedObjects);
		formatter.addItem("Name", getName());
		// joinType must not be null, otherwise formatting throws a NullPointerException.
		formatter.addItem("JoinType", getJoinType().toString());
		formatter.addItem("QueryPart", getQueryPart());
		return formatter;
	}

	@Override
	public String toString() {
		return this.toObjectFormatter(ObjectFormatter.Format.TEXT, null).getFormatedObject();
	}
}
