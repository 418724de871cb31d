package br.gov.tordetra.comum.progresso;

import br.gov.tordetra.comum.progresso.excecao.ExcecaoAcaoProgressiva;

/**
 * Substituto da biblioteca comum do fabricante (não disponível em repositório): uma ação
 * executada pelo ControleProgresso, que informa o objeto processado e o seu progresso.
 */
public abstract class AcaoProgressiva<T, R> implements Runnable {

	private ExcecaoAcaoProgressiva excecao;

	public abstract T getObjetoProcessado();

	public abstract int getProgresso();

	/**
	 * Pede o fim da execução.
	 */
	public abstract void encerrar();

	/**
	 * Guarda o erro da execução para o ControleProgresso, já que run não lança exceções verificadas.
	 */
	protected void registrarExcecao(ExcecaoAcaoProgressiva excecao) {
		this.excecao = excecao;
	}

	public ExcecaoAcaoProgressiva getExcecao() {
		return excecao;
	}
}
