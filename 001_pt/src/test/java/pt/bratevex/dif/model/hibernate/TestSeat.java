/*
 * Maps a seat row whose composite key sits in one TestSeatId attribute named id, plus the holder's
 * name. isCompositePK reports true, while getPKFields lists just that one attribute. Its session
 * comes from the testmodel factory.
 */
package pt.bratevex.dif.model.hibernate;

import java.util.Arrays;
import java.util.List;

import org.hibernate.Session;

import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.model.utils.AbstractBeanAttributes;
import pt.bratevex.dif.model.utils.IBeanAttributesDataSet;
import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.IBeanAttributesDefinition;

/**
 * Test entity that knows its session, with a composite key (show number, seat number) (table
 * test_seat, see writes.hbm.xml).
 */
public class TestSeat extends AbstractBeanAttributes implements IBeanAttributesDataSet<TestSeat> {

	/**
	 * id has type TestSeatId, whose own getPKFields lists show_no and seat_no.
	 */
	public static final IBeanAttributesDefinition DEFINITIONS = TestModel.definitions(new AttributeDefinition("id", TestSeatId.class),
			new AttributeDefinition("holder", String.class));

	private TestSeatId id;
	private String holder;

	public TestSeatId getId() {
		return id;
	}

	public void setId(TestSeatId id) {
		this.id = id;
	}

	public String getHolder() {
		return holder;
	}

	public void setHolder(String holder) {
		this.holder = holder;
	}

	@Override
	public IBeanAttributesDefinition getDefinitions() {
		return DEFINITIONS;
	}

	@Override
	public IDataSet<TestSeat> getDataSet() {
		return null;
	}

	@Override
	public String getDescriptionField() {
		// The holder's name is what describes a seat.
		return "holder";
	}

	@Override
	public List<String> getPKFields() {
		// One key attribute, id, which stands for the whole TestSeatId pair.
		return Arrays.asList("id");
	}

	@Override
	public Session getSession() {
		return HibernateUtil.getSessionFactory(TestModel.DATASOURCE).getCurrentSession();
	}

	@Override
	public boolean isCompositePK() {
		return true;
	}
}
