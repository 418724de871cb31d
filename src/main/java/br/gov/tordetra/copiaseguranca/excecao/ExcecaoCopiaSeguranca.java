/*
 * Unchecked general exception. The cause-taking constructor is what CofreChave, Encriptador and
 * Hash use to wrap provider errors.
 */
package br.gov.tordetra.copiaseguranca.excecao;

/**
 * Exceção padrão do sistema
 */
public class ExcecaoCopiaSeguranca extends RuntimeException {

	private static final long serialVersionUID = -7825896758653358770L;

	public ExcecaoCopiaSeguranca() {
		super();
	}

	public ExcecaoCopiaSeguranca(String message) {
		super(message);
	}

	public ExcecaoCopiaSeguranca(String message, Throwable cause) {
		super(message, cause);
	}
}
