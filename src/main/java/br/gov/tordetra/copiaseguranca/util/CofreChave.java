package br.gov.tordetra.copiaseguranca.util;

import br.gov.tordetra.copiaseguranca.excecao.ExcecaoCopiaSeguranca;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.crypto.SecretKey;

/**
 * Classe que manipula chaves de criptografia mantidas em um cofre de chaves
 * (Keystore).
 */
public class CofreChave {

	/**
	 * Implementação do provedor de chave Sun JCE.
	 */
	public static final String PROV_SUN_JCE = "SunJCE";

	/**
	 * Chaves em formato Sun JCE Standard (JCEKS).
	 */
	public static final String TIPO_JCEKS = "JCEKS";

	/**
	 * Senha de acesso ao cofre.
	 */
	private char[] senha;

	/**
	 * Representação do cofre de chaves.
	 */
	private KeyStore keystore;

	/**
	 * Criando um cofre de chaves a partir de um stream de arquivo.
	 * 
	 * @param inputStream
	 *            Stream que representa o cofre de chaves.
	 * @param senha
	 *            Senha do cofre de chaves.
	 * 
	 * @throws ExcecaoCopiaSeguranca
	 *             Qualquer erro na criação do cofre de chaves.
	 */
	public CofreChave(char[] senha, InputStream inputStream) {
		this.senha = senha;
		try (InputStream entrada = inputStream) {
			keystore = KeyStore.getInstance(TIPO_JCEKS, PROV_SUN_JCE);
			keystore.load(entrada, senha);
		} catch (Exception e) {
			throw new ExcecaoCopiaSeguranca("Erro ao criar keystore.", e);
		}
	}

	/**
	 * Criando um novo cofre de chave baseado em uma senha.
	 * 
	 * @param senha
	 *            Senha para acesso ao cofre.
	 */
	public CofreChave(char[] senha) {
		try {
			keystore = KeyStore.getInstance(TIPO_JCEKS, PROV_SUN_JCE);
			keystore.load(null);
			this.senha = senha;
		} catch (Exception e) {
			throw new ExcecaoCopiaSeguranca("Erro ao criar keystore.", e);
		}
	}

	/**
	 * Salva uma chave no cofre, protegida por uma senha vazia.
	 * 
	 * @param nome
	 *            Nome de referência da chave.
	 * @param key
	 *            Chave de acesso.
	 */
	public void inserirChave(String nome, SecretKey key) {
		try {
			keystore.setKeyEntry(nome, key, new char[] {}, null);
		} catch (KeyStoreException e) {
			throw new ExcecaoCopiaSeguranca("Erro ao inserir chave.", e);
		}
	}

	/**
	 * Recupera uma chave fornecendo o nome da mesma.
	 * 
	 * @param nome
	 *            Nome de referência da chave.
	 * @return Chave armazenada.
	 */
	public SecretKey recuperarChave(String nome) {
		try {
			return (SecretKey) keystore.getKey(nome, new char[] {});
		} catch (Exception e) {
			throw new ExcecaoCopiaSeguranca("Erro ao recuperar chave.", e);
		}
	}

	/**
	 * Gera o stream com o conteúdo do keystore.
	 * 
	 * @return Stream com o conteúdo do keystore.
	 */
	public InputStream gerarStreamKeyStore() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			keystore.store(out, senha);

			return new ByteArrayInputStream(out.toByteArray());
		} catch (Exception e) {
			throw new ExcecaoCopiaSeguranca("Erro ao gerar o keyStore.", e);
		}
	}
}
