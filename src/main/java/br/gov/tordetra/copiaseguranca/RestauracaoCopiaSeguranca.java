/*
 * Opens a backup zip for restore: the constructor reads a key store from an unencrypted entry with
 * the given password, decrypts the metadata entry with its key and indexes the listed resources by
 * id. Each restaurarRecurso variant then looks up the resource, fetches its key from the key store
 * only if it is encrypted, and hands both to DescompactadorZip. An unknown id throws
 * ExcecaoCopiaSeguranca, which is unchecked. fechar closes the zip.
 */
package br.gov.tordetra.copiaseguranca;

import br.gov.tordetra.comum.progresso.IMostrarProgresso;
import br.gov.tordetra.comum.progresso.excecao.ExcecaoAcaoProgressiva;
import br.gov.tordetra.comum.progresso.excecao.ExcecaoProcessoCanceladoOuFechado;
import br.gov.tordetra.copiaseguranca.bean.Metadados;
import br.gov.tordetra.copiaseguranca.bean.Recurso;
import br.gov.tordetra.copiaseguranca.excecao.ExcecaoCopiaSeguranca;
import br.gov.tordetra.copiaseguranca.util.CofreChave;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

/**
 * Classe para acesso aos recursos de um arquivo no formato Copia Criptografada.
 * 
 * Disponibiliza os métodos para leitura das entradas de um arquivo zip, assim como seu input stream;
 * 
 */
public class RestauracaoCopiaSeguranca {

	private static final String ERRO_RECURSO = "Recurso não encontrado. (%s)";

	private Map<String, Recurso> recursos = new HashMap<String, Recurso>();

	private DescompactadorZip descompactadorZip;

	/**
	 * Set in recuperarMetadados during construction and used afterwards to fetch each encrypted
	 * resource's key.
	 */
	private CofreChave cofreChave;

	/**
	 * Opens the zip, reads the metadata and indexes its resources by id. If an id repeats, the
	 * last one wins. If the metadata cannot be read, the zip is closed again.
	 */
	public RestauracaoCopiaSeguranca(String caminhoOrigem, char[] senha) throws IOException {
		descompactadorZip = new DescompactadorZip(caminhoOrigem);
		final Metadados metadados;
		try {
			metadados = recuperarMetadados(senha);
		} catch (RuntimeException | IOException erro) {
			descompactadorZip.fechar();
			throw erro;
		}

		for (final Recurso recurso : metadados.getRecursos()) {
			recursos.put(recurso.getId(), recurso);
		}
	}

	public RestauracaoCopiaSeguranca(String caminhoArquivo) throws IOException {
		// Uses the default key store password.
		this(caminhoArquivo, Constantes.SENHA_COFRE_PADRAO);
	}

	private Metadados recuperarMetadados(char[] senha) throws IOException {
		try {
			// The key store entry is read without decryption, since it holds the keys needed for
			// every other encrypted entry.
			final InputStream inputStreamKs = descompactadorZip.getInputStreamSemCriptografia(Constantes.METADADOS_KS);
			cofreChave = new CofreChave(senha, inputStreamKs);

			// This Recurso describes the metadata entry and is marked encrypted so the returned
			// stream decrypts it.
			final Recurso recurso = new Recurso();
			recurso.setId(Constantes.METADADOS_CRIPTO);
			recurso.setCriptografado(true);

			final SecretKey secretKey = cofreChave.recuperarChave(recurso.getId());

			final InputStreamCopiaSeguranca inputStream = descompactadorZip.recuperarRecurso(recurso, secretKey);
			// No hash is ever set on this Recurso, so the comparison is turned off before any
			// reading starts.
			inputStream.setValidarHash(false);
			final Unmarshaller umaUnmarshaller = JAXBContext.newInstance(Metadados.class).createUnmarshaller();

			final Metadados metadados = (Metadados) umaUnmarshaller.unmarshal(inputStream);
			inputStream.close();

			return metadados;

		} catch (final JAXBException erro) {
			throw new ExcecaoCopiaSeguranca("Erro ao recuperar arquivo de controle.", erro);
		}
	}

	/**
	 * Obtem um determinado recurso de uma copia de seguranca criptografada
	 * 
	 * @param id
	 *            identificador do recurso dentro da copia criptografada
	 * @return o {@link Recurso} ou null se nao existir
	 */
	public Recurso getRecurso(String id) {
		return recursos.get(id);
	}

	/**
	 * Obtem uma coleção de recursos existentes em uma copia de seguranca criptografada
	 * 
	 * @return arquivos existentes dentro da copia criptografada
	 */
	public Collection<Recurso> getRecursos() {
		// A live view of the map, not a copy.
		return recursos.values();
	}

	public InputStream restaurarRecurso(String id) {
		final Recurso recurso = recursos.get(id);
		if (recurso == null) {
			throw new ExcecaoCopiaSeguranca(String.format(ERRO_RECURSO, id));
		}
		// The key is fetched only for encrypted resources and stays null otherwise.
		SecretKey secretKey = null;
		if (recurso.isCriptografado()) {
			secretKey = cofreChave.recuperarChave(recurso.getId());
		}

		return descompactadorZip.recuperarRecurso(recurso, secretKey);

	}

	public InputStream restaurarRecurso(String id, OutputStream outputStream) {

		final Recurso recurso = recursos.get(id);
		if (recurso == null) {
			throw new ExcecaoCopiaSeguranca(String.format(ERRO_RECURSO, id));
		}
		SecretKey secretKey = null;
		if (recurso.isCriptografado()) {
			secretKey = cofreChave.recuperarChave(recurso.getId());
		}

		return descompactadorZip.recuperarRecurso(recurso, secretKey, outputStream);
	}

	public void restaurarRecurso(String id, String caminhoSaida) throws IOException {

		// The resource is looked up before the file is created, so an unknown id throws without
		// creating or truncating the output file.
		try (InputStream inputStream = restaurarRecurso(id)) {
			final byte[] buffer = new byte[Constantes.TAMANHO_BUFFER];

			final File file = new File(caminhoSaida);

			try (FileOutputStream output = new FileOutputStream(file)) {

				int bytesLidos;
				// Reading until -1 is what triggers the hash comparison in the input stream; a
				// mismatch throws ExcecaoArquivoCorrompido with the earlier chunks already written
				// to the file.
				while ((bytesLidos = inputStream.read(buffer)) != -1) {
					output.write(buffer, 0, bytesLidos);
				}
			}
		}

	}

	public void restaurarRecurso(String id, OutputStream... outputStreams) throws IOException {
		final Recurso recurso = recursos.get(id);
		if (recurso == null) {
			throw new ExcecaoCopiaSeguranca(String.format(ERRO_RECURSO, id));
		}
		SecretKey secretKey = null;
		if (recurso.isCriptografado()) {
			secretKey = cofreChave.recuperarChave(recurso.getId());
		}

		descompactadorZip.recuperarRecurso(recurso, secretKey, outputStreams);
	}

	public void restaurarRecurso(String id, IMostrarProgresso mostrarProgresso, OutputStream... outputStreams) throws IOException,
			ExcecaoAcaoProgressiva, ExcecaoProcessoCanceladoOuFechado {
		final Recurso recurso = recursos.get(id);
		if (recurso == null) {
			throw new ExcecaoCopiaSeguranca(String.format(ERRO_RECURSO, id));
		}
		SecretKey secretKey = null;
		if (recurso.isCriptografado()) {
			secretKey = cofreChave.recuperarChave(recurso.getId());
		}

		descompactadorZip.recuperarRecursoComProgresso(recurso, secretKey, mostrarProgresso, outputStreams);
	}

	public boolean contemRecurso(String id) {
		// An unknown id answers false without touching the zip; for a listed id DescompactadorZip
		// decides.
		final Recurso recurso = recursos.get(id);
		if (recurso == null) {
			return false;
		}
		return descompactadorZip.contemRecurso(recurso);
	}

	public void fechar() throws IOException {
		descompactadorZip.fechar();
	}

}
