/*
 * Holds the show and seat numbers that key a TestSeat, and answers the same dataset questions a
 * keyed bean does. equals and hashCode are both based on the same two fields, so separately built
 * keys with equal numbers match.
 */
package pt.bratevex.dif.model.hibernate;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.hibernate.Session;

import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.model.utils.AbstractBeanAttributes;
import pt.bratevex.dif.model.utils.IBeanAttributesDataSet;
import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.IBeanAttributesDefinition;

/**
 * Test composite key of TestSeat: show number and seat number.
 */
public class TestSeatId extends AbstractBeanAttributes implements IBeanAttributesDataSet<TestSeatId>, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Attribute names keep the underscores of the fields and of getShow_no and getSeat_no.
	 */
	public static final IBeanAttributesDefinition DEFINITIONS = TestModel.definitions(new AttributeDefinition("show_no", Long.class),
			new AttributeDefinition("seat_no", Long.class));

	private Long show_no;
	private Long seat_no;

	public TestSeatId() {
	}

	/**
	 * Takes primitive longs, so a key built here has no null part.
	 */
	public TestSeatId(long showNo, long seatNo) {
		this.show_no = showNo;
		this.seat_no = seatNo;
	}

	public Long getShow_no() {
		return show_no;
	}

	public void setShow_no(Long showNo) {
		this.show_no = showNo;
	}

	public Long getSeat_no() {
		return seat_no;
	}

	public void setSeat_no(Long seatNo) {
		this.seat_no = seatNo;
	}

	@Override
	public IBeanAttributesDefinition getDefinitions() {
		return DEFINITIONS;
	}

	@Override
	public IDataSet<TestSeatId> getDataSet() {
		return null;
	}

	@Override
	public String getDescriptionField() {
		return "seat_no";
	}

	@Override
	public List<String> getPKFields() {
		// Lists both parts, so show 3 seat 12 is identified by show_no 3 and seat_no 12.
		return Arrays.asList("show_no", "seat_no");
	}

	@Override
	public Session getSession() {
		return null;
	}

	@Override
	public boolean isCompositePK() {
		return false;
	}

	@Override
	public boolean equals(Object other) {
		// Compares both parts with Objects.equals. For example, (3, 12) equals another (3, 12) but
		// not (12, 3).
		return other instanceof TestSeatId && Objects.equals(show_no, ((TestSeatId) other).show_no)
				&& Objects.equals(seat_no, ((TestSeatId) other).seat_no);
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, so equal keys share a hash.
		return Objects.hash(show_no, seat_no);
	}
}
