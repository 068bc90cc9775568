/*
 * Holds an owner row with id, name and age as a plain bean. TestItem and TestAudited reference it.
 * getDefinitions returns the static definition set shared by every owner.
 */
package pt.bratevex.dif.model.hibernate;

import pt.bratevex.dif.model.utils.AbstractBeanAttributes;
import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.IBeanAttributesDefinition;

/**
 * Test entity: an owner of items (table test_owner, see testmodel.hbm.xml).
 */
public class TestOwner extends AbstractBeanAttributes {

	/**
	 * age is declared as Integer, unlike the Long id, and has no column of its own.
	 */
	public static final IBeanAttributesDefinition DEFINITIONS = TestModel.definitions(new AttributeDefinition("id", Long.class),
			new AttributeDefinition("name", String.class), new AttributeDefinition("age", Integer.class));

	private Long id;
	private String name;
	private Integer age;

	public TestOwner() {
	}

	/**
	 * A primitive long id is required, but age is boxed, so an owner may be built with an unknown
	 * age.
	 */
	public TestOwner(long id, String name, Integer age) {
		this.id = id;
		this.name = name;
		this.age = age;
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

	public Integer getAge() {
		return age;
	}

	public void setAge(Integer age) {
		this.age = age;
	}

	@Override
	public IBeanAttributesDefinition getDefinitions() {
		return DEFINITIONS;
	}
}
