package br.gov.tordetra.copiaseguranca.util;

import br.gov.tordetra.copiaseguranca.excecao.ExcecaoCopiaSeguranca;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

public class Hash {

	/**
	 * Implementação do provedor de serviço padrão da Sun.
	 */
	public static final String PROV_SUN = "SUN";

	/**
	 * Algoritimo SHA1.
	 */
	public static final String ALG_SHA1 = "SHA1";

	/**
	 * Algoritmo MD5.
	 */
	public static final String ALG_MD5 = "MD5";

	/**
	 * Messagem digest usado neste hash.
	 */
	private MessageDigest messageDigest;

	/**
	 * Criando um hash através de um provedor de serviço e algoritmo.
	 * 
	 * @param provider
	 *            Provedor de serviço para o hash.
	 * @param algoritmo
	 *            Algoritmo para o hash.
	 * @throws ExcecaoCopiaSeguranca
	 *             Qualquer erro na criação do hash.
	 */
	public Hash(String provider, String algoritmo) {
		try {
			messageDigest = MessageDigest.getInstance(algoritmo, provider); 
		}
		catch (NoSuchAlgorithmException e) {
			throw new ExcecaoCopiaSeguranca(String.format("Algoritimo não encontrado (%s).", algoritmo), e);
		}
		catch (NoSuchProviderException e) {
			throw new ExcecaoCopiaSeguranca(String.format("Provedor de serviço não encontrado (%s).", provider), e);
		}
	}

	/**
	 * Atualiza o buffer interno do hash com os dados passados.
	 * 
	 * @param bytes
	 *            Bytes a ser atualizado.
	 * @param tamanho
	 */
	public void atualizar(byte[] bytes, int inicio, int tamanho) {
		messageDigest.update(bytes, inicio, tamanho);
	}

	/**
	 * Gera o hash em formato de string.
	 * 
	 * @return Hash em forma de string.
	 */
	public String gerarHashString() {
		byte[] hash = messageDigest.digest();
		StringBuilder buffer = new StringBuilder();
		char[] hex = new char[2];

		for (int i=0; i<hash.length; i++) {
			byteToHex(hash[i], hex);
			buffer.append(hex);
		}

		return buffer.toString();
	}

	/**
	 * Gera o hash em um tamanho fixo de bytes.
	 * 
	 * @return Hash em formato de bytes.
	 */
	public byte[] gerarHashBytes() {
		return messageDigest.digest();
	}

	/**
	 * Auxiliar para formatação de byte para espécie de Hexadecimal.
	 * 
	 * @param valor
	 * @param hex
	 */
	private void byteToHex(byte valor, char[] hex) {
		int d1 = valor & 15;
		d1 += d1 < 10 ? 48 : 55;

		int d2 = (valor & 240) >> 4;
		d2 += d2 < 10 ? 48 : 55;

		hex[0] = (char) d2;
		hex[1] = (char) d1;
	}
}
