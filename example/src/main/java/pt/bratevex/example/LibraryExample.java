package pt.bratevex.example;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

import pt.bratevex.dif.model.dataset.HibernateDataSet;
import pt.bratevex.dif.model.dataset.SortMode;
import pt.bratevex.dif.model.hibernate.HibernateUtil;
import pt.bratevex.dif.model.sql.GenericBeanAttributes;
import pt.bratevex.dif.model.sql.SQLDataSet;

/**
 * Uses the data-access layer as an application would: the session factory of data source "example"
 * (example.cfg.xml, the local PostgreSQL), a few books inserted through a dataset, a filtered and sorted
 * query, and a plain SQL dataset over the same table.
 */
public class LibraryExample {

	public static void main(String[] args) throws Exception {
		// Closed in the finally block, so an error in the example still releases the factory.
		SessionFactory factory = HibernateUtil.getSessionFactory("example");

		try {
			HibernateDataSet<Book> books = new HibernateDataSet<Book>(Book.class, factory, Book.DEFINITIONS);

			for (Book book : new Book[] { new Book(1, "Os Lusíadas", "Luís de Camões", 1572), new Book(2, "Mensagem", "Fernando Pessoa", 1934),
					new Book(3, "Os Maias", "Eça de Queirós", 1888), new Book(4, "Memorial do Convento", "José Saramago", 1982) }) {
				System.out.println("Inserted " + books.insert(book));
			}

			System.out.println("\nBooks published after 1800, newest first:");
			// The bound is passed as the text "1800". Of the four books, 1572 is left out, leaving
			// 1982, 1934 and 1888 in that order.
			for (Book book : books.query().graterThan("published", "1800").sortBy("published", SortMode.DESCENDING).asList()) {
				System.out.println("  " + book);
			}

			// The SQL dataset runs on the thread's current session, so the transaction is begun
			// before it is queried and committed after.
			Session session = factory.getCurrentSession();
			session.beginTransaction();
			SQLDataSet authors = new SQLDataSet(session, "select author, count(*) as books from example_book group by author");

			System.out.println("\nAuthors whose name has \"Pessoa\" (plain SQL dataset):");
			for (GenericBeanAttributes author : authors.query().like("author", "Pessoa").asList()) {
				System.out.println("  " + author.getAttributeAsString("author") + ": " + author.getAttributeAsString("books") + " book(s)");
			}
			session.getTransaction().commit();
		} finally {
			factory.close();
		}
	}
}
