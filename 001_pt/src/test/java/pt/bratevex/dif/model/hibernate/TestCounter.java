/*
 * Maps a counter row and supplies the hooks a dataset layer calls. getDataSet builds a Hibernate
 * dataset with a sequential id generator, and getSession hands out the current session of the
 * testmodel factory. The group setters store aggregate results in one map keyed by function and
 * attribute. getGroupMax is the only method here that reads that map back.
 */
package pt.bratevex.dif.model.hibernate;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.HibernateDataSet;
import pt.bratevex.dif.model.dataset.IDGeneratorSequencial;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.model.utils.AbstractBeanAttributes;
import pt.bratevex.dif.model.utils.IBeanAttributesDataSet;
import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.IBeanAttributesDBFunctions;
import pt.bratevex.utils.common.IBeanAttributesDefinition;

/**
 * Test entity: a counter that knows its dataset, primary key and session, as the model beans of an
 * application do, and keeps the results of group functions (table test_counter, see
 * writes.hbm.xml). Its dataset numbers new records after the highest id.
 */
public class TestCounter extends AbstractBeanAttributes implements IBeanAttributesDataSet<TestCounter>, IBeanAttributesDBFunctions {

	public static final IBeanAttributesDefinition DEFINITIONS = TestModel.definitions(new AttributeDefinition("id", Long.class),
			new AttributeDefinition("name", String.class), new AttributeDefinition("amount", Long.class));

	private Long id;
	private String name;
	private Long amount;
	/**
	 * Keys join function and attribute, for example "sum:amount", or are just "count" for the
	 * plain row count. Values are the BigDecimal or Long the setters receive.
	 */
	private final Map<String, Object> groupValues = new HashMap<String, Object>();

	public TestCounter() {
	}

	public TestCounter(Long id, String name, Long amount) {
		this.id = id;
		this.name = name;
		this.amount = amount;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getAmount() {
		return amount;
	}

	public void setAmount(Long amount) {
		this.amount = amount;
	}

	@Override
	public IBeanAttributesDefinition getDefinitions() {
		return DEFINITIONS;
	}

	@Override
	public IDataSet<TestCounter> getDataSet() {
		// A new dataset and generator are built on every call. The counter keeps no dataset of its
		// own between calls.
		HibernateDataSet<TestCounter> dataSet = new HibernateDataSet<TestCounter>(TestCounter.class, HibernateUtil.getSessionFactory(TestModel.DATASOURCE),
				DEFINITIONS);

		try {
			dataSet.setIdGenerator(new IDGeneratorSequencial<TestCounter>(dataSet));
		} catch (DataSetException e) {
			throw new RuntimeException(e);
		}
		return dataSet;
	}

	@Override
	public String getDescriptionField() {
		return "name";
	}

	@Override
	public List<String> getPKFields() {
		// A single key attribute, id, in line with isCompositePK returning false.
		return Arrays.asList("id");
	}

	@Override
	public Session getSession() {
		return HibernateUtil.getSessionFactory(TestModel.DATASOURCE).getCurrentSession();
	}

	@Override
	public boolean isCompositePK() {
		return false;
	}

	@Override
	public BigDecimal getGroupMax(String attributeName) {
		// Example: after setGroupMax("amount", new BigDecimal("9")), getGroupMax("amount") returns
		// 9, while an attribute never set gives null. The cast holds because only setGroupMax
		// writes "max:" keys, and it takes a BigDecimal.
		return (BigDecimal) groupValues.get("max:" + attributeName);
	}

	@Override
	public void setGroupAvg(String attributeName, BigDecimal value) {
		groupValues.put("avg:" + attributeName, value);
	}

	@Override
	public void setGroupCount(Long value) {
		// Stored under the bare key "count", so it never collides with the per-attribute "count:"
		// keys.
		groupValues.put("count", value);
	}

	@Override
	public void setGroupCount(String attributeName, Long value) {
		groupValues.put("count:" + attributeName, value);
	}

	@Override
	public void setGroupCountDistinct(String attributeName, Long value) {
		groupValues.put("countDistinct:" + attributeName, value);
	}

	@Override
	public void setGroupMax(String attributeName, BigDecimal value) {
		groupValues.put("max:" + attributeName, value);
	}

	@Override
	public void setGroupMin(String attributeName, BigDecimal value) {
		groupValues.put("min:" + attributeName, value);
	}

	@Override
	public void setGroupSum(String attributeName, BigDecimal value) {
		groupValues.put("sum:" + attributeName, value);
	}
}
