/*
 * Holds a note row with an id and a body as a plain bean. getDefinitions returns the static
 * definition set shared by every note.
 */
package pt.bratevex.dif.model.hibernate;

import pt.bratevex.dif.model.utils.AbstractBeanAttributes;
import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.IBeanAttributesDefinition;

/**
 * Test entity: a note whose table has a DML alias in the tests (table test_note, see
 * writes.hbm.xml).
 */
public class TestNote extends AbstractBeanAttributes {

	public static final IBeanAttributesDefinition DEFINITIONS = TestModel.definitions(new AttributeDefinition("id", Long.class),
			new AttributeDefinition("body", String.class));

	private Long id;
	private String body;

	public TestNote() {
	}

	/**
	 * Takes a primitive long id, so a note built here always has an id. The no-argument
	 * constructor leaves both fields null.
	 */
	public TestNote(long id, String body) {
		this.id = id;
		this.body = body;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	@Override
	public IBeanAttributesDefinition getDefinitions() {
		return DEFINITIONS;
	}
}
