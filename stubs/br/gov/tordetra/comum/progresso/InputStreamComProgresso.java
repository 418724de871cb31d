package br.gov.tordetra.comum.progresso;

import java.io.InputStream;

/**
 * Substituto da biblioteca comum do fabricante (não disponível em repositório): um InputStream
 * que informa o seu progresso.
 */
public abstract class InputStreamComProgresso extends InputStream {

	/**
	 * @return Progresso da leitura, de 0 a 100.
	 */
	public abstract int obterProgresso();
}
