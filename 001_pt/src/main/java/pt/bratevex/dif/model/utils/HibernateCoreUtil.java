package pt.bratevex.dif.model.utils;

/**
 * Base class of HibernateUtil, the model's Hibernate helper.
 */
public class HibernateCoreUtil {
}
