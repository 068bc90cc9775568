package pt.sef.ceer;

/**
 * Stand-in for the SEF certification service's answer types.
 */
public enum TipoResposta {
	Aceitar_Matricula,
	Aceitar_Matricula_Encaminhar_SEF,
	Encaminhar_SEF,
	Nao_Analisado
}
