package pt.bratevex.utils.common;

/**
 * Marks a bean whose properties can be inspected by name.
 */
public interface IBeanPropertyInspector {

}
