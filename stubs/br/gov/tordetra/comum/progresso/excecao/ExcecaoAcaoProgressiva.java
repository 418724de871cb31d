package br.gov.tordetra.comum.progresso.excecao;

/**
 * Substituto da biblioteca comum do fabricante (não disponível em repositório): erro registrado
 * por uma ação progressiva.
 */
public class ExcecaoAcaoProgressiva extends Exception {

	private static final long serialVersionUID = 1L;

	public ExcecaoAcaoProgressiva(String message, Throwable cause) {
		super(message, cause);
	}
}
