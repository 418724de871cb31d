/*
 * Reads resources back from a backup ZIP that is opened once in the constructor and shared by all
 * calls. Each lookup finds the entry whose name equals the resource id.
 * getInputStreamSemCriptografia returns the raw entry stream, while the recuperarRecurso variants
 * wrap the entry in InputStreamCopiaSeguranca with the resource, its secret key and the entry
 * size. They then either return that stream or copy it to outputs, directly or under a
 * ControleProgresso. fechar closes the ZipFile, which also closes the entry streams obtained from
 * it.
 */
package br.gov.tordetra.copiaseguranca;

import br.gov.tordetra.comum.progresso.ControleProgresso;
import br.gov.tordetra.comum.progresso.IMostrarProgresso;
import br.gov.tordetra.comum.progresso.excecao.ExcecaoAcaoProgressiva;
import br.gov.tordetra.comum.progresso.excecao.ExcecaoProcessoCanceladoOuFechado;
import br.gov.tordetra.copiaseguranca.bean.Recurso;
import br.gov.tordetra.copiaseguranca.excecao.ExcecaoCopiaSeguranca;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.SecretKey;

public class DescompactadorZip  {

	private ZipFile zipFile = null;

	public DescompactadorZip(String arquivoOrigem) {
		try {
			zipFile = new ZipFile(arquivoOrigem);
		} catch (IOException e) {

			// Any IOException, such as a missing file or one that is not a ZIP, becomes
			// ExcecaoCopiaSeguranca.
			throw new ExcecaoCopiaSeguranca(String.format("Erro ao abrir o arquivo de cópia de segurança (%s) ", arquivoOrigem));
		}
	}

	public InputStream getInputStreamSemCriptografia(String nomeRecurso) throws IOException{

		ZipEntry zipEntry = zipFile.getEntry(nomeRecurso);
		if (zipEntry == null) {
			throw new ExcecaoCopiaSeguranca(String.format("Recurso não encontrado (%s) ", nomeRecurso));
		}
		return zipFile.getInputStream(zipEntry);
	}

	public InputStreamCopiaSeguranca recuperarRecurso(Recurso recurso, SecretKey secretKey) {

		ZipEntry zipEntry = zipFile.getEntry(recurso.getId());
		if (zipEntry == null) {
			throw new ExcecaoCopiaSeguranca(String.format("Recurso não encontrado (%s) ", recurso.getId()));
		}
		try {
			// getSize is the uncompressed size recorded for the entry, or -1 if it is unknown. Any
			// failure while building the stream becomes ExcecaoCopiaSeguranca.
			return new InputStreamCopiaSeguranca(zipFile.getInputStream(zipEntry), recurso, secretKey, zipEntry.getSize());
			
		} catch (Exception e) {
			throw new ExcecaoCopiaSeguranca(String.format("Erro ao recuperar recurso (%s) ", recurso.getId()));
		}
	}

	/**
	 * Java picks this fixed-arity overload for a call with exactly one OutputStream, so such a
	 * call only returns a stream and copies nothing. The copying varargs overload is reached with
	 * two or more outputs or with an explicit array.
	 */
	public InputStreamCopiaSeguranca recuperarRecurso(Recurso recurso, SecretKey secretKey, OutputStream outputStream) {

		ZipEntry zipEntry = zipFile.getEntry(recurso.getId());
		if (zipEntry == null) {
			throw new ExcecaoCopiaSeguranca(String.format("Recurso não encontrado (%s) ", recurso.getId()));
		}
		try {
			return new InputStreamCopiaSeguranca(zipFile.getInputStream(zipEntry), recurso, secretKey, zipEntry.getSize(), outputStream);
			
		} catch (Exception e) {
			throw new ExcecaoCopiaSeguranca(String.format("Erro ao recuperar recurso (%s) ", recurso.getId()));
		}
	}
	
	/**
	 * Copies the content read through InputStreamCopiaSeguranca to every output in TAMANHO_BUFFER
	 * chunks, then closes the input and every output, including the caller's, also on an error.
	 */
	public void recuperarRecurso(Recurso recurso, SecretKey secretKey, OutputStream... outputStreans) throws IOException {

		ZipEntry zipEntry = zipFile.getEntry(recurso.getId());
		if (zipEntry == null) {
			throw new ExcecaoCopiaSeguranca(String.format("Recurso não encontrado (%s) ", recurso.getId()));
		}
		InputStreamCopiaSeguranca inputStream = new InputStreamCopiaSeguranca(zipFile.getInputStream(zipEntry), recurso, secretKey, zipEntry.getSize());
		
		byte[] bufferArray = new byte[Constantes.TAMANHO_BUFFER];
		int bytesLidos = 0;				
		try {
			// With an empty array the entry is still read to the end and then closed.
			while ((bytesLidos = inputStream.read(bufferArray)) != -1) {
				for (OutputStream outputStream : outputStreans) {
					outputStream.write(bufferArray, 0, bytesLidos);
				}
			}
		} finally {
			inputStream.close();
			for (OutputStream outputStream : outputStreans) {
				outputStream.close();
			}
		}

	}


	public void recuperarRecursoComProgresso(Recurso recurso, SecretKey secretKey, 
			IMostrarProgresso mostrarProgresso, OutputStream... outputStreans) throws IOException, ExcecaoAcaoProgressiva, ExcecaoProcessoCanceladoOuFechado  {

		ZipEntry zipEntry = zipFile.getEntry(recurso.getId());
		if (zipEntry == null) {
			throw new ExcecaoCopiaSeguranca(String.format("Recurso não encontrado (%s) ", recurso.getId()));
		}
		InputStreamCopiaSeguranca inputStream = new InputStreamCopiaSeguranca(zipFile.getInputStream(zipEntry), recurso, secretKey, zipEntry.getSize());
		CopiaStreamAcaoProgressiva copiaStreamAcaoProgressiva = new CopiaStreamAcaoProgressiva(recurso, inputStream, outputStreans);
		ControleProgresso controleProgresso = new ControleProgresso(copiaStreamAcaoProgressiva, mostrarProgresso);
		// CopiaStreamAcaoProgressiva.run closes the input and the outputs.
		controleProgresso.iniciar();
	}

	/**
	 * Checks only that an entry named by the id exists, not that it can be read or decrypted.
	 */
	public boolean contemRecurso(Recurso recurso) {

		ZipEntry zipEntry = zipFile.getEntry(recurso.getId());
		if (zipEntry == null) return false;
		else return true;
	}

	public void fechar() throws IOException{
		zipFile.close();
	}
}
