package pt.bratevex.example;

import java.util.HashMap;
import java.util.Hashtable;

import modules.requirements.interfaces.RequirementModule;

/**
 * Plays the requirement engine's part for module 002: loads the SEF check (RequirementImpl) as a
 * requirement module, hands it the enrolment context given as arguments, calls it in the engine's
 * order and prints each answer. The students and the SEF register are those of the stand-ins (see
 * README).
 */
public class RequirementEngineExample {

	private static final String[] CONTEXT_KEYS = { "tpMatricula", "codigoCurso", "codigoAluno", "codigoLectivo", "codigoMatricula" };

	public static void main(String[] args) throws Exception {
		// Exactly five arguments, taken in the order of CONTEXT_KEYS.
		if (args.length != CONTEXT_KEYS.length) {
			System.out.println("Arguments: tpMatricula codigoCurso codigoAluno codigoLectivo codigoMatricula");
			return;
		}

		Hashtable<String, String> context = new Hashtable<String, String>();

		for (int i = 0; i < CONTEXT_KEYS.length; i++) {
			context.put(CONTEXT_KEYS[i], args[i]);
		}

		// Loaded by name, as the engine loads modules. The class must be on the classpath at run
		// time.
		RequirementModule module = (RequirementModule) Class
				.forName("modules.requirements.implementation.sianet.sef.validaalunos.RequirementImpl").getDeclaredConstructor().newInstance();

		module.inicialization(context, new HashMap<String, RequirementModule>());

		// Calls follow the engine's order: inicialization, isRequirementToProcess,
		// processRequirementValidations, then isValid.
		System.out.println(module.getName() + " to process: " + module.isRequirementToProcess());

		// Run even when the module answers that it is not to process, so every answer is printed.
		module.processRequirementValidations();
		System.out.println("Valid message: " + module.getValidMessage(module.isValid()));
		System.out.println("Additional message: " + module.getAdicionalMessage());
		System.out.println("URL: " + module.getUrl());
	}
}
