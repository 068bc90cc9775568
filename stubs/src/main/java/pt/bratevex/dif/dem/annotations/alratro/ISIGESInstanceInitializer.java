package pt.bratevex.dif.dem.annotations.alratro;

import pt.bratevex.alratro.ALRATROException;
import pt.bratevex.alratro.model.ISIGESInstance;

/**
 * Stand-in for the school-management system's entry point, looked up in the IoC registry: gives its
 * instance.
 */
public interface ISIGESInstanceInitializer {

	public ISIGESInstance getALRATROInstance(Object instance) throws ALRATROException;

}
