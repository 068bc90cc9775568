/*
 * Holds an event row with id, title and note as a plain bean. getDefinitions hands the attribute
 * layer the one static definition set shared by all events.
 */
package pt.bratevex.dif.model.hibernate;

import pt.bratevex.dif.model.utils.AbstractBeanAttributes;
import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.IBeanAttributesDefinition;

/**
 * Test entity: an event whose writes run the triggers of the tests (table test_event, see
 * writes.hbm.xml).
 */
public class TestEvent extends AbstractBeanAttributes {

	/**
	 * Built once when the class loads. Each attribute is given by name and type only, with no
	 * column.
	 */
	public static final IBeanAttributesDefinition DEFINITIONS = TestModel.definitions(new AttributeDefinition("id", Long.class),
			new AttributeDefinition("title", String.class), new AttributeDefinition("note", String.class));

	private Long id;
	private String title;
	private String note;

	public TestEvent() {
	}

	/**
	 * Sets only id and title and leaves note null, so an event built here starts without a note.
	 */
	public TestEvent(Long id, String title) {
		this.id = id;
		this.title = title;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	@Override
	public IBeanAttributesDefinition getDefinitions() {
		return DEFINITIONS;
	}
}
