package br.gov.tordetra.comum.infra.log;

import java.util.logging.Logger;

/**
 * Substituto da biblioteca comum do fabricante (não disponível em repositório): o logger
 * compartilhado, um java.util.logging.Logger.
 */
public class LoggerComponente {

	private static final Logger LOGGER = Logger.getLogger("br.gov.tordetra");

	public static Logger getLogger() {
		return LOGGER;
	}
}
