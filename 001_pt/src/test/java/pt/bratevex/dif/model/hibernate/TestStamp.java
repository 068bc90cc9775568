/*
 * Maps a time stamp for one TestRecord. Three attributes refer to the record_id column: two
 * relations and the Long id. Its dataset and session come from the testmodel factory through
 * HibernateUtil.
 */
package pt.bratevex.dif.model.hibernate;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;

import pt.bratevex.dif.model.dataset.HibernateDataSet;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.model.utils.AbstractBeanAttributes;
import pt.bratevex.dif.model.utils.IBeanAttributesDataSet;
import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.IBeanAttributesDefinition;

/**
 * Test entity: a time stamp of a record, keyed by the record's id in column record_id (table
 * test_stamp, see writes.hbm.xml). The relation to the record sits on the key column, and is
 * defined both before and after the key.
 */
public class TestStamp extends AbstractBeanAttributes implements IBeanAttributesDataSet<TestStamp> {

	/**
	 * record and sameRecord are TestRecord relations on record_id, and id is that same column's
	 * Long value. Listing record first and sameRecord after id lets either order of relation and
	 * key be exercised.
	 */
	public static final IBeanAttributesDefinition DEFINITIONS = TestModel.definitions(new AttributeDefinition("record", TestRecord.class, "record_id"),
			new AttributeDefinition("id", Long.class, "record_id"), new AttributeDefinition("sameRecord", TestRecord.class, "record_id"),
			new AttributeDefinition("stamp", Date.class));

	private Long id;
	private TestRecord record;
	private TestRecord sameRecord;
	private Date stamp;

	public TestStamp() {
	}

	public TestStamp(TestRecord record, Date stamp) {
		// Copies the record's id into the key. A null record throws NullPointerException, and a
		// record with a null id leaves the stamp without a key.
		this.id = record.getId();
		this.record = record;
		// Both relation fields hold the same record, so they agree with id on the shared column.
		this.sameRecord = record;
		this.stamp = stamp;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public TestRecord getRecord() {
		return record;
	}

	public void setRecord(TestRecord record) {
		this.record = record;
	}

	public TestRecord getSameRecord() {
		return sameRecord;
	}

	public void setSameRecord(TestRecord sameRecord) {
		this.sameRecord = sameRecord;
	}

	public Date getStamp() {
		return stamp;
	}

	public void setStamp(Date stamp) {
		this.stamp = stamp;
	}

	@Override
	public IBeanAttributesDefinition getDefinitions() {
		return DEFINITIONS;
	}

	@Override
	public IDataSet<TestStamp> getDataSet() {
		return new HibernateDataSet<TestStamp>(TestStamp.class, HibernateUtil.getSessionFactory(TestModel.DATASOURCE), DEFINITIONS);
	}

	@Override
	public String getDescriptionField() {
		return "stamp";
	}

	@Override
	public List<String> getPKFields() {
		// The key is id alone, the attribute that maps to record_id.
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
