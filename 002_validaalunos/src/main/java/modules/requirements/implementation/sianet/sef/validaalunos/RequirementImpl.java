/*
 * Checks a student's enrolment with an external certification client and keeps the outcome as a
 * valid flag and a message key. The engine first hands over a context table of string codes
 * through inicialization. isRequirementToProcess then uses that context, the availability string
 * and a nationality lookup to decide whether the step applies. processRequirementValidations sends
 * the student's name and nationality code, then maps the reply. Context, valid and
 * aditionalMessage are plain instance state overwritten by these calls, so inicialization must
 * come before any method that reads the context.
 */
package modules.requirements.implementation.sianet.sef.validaalunos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import modules.requirements.interfaces.RequirementModule;

import org.hibernate.Session;

import pt.bratevex.dif.dem.annotations.alratro.ISIGESInstanceInitializer;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.alratro.ALRATROException;
import pt.bratevex.alratro.integration.sef.SEFClientProcessor;
import pt.bratevex.alratro.model.ISIGESInstance;
import pt.bratevex.alratro.model.data.cse.Alunos;
import pt.bratevex.alratro.model.data.cse.AlunosId;
import pt.bratevex.alratro.model.data.alratro.Individuo;
import pt.bratevex.alratro.model.rules.CSERules;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.ldap.exception.LDAPOperationException;
import pt.sef.ceer.ResultadoCertificacao;
import pt.sef.ceer.TipoResposta;

import tasks.sianet.requirement.engine.Engine;
import tasks.sianet.requirement.engine.EngineValues;

public class RequirementImpl implements RequirementModule {

	public final static String		name			=	"SEF_VALIDACAO_ALUNOS";
	public final static String		NOT_VALID_MESSAGE = "SEF_VALIDACAO_ALUNOS_NOT_VALID";
	public final static String		URL				=	"page?stage=SEFValidaAluno";
	public final static String		VALID_MESSAGE	=	"SEF_VALIDACAO_ALUNOS_VALID";
	/**
	 * Stays null until getValidMessage(true) or processRequirementValidations assigns a message
	 * key.
	 */
	private String					aditionalMessage=	null;
	private String					availability	= 	EngineValues.M.name();
	/**
	 * Until inicialization replaces this empty table, getUrl renders both codes as the text
	 * "null".
	 */
	private Hashtable<String, String>	context		=	new Hashtable<String,String>();
	HashMap<String,RequirementModule> implementations;
	private boolean					valid			=	false;

	@Override
	public boolean bypassDependencies() {
	    return true;
	}

	@Override
	public String getAdicionalMessage() {
	    return aditionalMessage;
	}

	@Override
	public String getAvailability() {
	    return availability;
	}

	@Override
	public ArrayList<String> getDependencies() {
	    ArrayList<String>	dependencies = new ArrayList<String>();
	    dependencies.add("FICHA_DO_ALUNO");
	    return dependencies;
	}

	@Override
	public String getName() {
	    return name;
	}

	@Override
	public String getUrl() {
	    // With codigoLectivo "2010" and codigoMatricula "1" this yields
	    // "page?stage=SEFValidaAluno&codigoLectivo=2010&codigoMatricula=1".
	    return URL + "&codigoLectivo=" + context.get("codigoLectivo") + "&codigoMatricula=" + context.get("codigoMatricula");
	}

	@Override
	public String getValidMessage(boolean valid) {
	    if (valid) {
	    	// Besides choosing the key, a true argument overwrites aditionalMessage, replacing for
	    	// example "NAO_FOI_POSSIVEL" set by the validation.
	    	aditionalMessage = "ACEITAR_MATRICULA";
	        return VALID_MESSAGE;
	    }
	    else
	        return NOT_VALID_MESSAGE;
	}

	@Override
	public Engine.WindowType getWindowType() {
	    return Engine.WindowType.POPUP;
	}

	@Override
	public void inicialization(Hashtable<String, String> context, HashMap<String,RequirementModule> implementations) {
	    // Keeps a reference to the caller's table, so later changes the caller makes to it are
	    // seen by getUrl and the lookups.
	    this.context = context;
	    this.implementations = implementations;
	}

	@Override
	public boolean isExternal() {
	    return false;
	}

	@Override
	public boolean isRequirementToProcess() throws LDAPOperationException {
		boolean isNacionalidadeEstrangeira = false;
		// An empty tpMatricula matches any non-null availability; a missing one makes
		// String.contains throw NullPointerException, which this method does not catch.
		String tipoInscricaoAluno = context.get("tpMatricula");
		// The check is a substring match against the availability string, which defaults to the
		// name of EngineValues.M. The student is flagged for processing only when the enrolment
		// type matches and the nationality is foreign, or cannot be looked up: then the
		// validation itself reports that the check was not possible.
		if(availability != null && availability.contains(tipoInscricaoAluno)) {
			//obter tipo de nacionalidade (ver se é estrangeira)
			IRulesManager rulesManager = (IRulesManager) DIFIoCRegistry.getRegistry().getImplementation(IRulesManager.class);
			try {
				ISIGESInstanceInitializer isigesInstanceInitializer = (ISIGESInstanceInitializer) DIFIoCRegistry.getRegistry().getImplementation(ISIGESInstanceInitializer.class);
				ISIGESInstance iAlratroInstance = isigesInstanceInitializer.getALRATROInstance(null);
		
				Session alratro_session = iAlratroInstance.getSession();
				// Remembering whether the caller already had a transaction lets this method begin
				// and commit only a transaction it opened itself.
				boolean transactionWasActive = alratro_session.getTransaction().isActive();
				try {
					if (!transactionWasActive)
						alratro_session.beginTransaction();
					
					CSERules cseRules = rulesManager.getRuleGroupInstance(CSERules.class, new Object[]{iAlratroInstance});
					// Non-numeric or missing codigoCurso or codigoAluno throws here and ends in
					// the catch below, which treats the student as foreign.
					AlunosId alunosid = new AlunosId(new Long(context.get("codigoCurso")), new Long(context.get("codigoAluno")));
					Alunos aluno = iAlratroInstance.getCSE().getAlunosDAO().findById(alunosid);
					if(!transactionWasActive)
						alratro_session.getTransaction().commit();

					// The nationality rule runs after the commit, so any failure here reaches the
					// catch with the transaction already closed.
					isNacionalidadeEstrangeira = cseRules.isNacionalidadeEstrangeira(new Long(aluno.getIndividuo().getIdIndividuo()));
				}
				catch (Exception e) {
					e.printStackTrace();
					// Any failure is treated as foreign nationality, so the step still runs rather
					// than being skipped.
					isNacionalidadeEstrangeira = true;
					// A failure after the commit finds the transaction ended and the session closed
					if (!transactionWasActive && alratro_session.isOpen() && alratro_session.getTransaction().isActive())
						alratro_session.getTransaction().rollback();
				}
			}
			catch (ALRATROException e) {
				e.printStackTrace();
				// Thrown while obtaining the instance, before any session or transaction exists,
				// so nothing needs rolling back.
				isNacionalidadeEstrangeira = true;
			}	
		}
		return isNacionalidadeEstrangeira;
	}

	@Override
	public boolean isValid() {
		return valid;
	}

	@Override
	public void processRequirementValidations() throws LDAPOperationException {
		try {
			ISIGESInstanceInitializer isigesInstanceInitializer = (ISIGESInstanceInitializer) DIFIoCRegistry.getRegistry().getImplementation(ISIGESInstanceInitializer.class);
			ISIGESInstance iAlratroInstance = isigesInstanceInitializer.getALRATROInstance(null);
			Query<Alunos> query = iAlratroInstance.getCSE().getAlunosDAO().getAlunosDataSet().query();
			// The path is the simple class name with a lowercase first letter, giving
			// "individuo.nameCompleto"; the next line adds the nationality ISO code the same way.
			query.addField(StringUtils.toLowerFirstChar(Individuo.class.getSimpleName()) + "." + "nameCompleto");
			query.addField(StringUtils.toLowerFirstChar(Individuo.class.getSimpleName()) + "." + "tableNacionaByCdNaciona" + "." + "iso");
			// Filtering on both aluno and curso codes narrows the data set to the single row
			// singleValue returns.
			query.addFilter(new Filter("id." + "codeAluno", FilterType.EQUALS, context.get("codigoAluno")));
			query.addFilter(new Filter("id." + "codeCurso", FilterType.EQUALS, context.get("codigoCurso")));
			
			ResultadoCertificacao resultado = SEFClientProcessor.certificaAluno(query.singleValue());
			
			// Accept with a non-empty error message must be tested before plain accept; otherwise
			// that reply would fall into the next branch and count as valid.
			if (TipoResposta.Aceitar_Matricula.equals(resultado.getResposta()) && 
					resultado.getMensagem_Erro() != null && !"".equals(resultado.getMensagem_Erro())){
				setValid(false);
				aditionalMessage = "NAO_FOI_POSSIVEL";
				DIFLogger.getLogger().debug(resultado.getResposta());
			}
			else if (TipoResposta.Aceitar_Matricula.equals(resultado.getResposta())){
				setValid(true);
				aditionalMessage = "ACEITAR_MATRICULA";
			}
			else if (TipoResposta.Aceitar_Matricula_Encaminhar_SEF.equals(resultado.getResposta())){
				setValid(false);
				aditionalMessage = "ACEITAR_MATRICULA_ENCAMINHAR_SEF";
			}
			else if(TipoResposta.Encaminhar_SEF.equals(resultado.getResposta())){
				setValid(false);
				aditionalMessage = "ENCAMINHAR_SEF";
			}
			else if(TipoResposta.Nao_Analisado.equals(resultado.getResposta())){
				setValid(false);
				aditionalMessage = "NAO_FOI_POSSIVEL";
			}
		}
		catch(Exception e) {
			setValid(false);
			DIFLogger.getLogger().info(e.getMessage());
			aditionalMessage = "NAO_FOI_POSSIVEL";
		}
	}

	@Override
	public void setAvailability(String availability) {
	    this.availability = availability;
	}

	@Override
	public void setValid(boolean valid) {this.valid = valid;}

	@Override
	public void terminate() {}

}
