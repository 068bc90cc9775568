/*
 * Holds an order line keyed by a TestLineId and carrying a description. getDefinitions returns the
 * static definition set shared by every line.
 */
package pt.bratevex.dif.model.hibernate;

import pt.bratevex.dif.model.utils.AbstractBeanAttributes;
import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.IBeanAttributesDefinition;

/**
 * Test entity: an order line with a composite id (order number, line number) (table test_line, see
 * testmodel.hbm.xml).
 */
public class TestLine extends AbstractBeanAttributes {

	/**
	 * The id attribute has type TestLineId, so the whole composite key is one attribute rather
	 * than two separate ones.
	 */
	public static final IBeanAttributesDefinition DEFINITIONS = TestModel.definitions(new AttributeDefinition("id", TestLineId.class),
			new AttributeDefinition("description", String.class));

	private TestLineId id;
	private String description;

	public TestLine() {
	}

	public TestLine(long orderNo, long lineNo, String description) {
		this.id = new TestLineId(orderNo, lineNo);
		this.description = description;
	}

	public TestLineId getId() {
		return id;
	}

	public void setId(TestLineId id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public IBeanAttributesDefinition getDefinitions() {
		return DEFINITIONS;
	}
}
