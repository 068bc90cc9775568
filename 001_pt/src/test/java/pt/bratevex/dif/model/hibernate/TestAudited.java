/*
 * Holds one audited record as a plain bean with id, name and owner. getDefinitions returns the one
 * static DEFINITIONS instance for every object, so the attribute layer sees the same names and
 * types whatever instance it asks.
 */
package pt.bratevex.dif.model.hibernate;

import pt.bratevex.dif.model.utils.AbstractBeanAttributes;
import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.IBeanAttributesDefinition;

/**
 * Test entity: a record that the tests' audit logger audits, with a many-to-one relation to an
 * owner (table test_audited, see writes.hbm.xml).
 */
public class TestAudited extends AbstractBeanAttributes {

	/**
	 * The owner attribute names its foreign key column owner_id as a third argument. id and name
	 * are given without a column.
	 */
	public static final IBeanAttributesDefinition DEFINITIONS = TestModel.definitions(new AttributeDefinition("id", Long.class),
			new AttributeDefinition("name", String.class), new AttributeDefinition("owner", TestOwner.class, "owner_id"));

	private Long id;
	private String name;
	private TestOwner owner;

	public TestAudited() {
	}

	/**
	 * Takes a primitive long, so an object built here never has a null id. The no-argument
	 * constructor leaves every field null.
	 */
	public TestAudited(long id, String name, TestOwner owner) {
		this.id = id;
		this.name = name;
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
