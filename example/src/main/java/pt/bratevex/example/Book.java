/*
 * A mapped bean whose four properties are also described by attribute definitions, so generic
 * dataset code can read and compare them by name. The definitions are one shared static instance,
 * returned by getDefinitions for every book.
 */
package pt.bratevex.example;

import pt.bratevex.dif.model.utils.AbstractBeanAttributes;
import pt.bratevex.dif.model.utils.AbstractBeanAttributesDefinition;
import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.IBeanAttributesDefinition;
import pt.bratevex.utils.common.collections.CaseInsensitiveHashMap;

/**
 * The mapped entity of the example: a book (table example_book, see Book.hbm.xml).
 */
public class Book extends AbstractBeanAttributes {

	/**
	 * Each entry names a property and its Java type, matching the fields below. The map is
	 * case-insensitive, so "Title" finds the same entry. A property without an entry here is
	 * absent from the definitions.
	 */
	public static final IBeanAttributesDefinition DEFINITIONS = new AbstractBeanAttributesDefinition() {

		@Override
		protected CaseInsensitiveHashMap<AttributeDefinition> createDefinitionsMap() {
			CaseInsensitiveHashMap<AttributeDefinition> definitions = new CaseInsensitiveHashMap<AttributeDefinition>();
			definitions.put("id", new AttributeDefinition("id", Long.class));
			definitions.put("title", new AttributeDefinition("title", String.class));
			definitions.put("author", new AttributeDefinition("author", String.class));
			definitions.put("published", new AttributeDefinition("published", Integer.class));
			return definitions;
		}
	};

	private Long id;
	private String title;
	private String author;
	private Integer published;

	/**
	 * Hibernate needs a no-argument constructor to build entities loaded from the table.
	 */
	public Book() {
	}

	/**
	 * The primitive parameters are boxed into the fields. A book with a null id or year has to be
	 * built with the no-argument constructor and setters.
	 */
	public Book(long id, String title, String author, int published) {
		this.id = id;
		this.title = title;
		this.author = author;
		this.published = published;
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

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public Integer getPublished() {
		return published;
	}

	public void setPublished(Integer published) {
		this.published = published;
	}

	@Override
	public IBeanAttributesDefinition getDefinitions() {
		return DEFINITIONS;
	}

	@Override
	public String toString() {
		// Unset fields print as "null". For example, Book(2, "Mensagem", "Fernando Pessoa", 1934)
		// gives "2: Mensagem (Fernando Pessoa, 1934)".
		return id + ": " + title + " (" + author + ", " + published + ")";
	}
}
