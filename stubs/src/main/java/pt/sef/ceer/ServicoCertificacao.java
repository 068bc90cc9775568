package pt.sef.ceer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in for the SEF certification web service. It answers from a register, the classpath
 * properties file that the system property sef.register names (sef-register.properties when unset),
 * read at each call: each entry's value is "full name;nationality ISO code;answer" with an optional
 * ";error text". A person not in the register is answered Nao_Analisado.
 */
public class ServicoCertificacao {

	public static final String REGISTER_PROPERTY = "sef.register";

	public ResultadoCertificacao certificar(String nome, String nacionalidade) throws IOException {
		Properties register = new Properties();
		String registerName = System.getProperty(REGISTER_PROPERTY, "sef-register.properties");
		InputStream in = ServicoCertificacao.class.getResourceAsStream("/" + registerName);

		if (in == null) {
			throw new IOException("No SEF register " + registerName);
		}
		try {
			register.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		finally {
			in.close();
		}
		for (String entry : register.stringPropertyNames()) {
			String[] parts = register.getProperty(entry).split(";");

			if (parts[0].trim().equals(nome) && parts[1].trim().equals(nacionalidade)) {
				return new ResultadoCertificacao(TipoResposta.valueOf(parts[2].trim()), parts.length > 3 ? parts[3].trim() : null);
			}
		}

		return new ResultadoCertificacao(TipoResposta.Nao_Analisado, null);
	}

}
