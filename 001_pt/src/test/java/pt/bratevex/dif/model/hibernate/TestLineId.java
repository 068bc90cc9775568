/*
 * Holds the two parts of a line key as an attribute bean. equals and hashCode are both based on
 * the same pair, so two separately built keys with equal numbers identify the same line.
 */
package pt.bratevex.dif.model.hibernate;

import java.io.Serializable;
import java.util.Objects;

import pt.bratevex.dif.model.utils.AbstractBeanAttributes;
import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.IBeanAttributesDefinition;

/**
 * Test composite id of TestLine: order number and line number.
 */
public class TestLineId extends AbstractBeanAttributes implements Serializable {

	/**
	 * Serializable is needed because the object serves as an identifier. The fixed version number
	 * keeps serialized forms readable while the class stays unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public static final IBeanAttributesDefinition DEFINITIONS = TestModel.definitions(new AttributeDefinition("orderNo", Long.class),
			new AttributeDefinition("lineNo", Long.class));

	private Long orderNo;
	private Long lineNo;

	public TestLineId() {
	}

	public TestLineId(long orderNo, long lineNo) {
		this.orderNo = orderNo;
		this.lineNo = lineNo;
	}

	public Long getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(Long orderNo) {
		this.orderNo = orderNo;
	}

	public Long getLineNo() {
		return lineNo;
	}

	public void setLineNo(Long lineNo) {
		this.lineNo = lineNo;
	}

	@Override
	public IBeanAttributesDefinition getDefinitions() {
		return DEFINITIONS;
	}

	@Override
	public boolean equals(Object other) {
		// Compares both parts with Objects.equals, so null parts are equal to each other. For
		// example, (7, 2) equals another (7, 2) but not (2, 7).
		return other instanceof TestLineId && Objects.equals(orderNo, ((TestLineId) other).orderNo)
				&& Objects.equals(lineNo, ((TestLineId) other).lineNo);
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, so equal keys always produce equal
		// hashes.
		return Objects.hash(orderNo, lineNo);
	}
}
