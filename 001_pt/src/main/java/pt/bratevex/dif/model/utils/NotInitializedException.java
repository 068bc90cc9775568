/*
 * Thrown by DataSetTempShuffleSelector when it is used before both data sets exist.
 */
package pt.bratevex.dif.model.utils;

public class NotInitializedException extends Exception {

    private static final long serialVersionUID = 1269075769914653026L;

}
