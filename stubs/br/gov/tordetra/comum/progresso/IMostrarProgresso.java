package br.gov.tordetra.comum.progresso;

/**
 * Substituto da biblioteca comum do fabricante (não disponível em repositório): a tela de
 * progresso, implementada e fornecida pelo chamador da biblioteca.
 */
public interface IMostrarProgresso {

	void mostrarProgresso(Object objetoProcessado, int progresso);

	/**
	 * @return true quando o usuário cancelou o processo ou fechou a tela.
	 */
	boolean isCanceladoOuFechado();
}
