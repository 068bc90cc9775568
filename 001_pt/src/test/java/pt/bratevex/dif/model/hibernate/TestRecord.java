/*
 * Maps a record that may point to a parent of the same type. getDataSet and getSession reach the
 * testmodel factory through HibernateUtil, and getInstance reads one record by turning its id into
 * the string key the dataset expects.
 */
package pt.bratevex.dif.model.hibernate;

import java.util.Arrays;
import java.util.List;

import org.hibernate.Session;

import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.HibernateDataSet;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.model.utils.AbstractBeanAttributes;
import pt.bratevex.dif.model.utils.IBeanAttributesDataSet;
import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.IBeanAttributesDefinition;

/**
 * Test entity that knows its dataset and session: a record with an optional parent record (table
 * test_record, see record.hbm.xml). Its status defaults to "new" and its parent to record 1.
 */
public class TestRecord extends AbstractBeanAttributes implements IBeanAttributesDataSet<TestRecord> {

	/**
	 * The warning is suppressed because the two anonymous subclasses of AttributeDefinition below
	 * declare no serialVersionUID.
	 */
	@SuppressWarnings("serial")
	public static final IBeanAttributesDefinition DEFINITIONS = TestModel.definitions(new AttributeDefinition("id", Long.class),
			new AttributeDefinition("name", String.class), new AttributeDefinition("status", String.class) {
				{
					// Instance initializer of an anonymous subclass: it sets the inherited
					// defaultValue on this one attribute, leaving the other attributes untouched.
					defaultValue = "new";
				}
			}, new AttributeDefinition("parent", TestRecord.class, "parent_id") {
				{
					// The default is held as a string, like status's "new", whatever the
					// attribute's own type.
					defaultValue = "1";
					// Points the relation back at TestRecord, so a parent is looked up among
					// records of this same class.
					lovDataClass = TestRecord.class;
				}
			});

	private Long id;
	private String name;
	private String status;
	private TestRecord parent;

	public TestRecord() {
	}

	public TestRecord(long id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * @return the record with that id, read through its dataset
	 */
	public static TestRecord getInstance(Long id) throws DataSetException {
		// Builds a throwaway record only to get a dataset, then fetches by the id's string form,
		// so id 4 is read with key "4". A null id fails with NullPointerException when that key is
		// built.
		return new TestRecord().getDataSet().get(id.toString());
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

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public TestRecord getParent() {
		return parent;
	}

	public void setParent(TestRecord parent) {
		this.parent = parent;
	}

	@Override
	public IBeanAttributesDefinition getDefinitions() {
		return DEFINITIONS;
	}

	@Override
	public IDataSet<TestRecord> getDataSet() {
		// Builds a new dataset on every call and, unlike TestCounter, sets no id generator on it.
		return new HibernateDataSet<TestRecord>(TestRecord.class, HibernateUtil.getSessionFactory(TestModel.DATASOURCE), DEFINITIONS);
	}

	@Override
	public String getDescriptionField() {
		return "name";
	}

	@Override
	public List<String> getPKFields() {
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
}
