/*
 * Unchecked exception for a corrupted file, so it needs no throws clause on the methods it passes
 * through.
 */
package br.gov.tordetra.copiaseguranca.excecao;

public class ExcecaoArquivoCorrompido extends RuntimeException {

	private static final long serialVersionUID = -7825896758653358770L;

	public ExcecaoArquivoCorrompido() {
		super();
	}

	public ExcecaoArquivoCorrompido(String message) {
		super(message);
	}

	public ExcecaoArquivoCorrompido(String message, Throwable cause) {
		super(message, cause);
	}
}
