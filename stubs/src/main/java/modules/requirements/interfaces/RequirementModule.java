package modules.requirements.interfaces;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import pt.bratevex.utils.ldap.exception.LDAPOperationException;
import tasks.sianet.requirement.engine.Engine;

/**
 * Stand-in for the requirement engine's module interface: the step the engine loads, hands the
 * enrolment context and asks whether to run, to validate and what to show.
 */
public interface RequirementModule {

	public boolean bypassDependencies();

	public String getAdicionalMessage();

	public String getAvailability();

	public ArrayList<String> getDependencies();

	public String getName();

	public String getUrl();

	public String getValidMessage(boolean valid);

	public Engine.WindowType getWindowType();

	public void inicialization(Hashtable<String, String> context, HashMap<String, RequirementModule> implementations);

	public boolean isExternal();

	public boolean isRequirementToProcess() throws LDAPOperationException;

	public boolean isValid();

	public void processRequirementValidations() throws LDAPOperationException;

	public void setAvailability(String availability);

	public void setValid(boolean valid);

	public void terminate();

}
