/*
 * Holds an item row with id, name, quantity and a reference to its TestOwner as a plain bean.
 * getDefinitions returns the static definition set shared by every item.
 */
package pt.bratevex.dif.model.hibernate;

import pt.bratevex.dif.model.utils.AbstractBeanAttributes;
import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.IBeanAttributesDefinition;

/**
 * Test entity: an item with a many-to-one relation to its owner (table test_item, see
 * testmodel.hbm.xml).
 */
public class TestItem extends AbstractBeanAttributes {

	/**
	 * The owner attribute carries the foreign key column owner_id. quantity is a Long, so it may
	 * be null.
	 */
	public static final IBeanAttributesDefinition DEFINITIONS = TestModel.definitions(new AttributeDefinition("id", Long.class),
			new AttributeDefinition("name", String.class), new AttributeDefinition("quantity", Long.class),
			new AttributeDefinition("owner", TestOwner.class, "owner_id"));

	private Long id;
	private String name;
	private Long quantity;
	private TestOwner owner;

	public TestItem() {
	}

	/**
	 * id is a primitive long but quantity is a boxed Long, so of the two only quantity can be
	 * passed as null here.
	 */
	public TestItem(long id, String name, Long quantity, TestOwner owner) {
		this.id = id;
		this.name = name;
		this.quantity = quantity;
		this.owner = owner;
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

	public Long getQuantity() {
		return quantity;
	}

	public void setQuantity(Long quantity) {
		this.quantity = quantity;
	}

	public TestOwner getOwner() {
		return owner;
	}

	public void setOwner(TestOwner owner) {
		this.owner = owner;
	}

	@Override
	public IBeanAttributesDefinition getDefinitions() {
		return DEFINITIONS;
	}
}
