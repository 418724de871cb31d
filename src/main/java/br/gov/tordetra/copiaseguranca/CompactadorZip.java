/*
 * Writes resources into one ZIP archive at a destination path, one entry at a time, through a
 * shared ZipOutputStream. getOutPutStream hands out an OutPutStreamCopiaSeguranca that is given
 * this instance and the shared stream. The outPutStreamAberto flag rejects a second request while
 * the first is still marked open. adicionarRecurso copies a resource's input stream itself, while
 * AdicionarRecursoComProgresso hands the copy to CopiaStreamAcaoProgressiva under a
 * ControleProgresso, and fechar finishes the archive.
 */
package br.gov.tordetra.copiaseguranca;

import br.gov.tordetra.comum.progresso.ControleProgresso;
import br.gov.tordetra.comum.progresso.IMostrarProgresso;
import br.gov.tordetra.comum.progresso.excecao.ExcecaoAcaoProgressiva;
import br.gov.tordetra.comum.progresso.excecao.ExcecaoProcessoCanceladoOuFechado;
import br.gov.tordetra.copiaseguranca.bean.RecursoStream;
import br.gov.tordetra.copiaseguranca.excecao.ExcecaoCopiaSeguranca;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipOutputStream;

public class CompactadorZip {

	private ZipOutputStream zipOutputStream = null;
	
	/**
	 * Guards the shared ZipOutputStream, which writes one entry at a time, so only one output
	 * stream may be marked open; it is set in getOutPutStream and cleared only through
	 * setOutPutStreamAberto.
	 */
	private boolean outPutStreamAberto = false;


	public boolean isOutPutStreamAberto() {
		return outPutStreamAberto;
	}

	public void setOutPutStreamAberto(boolean outPutStreamAberto) {
		this.outPutStreamAberto = outPutStreamAberto;
	}


	public CompactadorZip(String caminhoDestino) throws FileNotFoundException {
		// append is false, so an existing file at the path is truncated; CopiaSeguranca checks for
		// an existing file before calling this.
		zipOutputStream = new ZipOutputStream(new FileOutputStream(caminhoDestino, false));
	}

	public OutPutStreamCopiaSeguranca getOutPutStream(RecursoStream recurso) throws IOException {	
		if(isOutPutStreamAberto()){
			throw new ExcecaoCopiaSeguranca("Existe um outputStream aberto. O mesmo deve ser fechado antes da solicitação de um novo outputStream");
		}
		setOutPutStreamAberto(true);
		return new OutPutStreamCopiaSeguranca(this,this.zipOutputStream, recurso);
	}
	
	public void adicionarRecurso(RecursoStream recurso) throws IOException {
		
		//Se a stream de entrada do recurso for passada diferente de null sera realizado
		//a copia. Para recursos que nao possuem conteudo no arquivo de saida sera apenas criado um par 
		//no xml metadado. 

		if(recurso.getStreamEntrada() != null){		
			OutPutStreamCopiaSeguranca outPutStream = getOutPutStream(recurso);
			byte[] bufferArray = new byte[Constantes.TAMANHO_BUFFER];
			int bytesLidos = 0;
			InputStream streamEntrada = recurso.getStreamEntrada();
			// Each read fills at most TAMANHO_BUFFER (64 KiB), so a 150 KiB input takes at least
			// three writes. The input is not closed here and stays open until its owner closes it.
			while ((bytesLidos = streamEntrada.read(bufferArray)) != -1) {
				outPutStream.write(bufferArray, 0, bytesLidos);
			}
			outPutStream.close();
		}
	}

	public void AdicionarRecursoComProgresso(RecursoStream recurso, IMostrarProgresso mostrarProgresso) throws IOException, ExcecaoAcaoProgressiva, ExcecaoProcessoCanceladoOuFechado {
		
		InputStream streamEntrada = recurso.getStreamEntrada();
		
		if(streamEntrada != null){		
			OutPutStreamCopiaSeguranca outPutStream = getOutPutStream(recurso);
			CopiaStreamAcaoProgressiva copiaStreamAcaoProgressiva = new CopiaStreamAcaoProgressiva(recurso, recurso.getStreamEntrada(), outPutStream);		
			ControleProgresso controleProgresso = new ControleProgresso(copiaStreamAcaoProgressiva, mostrarProgresso);
			// The copy runs inside CopiaStreamAcaoProgressiva.run, which closes both the
			// resource's input and outPutStream when it ends.
			controleProgresso.iniciar();
		}
	}

	public void fechar() throws IOException{
		zipOutputStream.close();
	}
}
