/*
 * Copies one input stream to one or more output streams as a progress-tracked action run by
 * ControleProgresso. Progress comes from the input when it is an InputStreamComProgresso. encerrar
 * sets a flag that run checks after each read. I/O errors are registered on the action rather than
 * thrown, and run closes the input and the outputs when it ends.
 */
package br.gov.tordetra.copiaseguranca;

import br.gov.tordetra.comum.progresso.AcaoProgressiva;
import br.gov.tordetra.comum.progresso.InputStreamComProgresso;
import br.gov.tordetra.comum.progresso.excecao.ExcecaoAcaoProgressiva;
import br.gov.tordetra.copiaseguranca.bean.Recurso;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CopiaStreamAcaoProgressiva extends AcaoProgressiva<Recurso, Integer> {
	
	private Recurso recurso;
	private OutputStream[] outputstreans = null;
	private InputStream inputStream;
	private boolean cancelado = false;
	
	public CopiaStreamAcaoProgressiva(Recurso recurso, InputStream inputStream, OutputStream... outputStreans){

		this.recurso = recurso;
		this.outputstreans = outputStreans;
		this.inputStream = inputStream;
	}
	
	/**
	 * Leaves recurso null, so getObjetoProcessado returns null.
	 */
	public CopiaStreamAcaoProgressiva(InputStream inputStream, OutputStream... outputStreans){

		this.outputstreans = outputStreans;
		this.inputStream = inputStream;
	}
	
	
	public void encerrar() {
		cancelado  =true;
	}

	@Override
	public Recurso getObjetoProcessado() {
		return recurso;
	}

	@Override
	public int getProgresso() {
		// A stream that can't report progress is treated as complete.
		int progresso = 100;
		if(inputStream instanceof InputStreamComProgresso){
			progresso = ((InputStreamComProgresso) inputStream).obterProgresso();
		}
		return progresso;
	}

	@Override
	public void run() {
		try {
			
			byte[] bufferArray = new byte[Constantes.TAMANHO_BUFFER];
			int bytesLidos = 0;				
			// The read happens before the cancel check, so the chunk read when cancellation is
			// seen is discarded without being written.
			while ((bytesLidos = inputStream.read(bufferArray)) != -1 && !cancelado) {
				for (OutputStream outputStream : outputstreans) {
					outputStream.write(bufferArray, 0, bytesLidos);
				}
			}		
			
		} catch (IOException e) {
			super.registrarExcecao(new ExcecaoAcaoProgressiva("Erro ao copiar Stream.", e));
		
		} finally {
			
			try {
				inputStream.close();
				for (OutputStream outputStream : outputstreans) {
					outputStream.close();
				}
			} catch (IOException e) {
				
				super.registrarExcecao(new ExcecaoAcaoProgressiva("Erro ao copiar Stream.", e));					
			}
		}
	}

}
