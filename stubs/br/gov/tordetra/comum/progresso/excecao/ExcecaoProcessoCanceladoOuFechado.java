package br.gov.tordetra.comum.progresso.excecao;

/**
 * Substituto da biblioteca comum do fabricante (não disponível em repositório): o processo foi
 * cancelado ou a tela de progresso foi fechada.
 */
public class ExcecaoProcessoCanceladoOuFechado extends Exception {

	private static final long serialVersionUID = 1L;
}
