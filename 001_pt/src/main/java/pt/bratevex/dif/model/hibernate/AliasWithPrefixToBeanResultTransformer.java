package pt.bratevex.dif.model.hibernate;

import java.util.List;

import org.hibernate.transform.DistinctRootEntityResultTransformer;
import org.hibernate.transform.ResultTransformer;

import pt.bratevex.dif.model.dataset.GroupFunction;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.IBeanAttributesDBFunctions;

/**
 * Builds beans of the result class from projected columns whose aliases are the column prefix
 * followed by the field with its join alias, as HibernateDataSet writes them: "col_name",
 * "col_owner.name", "col_owner_address.street". Each value is set on the bean through its dotted
 * path ("owner.address.street"), which creates the related beans; a group function result
 * ("col_gf_MAX_id") goes to the group setters of a bean that keeps them. With no prefix (no
 * columns were projected) the rows are the entities themselves, and the distinct root entities
 * are returned.
 */
public class AliasWithPrefixToBeanResultTransformer implements ResultTransformer {

	private static final long serialVersionUID = 1L;

	private Class<?> resultClass;
	private String colPrefix;

	public AliasWithPrefixToBeanResultTransformer(Class<?> resultClass, String colPrefix) {
		this.resultClass = resultClass;
		this.colPrefix = colPrefix;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public List transformList(List collection) {
		if (colPrefix == null) {
			return DistinctRootEntityResultTransformer.INSTANCE.transformList(collection);
		}

		// With a prefix, transformTuple has already built each row as a bean, so duplicates are
		// kept as they are.
		return collection;
	}

	@Override
	public Object transformTuple(Object[] tuple, String[] aliases) {
		if (colPrefix == null) {
			return DistinctRootEntityResultTransformer.INSTANCE.transformTuple(tuple, aliases);
		}

		IBeanAttributes bean;

		try {
			// The result class needs a no-argument constructor and must implement IBeanAttributes,
			// or the cast throws.
			bean = (IBeanAttributes) resultClass.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			throw new RuntimeException(e);
		}

		for (int i = 0; i < aliases.length; i++) {
			// The join alias before the last dot joins the relation path with "_"
			String field = aliases[i].substring(colPrefix.length());
			int lastDotPos = field.lastIndexOf('.');

			// A field with no dot, such as "name", stays as it is. Only the part before the last
			// dot has its underscores turned into dots, so the field itself keeps any underscores.
			if (lastDotPos > 0) {
				field = field.substring(0, lastDotPos).replace('_', '.') + field.substring(lastDotPos);
			}

			// On a bean that does not keep group values, a group function result is set as a plain
			// attribute.
			if (GroupFunction.isGroupFunctionAttributeName(field) && bean instanceof IBeanAttributesDBFunctions) {
				GroupFunction.processGroupFieldAssignment((IBeanAttributesDBFunctions) bean, field, tuple[i]);
			} else {
				bean.setNestedAttribute(field, tuple[i]);
			}
		}

		return bean;
	}
}
