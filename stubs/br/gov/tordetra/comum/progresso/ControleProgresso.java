package br.gov.tordetra.comum.progresso;

import br.gov.tordetra.comum.progresso.excecao.ExcecaoAcaoProgressiva;
import br.gov.tordetra.comum.progresso.excecao.ExcecaoProcessoCanceladoOuFechado;

/**
 * Substituto da biblioteca comum do fabricante (não disponível em repositório): executa uma ação
 * progressiva em uma thread própria, mostra o seu progresso e a encerra quando a tela cancela.
 */
public class ControleProgresso {

	// Intervalo, em milissegundos, entre duas atualizações da tela.
	private static final long INTERVALO = 100;

	private AcaoProgressiva<?, ?> acao;

	private IMostrarProgresso mostrarProgresso;

	private RuntimeException erroExecucao;

	public ControleProgresso(AcaoProgressiva<?, ?> acao, IMostrarProgresso mostrarProgresso) {
		this.acao = acao;
		this.mostrarProgresso = mostrarProgresso;
	}

	/**
	 * Retorna só quando a ação termina. Um erro não verificado da ação é lançado de novo na thread
	 * de quem chamou.
	 */
	public void iniciar() throws ExcecaoAcaoProgressiva, ExcecaoProcessoCanceladoOuFechado {
		Thread execucao = new Thread(() -> {
			try {
				acao.run();
			} catch (RuntimeException e) {
				erroExecucao = e;
			}
		});
		execucao.start();
		try {
			while (execucao.isAlive()) {
				mostrarProgresso.mostrarProgresso(acao.getObjetoProcessado(), acao.getProgresso());
				if (mostrarProgresso.isCanceladoOuFechado()) {
					acao.encerrar();
					execucao.join();
					throw new ExcecaoProcessoCanceladoOuFechado();
				}
				execucao.join(INTERVALO);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			acao.encerrar();
			throw new ExcecaoProcessoCanceladoOuFechado();
		}
		mostrarProgresso.mostrarProgresso(acao.getObjetoProcessado(), acao.getProgresso());
		if (erroExecucao != null) {
			throw erroExecucao;
		}
		if (acao.getExcecao() != null) {
			throw acao.getExcecao();
		}
	}
}
