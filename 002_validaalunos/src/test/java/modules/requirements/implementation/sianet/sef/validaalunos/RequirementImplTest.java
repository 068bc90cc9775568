package modules.requirements.implementation.sianet.sef.validaalunos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Hashtable;

import modules.requirements.interfaces.RequirementModule;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pt.bratevex.dif.dem.annotations.alratro.ISIGESInstanceInitializer;
import pt.bratevex.dif.ioc.DIFIoCRegistry;

/**
 * The SEF check of a student, called as the requirement engine calls it, on the students of
 * test-students.sql (loaded by the school-management stand-in's data source) and the SEF register
 * test-sef-register.properties.
 */
public class RequirementImplTest {

	/**
	 * The data source and the SEF register read these system properties.
	 */
	private static final String IMPORT_FILES = "dif.db.hibernate.hbm2ddl.import_files";
	private static final String REGISTER = "sef.register";
	private static String previousImportFiles;
	private static String previousRegister;

	@BeforeClass
	public static void useTheTestData() {
		// Set before any module is created. The previous values are kept so that they can be put
		// back after the class.
		previousImportFiles = System.setProperty(IMPORT_FILES, "/test-students.sql");
		previousRegister = System.setProperty(REGISTER, "test-sef-register.properties");
	}

	@AfterClass
	public static void restore() {
		restore(IMPORT_FILES, previousImportFiles);
		restore(REGISTER, previousRegister);
	}

	private static void restore(String name, String value) {
		// A property that was unset is cleared, since System.setProperty throws
		// NullPointerException on a null value.
		if (value == null) {
			System.clearProperty(name);
		} else {
			System.setProperty(name, value);
		}
	}

	/**
	 * @return the module, initialized with the context of an enrolment in 2024, number 55
	 */
	private static RequirementModule module(String tpMatricula, String codigoCurso, String codigoAluno) {
		// Hashtable rejects null keys and values, so every context entry must hold a value.
		Hashtable<String, String> context = new Hashtable<String, String>();
		context.put("tpMatricula", tpMatricula);
		context.put("codigoCurso", codigoCurso);
		context.put("codigoAluno", codigoAluno);
		context.put("codigoLectivo", "2024");
		context.put("codigoMatricula", "55");

		RequirementModule module = new RequirementImpl();
		module.inicialization(context, new HashMap<String, RequirementModule>());
		return module;
	}

	@Test
	public void aForeignStudentWhomSEFAcceptsIsValid() throws Exception {
		RequirementModule module = module("M", "7", "1");

		assertTrue(module.isRequirementToProcess());
		module.processRequirementValidations();
		// getValidMessage maps the module's verdict to its valid or not-valid text.
		assertEquals(RequirementImpl.VALID_MESSAGE, module.getValidMessage(module.isValid()));
		assertEquals("ACEITAR_MATRICULA", module.getAdicionalMessage());
		// The URL carries the context's codigoLectivo (2024) and codigoMatricula (55).
		assertEquals("page?stage=SEFValidaAluno&codigoLectivo=2024&codigoMatricula=55", module.getUrl());
	}

	@Test
	public void theOtherSEFAnswersAreNotValid() throws Exception {
		// Kofi: accept and forward; Anna: forward; Ivan: accept with an error text; Lena: not in
		// the register, so not analysed
		String[][] answers = { { "3", "ACEITAR_MATRICULA_ENCAMINHAR_SEF" }, { "4", "ENCAMINHAR_SEF" }, { "5", "NAO_FOI_POSSIVEL" },
				{ "6", "NAO_FOI_POSSIVEL" } };

		// A fresh module per student, since inicialization binds one context.
		for (String[] answer : answers) {
			RequirementModule module = module("M", "7", answer[0]);

			assertTrue(module.isRequirementToProcess());
			module.processRequirementValidations();
			assertEquals(RequirementImpl.NOT_VALID_MESSAGE, module.getValidMessage(module.isValid()));
			assertEquals(answer[1], module.getAdicionalMessage());
		}
	}

	@Test
	public void studentsThatAreNotProcessed() throws Exception {
		// Portuguese
		assertFalse(module("M", "7", "2").isRequirementToProcess());
		// An enrolment type the requirement is not available for
		assertFalse(module("X", "7", "1").isRequirementToProcess());
		// A non-numeric course code: caught, the transaction opened for it rolled back, and the
		// student processed, so that the validation reports that the check was not possible
		RequirementModule unknown = module("M", "sete", "1");
		assertTrue(unknown.isRequirementToProcess());
		unknown.processRequirementValidations();
		assertEquals("NAO_FOI_POSSIVEL", unknown.getAdicionalMessage());
		// A student who is not there: processed as well
		assertTrue(module("M", "7", "99").isRequirementToProcess());
		// No transaction may be left active after the failed course code. CSERules joins an active
		// transaction instead of opening its own.
		ISIGESInstanceInitializer initializer = (ISIGESInstanceInitializer) DIFIoCRegistry.getRegistry()
				.getImplementation(ISIGESInstanceInitializer.class);
		assertFalse(initializer.getALRATROInstance(null).getSession().getTransaction().isActive());
	}
}
