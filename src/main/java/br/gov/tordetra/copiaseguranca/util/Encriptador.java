package br.gov.tordetra.copiaseguranca.util;

import br.gov.tordetra.copiaseguranca.excecao.ExcecaoCopiaSeguranca;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

/**
 * Encriptador baseado no algoritimo Data Encryption Standard (DES).
 */
public class Encriptador {

	/**
	 * Algoritimo para encriptografia
	 */
	public static final String ALG_DES = "DES";

	/**
	 * Implementação do provedor Sun JCE.
	 */
	public static final String PROV_SUN_JCE = "SunJCE";

	/**
	 * Modo de operação do encriptador.
	 */
	private int modo;

	/**
	 * Chave para encriptografar e decriptografar dados.
	 */
	private SecretKey sKey;

	/**
	 * Encriptador e decriptador.
	 */
	private Cipher cryp;

	/**
	 * Criação do encriptador.
	 * 
	 * @throws ExcecaoCopiaSeguranca
	 *             Qualquer erro na criação do encriptador.
	 */
	public Encriptador() {
		try {
			cryp = Cipher.getInstance(ALG_DES, PROV_SUN_JCE);
		} catch (Exception e) {
			throw new ExcecaoCopiaSeguranca("Erro ao criar encriptador.", e);
		}

	}

	/**
	 * Iniciando processo para criptografar.
	 * 
	 * @return Chave gerada para a criptografia.
	 */
	public SecretKey inicializarCriptografia() {
		modo = Cipher.ENCRYPT_MODE;

		try {
			KeyGenerator keyGen = KeyGenerator.getInstance(ALG_DES, PROV_SUN_JCE);
			sKey = keyGen.generateKey();
			cryp.init(modo, sKey);

			return sKey;
		} catch (Exception e) {
			throw new ExcecaoCopiaSeguranca("Erro ao iniciar encriptador.", e);
		}
	}

	/**
	 * Inicialiando processo para descriptografar dados. Deve fornecer a chave
	 * utilizada para criptografar o dado.
	 * 
	 * @param key
	 *            Chave para descriptografar os dados.
	 */
	public void inicializarDecriptorgrafia(SecretKey key) {
		modo = Cipher.DECRYPT_MODE;

		try {
			sKey = key;
			cryp.init(modo, sKey);
		} catch (Exception e) {
			throw new ExcecaoCopiaSeguranca("Erro ao iniciar encriptador.", e);
		}
	}

	/**
	 * Processa um bloco de dados no modo criptografado atual. O buffer de
	 * destino será criado neste método.
	 * 
	 * @param origem
	 * @param inicio
	 * @param tamanho
	 */
	public byte[] atualizar(byte[] origem, int inicio, int tamanho) {
		return cryp.update(origem, inicio, tamanho);
	}

	/**
	 * Processa um bloco de dados no modo criptografado atual. O buffer de
	 * destino deverá ter no mínimo o tamanho do buffer de origem mais um bloco
	 * (8 bytes), pois o encriptador pode reter bytes da chamada anterior.
	 * 
	 * @param origem
	 * @param inicioOrigem
	 * @param tamanhoOrigem
	 * @param destino
	 * @param inicioDestino
	 */
	public int atualizar(byte[] origem, int inicioOrigem, int tamanhoOrigem,
			byte[] destino, int inicioDestino) {
		try {
			return cryp.update(origem, inicioOrigem, tamanhoOrigem, destino,
					inicioDestino);
		} catch (ShortBufferException e) {
			throw new ExcecaoCopiaSeguranca("Erro ao atualizar encriptador.", e);
		}
	}

	/**
	 * Finaliza a encriptografia de dados no modo criptografado atual. O buffer
	 * de destino será criado neste método.
	 * 
	 * @return Bytes finais processados.
	 */
	public byte[] finalizar() {
		try {
			return cryp.doFinal();
		} catch (Exception e) {
			throw new ExcecaoCopiaSeguranca("Erro ao finalizar encriptador.", e);
		}
	}
}
