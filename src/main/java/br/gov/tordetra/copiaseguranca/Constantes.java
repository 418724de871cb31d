package br.gov.tordetra.copiaseguranca;

public class Constantes {

	public static final String VERSAO = "1.0.0";
	
	// Nomes dos arquivos de controle
	public static final String METADADOS_XML    = ".metadados.xml";
	/**
	 * Control entry names; a resource id equal to one of these would clash with them.
	 */
	public static final String METADADOS_CRIPTO = ".metadados.ctg";
	public static final String METADADOS_KS     = ".metadados.ks";
	
	// Senha padrão do cofre de chave
	public static final char[] SENHA_COFRE_PADRAO = new char[0]; 

	// Tamanho do buffer de leitura/gravação dos streams.
	public static final int TAMANHO_BUFFER = 64 * 1024; 
}
