package pt.sef.ceer;

/**
 * Stand-in for the SEF certification service's result: the answer and an error text, if any.
 */
public class ResultadoCertificacao {

	private final TipoResposta resposta;
	private final String mensagem_Erro;

	public ResultadoCertificacao(TipoResposta resposta, String mensagem_Erro) {
		this.resposta = resposta;
		this.mensagem_Erro = mensagem_Erro;
	}

	public TipoResposta getResposta() {
		return resposta;
	}

	public String getMensagem_Erro() {
		return mensagem_Erro;
	}

}
