/*
 * Builds a backup archive. Callers register resources under unique ids, from a file path, from an
 * input stream, or by writing to a returned output stream. criarCopiaSeguranca then writes every
 * registered stream into the ZIP through CompactadorZip, records the secret key of each encrypted
 * resource in CofreChave, and appends three control entries. The recursos map is shared by all
 * steps: it drives the copy loop, feeds the metadata XML and decides which streams fecharRecursos
 * closes. On any failure or cancellation the partial archive file is deleted.
 */
package br.gov.tordetra.copiaseguranca;

import br.gov.tordetra.comum.infra.log.LoggerComponente;
import br.gov.tordetra.comum.progresso.IMostrarProgresso;
import br.gov.tordetra.comum.progresso.InputStreamComProgresso;
import br.gov.tordetra.comum.progresso.excecao.ExcecaoProcessoCanceladoOuFechado;
import br.gov.tordetra.copiaseguranca.bean.Metadados;
import br.gov.tordetra.copiaseguranca.bean.Recurso;
import br.gov.tordetra.copiaseguranca.bean.RecursoStream;
import br.gov.tordetra.copiaseguranca.excecao.ExcecaoCopiaSeguranca;
import br.gov.tordetra.copiaseguranca.util.CofreChave;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

public class CopiaSeguranca {

	/**
	 * Keyed by resource id. HashMap iteration order is unspecified, so ZIP entries and metadata
	 * listings don't follow registration order.
	 */
	private Map<String,RecursoStream> recursos = new HashMap<>();	
	private CompactadorZip compactadorZip;
	private String caminhoDestino;
	private CofreChave cofreChave;
	
	/**
	 * An existing destination is refused, and the ZIP file is created at once by CompactadorZip.
	 */
	public CopiaSeguranca(String caminhoDestino, char[] senhaKeytore) throws FileNotFoundException{
		File file = new File(caminhoDestino);
		if(file.exists()){
			
			throw new ExcecaoCopiaSeguranca(String.format("Arquivo já existe no caminho informado (%s). ", caminhoDestino));
			
		}else{
			cofreChave = new CofreChave(senhaKeytore);
			compactadorZip = new CompactadorZip(caminhoDestino);
			this.caminhoDestino = caminhoDestino;	
		}
	}
	
	public CopiaSeguranca(String caminhoDestino) throws FileNotFoundException{
		this(caminhoDestino, Constantes.SENHA_COFRE_PADRAO);
	}

	public Recurso getRecurso(String id){
		return recursos.get(id);
	}
	
	public void adicionarRecurso(String caminhoArquivoOrigem, String tipo, String id, Boolean criptografado){
		
		RecursoStream recurso = criarRecurso(tipo, id, criptografado);

		FileInputStream streamEntrada;
		try {
			// The file is opened at registration and stays open until fecharRecursos. A missing
			// file fails here, before the resource is put in recursos.
			streamEntrada = new FileInputStream(new File(caminhoArquivoOrigem));
		} catch (FileNotFoundException e) {
			throw new ExcecaoCopiaSeguranca(String.format("Arquivo não encontrado (%s). ", caminhoArquivoOrigem), e);
		}
		
		recurso.setStreamEntrada(streamEntrada);			
		recursos.put(id, recurso);
		
	}
	
	public void adicionarRecurso(InputStreamComProgresso streamEntrada, String tipo, String id, Boolean criptografado){
		
		RecursoStream recurso = criarRecurso(tipo, id, criptografado);
		
		recurso.setStreamEntrada(streamEntrada);			
		recursos.put(id, recurso);
		
	}

	public void adicionarRecurso(InputStream streamEntrada, String tipo, String id, boolean criptografado){
		RecursoStream recurso = criarRecurso(tipo, id, criptografado);
		recurso.setStreamEntrada(streamEntrada);
		recursos.put(id, recurso);
		
	}
	
	/**
	 * Opens the ZIP entry right away, so its content is written before any streamed resource. It
	 * has no input stream, so the copy loop writes nothing more for it. While CompactadorZip's
	 * open flag is still set, any further getOutPutStream call throws.
	 */
	public OutPutStreamCopiaSeguranca adicionarRecurso(String tipo, String id, Boolean criptografado)  throws IOException {

		RecursoStream recurso = criarRecurso(tipo, id, criptografado);
		recursos.put(id, recurso);
		
		return compactadorZip.getOutPutStream(recurso);
	}
	
	private RecursoStream criarRecurso(String tipo, String id, Boolean criptografado){

		// Ids serve as map keys and as the names looked up in the ZIP, so a duplicate is rejected:
		// registering id "a" twice throws on the second call.
		if (recursos.containsKey(id)){
			throw new ExcecaoCopiaSeguranca(String.format("Indenficador de recurso duplicado (%s). ", id));		
		}else{
			
			RecursoStream recurso = new RecursoStream();
			recurso.setId(id);
			recurso.setTipo(tipo);
			recurso.setCriptografado(criptografado);
			return recurso;
		}				
	}

	public void criarCopiaSeguranca(IMostrarProgresso mostrarProgresso) throws ExcecaoProcessoCanceladoOuFechado {
		boolean erroOuCancelado = false;
		
		try {
			for (RecursoStream recurso : recursos.values()) {
				
				// The progress path needs both a display and a stream that reports its own
				// progress. A plain InputStream takes the direct copy even when mostrarProgresso
				// is given.
				if (mostrarProgresso != null && recurso.getStreamEntrada() instanceof InputStreamComProgresso){
					//Existe um InputStream que foi passado com um objeto capaz de retornar o progresso da 
					//inputStream; 
					compactadorZip.AdicionarRecursoComProgresso(recurso, mostrarProgresso);
				
				}else{
					//Nao existe um mostrador de progresso.
					compactadorZip.adicionarRecurso(recurso);
				}
				// The key is read only after the entry has been written, and it is stored under
				// the resource id.
				if (recurso.isCriptografado()) {
					cofreChave.inserirChave(recurso.getId(), recurso.getSecretKey());
				}
			}
			incluirArquivosControle();		
				
		} catch (ExcecaoProcessoCanceladoOuFechado e) {
			// Cancellation is rethrown unchanged. Every other exception, including an
			// ExcecaoCopiaSeguranca raised inside the loop, is wrapped by getExcecaoDerivada.
			erroOuCancelado = true;
			throw e;
		} catch (Exception e) {
			erroOuCancelado = true;
			throw getExcecaoDerivada(e);
		} finally{
			// Runs on success too. Streams and the archive are closed before any deletion is
			// tried, and a failed deletion is only logged.
			fecharRecursos();
			// Se houve erro, ou fechamento pelo usuário ou cancelamento, deletar o arquivo de cópia de segurança
			if(erroOuCancelado){
				File file = new File(caminhoDestino);
				try {
					if(!Files.deleteIfExists(file.toPath())){
						LoggerComponente.getLogger().info (String.format("%s não pode ser removido.", caminhoDestino));
					}
				} catch (IOException e) {
					LoggerComponente.getLogger().info(String.format("%s não pode ser removido.", caminhoDestino));
				}
			}
		}
	
	}

	/**
	 * A failing close is logged and the loop goes on, so every input stream and then the archive
	 * get a close attempt.
	 */
	public void fecharRecursos() {
		for (RecursoStream recurso : recursos.values()) {			
			// Recursos gravados via OutputStream nao possuem stream de entrada
			if (recurso.getStreamEntrada() == null) {
				continue;
			}
			try {
				recurso.getStreamEntrada().close();
			} catch (IOException e) {
				LoggerComponente.getLogger().log(Level.INFO, "Erro ao fechar recurso: " + recurso.getId(), e);
			}
		}
		try {
			compactadorZip.fechar();
		} catch (IOException e) {
			LoggerComponente.getLogger().log(Level.INFO, "Erro ao fechar compactadorZip.", e);
		}
	}

	/**
	 * Matches messages by substring. Either disk-full text gives a space message with the cause
	 * attached, and the database inconsistency text gives a message without cause. A null or other
	 * message gives the generic message.
	 */
	private ExcecaoCopiaSeguranca getExcecaoDerivada(Exception e) {
		if (e.getMessage() != null) {
			// Verifica se o disco está cheio.
			if (e.getMessage().contains("There is not enough space on the disk") || e.getMessage().contains("No space left on device")) {
				return new ExcecaoCopiaSeguranca(
						"Erro ao criar cópia de segurança. Não há espaço suficiente para gravar a cópia de segurança.", e);
			} else if (e.getMessage().contains("As informações do banco estão inconsistentes.")) {
				return new ExcecaoCopiaSeguranca(
						"As informações do banco estão inconsistentes. Exclua a escrituração e importe-a novamente.");
			}

		}
		return new ExcecaoCopiaSeguranca("Erro ao criar cópia de segurança.", e);
	}

	/**
	 * Without a display every resource takes the direct copy. A cancellation is logged and
	 * swallowed; the finally block has already deleted the file by then.
	 */
	public void criarCopiaSeguranca() {
		try {
			criarCopiaSeguranca(null);
		} catch (ExcecaoProcessoCanceladoOuFechado e) {
			LoggerComponente.getLogger().log(Level.WARNING, null, e);
		}
	}
	
	/**
	 * Order matters. Each metadata XML is generated before its own entry is put in recursos, so
	 * .metadados.xml lists only the registered resources while .metadados.ctg also lists
	 * .metadados.xml. The keystore stream is generated after the .metadados.ctg key is inserted.
	 * Closing the zip here finishes the archive before fecharRecursos closes it again.
	 */
	private void incluirArquivosControle() throws IOException {
		// Arquivo de metadados normal
		RecursoStream recurso = new RecursoStream();
		recurso.setId(Constantes.METADADOS_XML);
		recurso.setCriptografado(false);
		recurso.setStreamEntrada(criarArquivoMetadados());
		compactadorZip.adicionarRecurso(recurso);
		recursos.put(Constantes.METADADOS_XML, recurso);
		
		// Arquivo de metadados criptografado
		recurso = new RecursoStream();
		recurso.setId(Constantes.METADADOS_CRIPTO);
		recurso.setCriptografado(true);
		recurso.setStreamEntrada(criarArquivoMetadados());
		compactadorZip.adicionarRecurso(recurso);
		cofreChave.inserirChave(recurso.getId(), recurso.getSecretKey());
		recursos.put(Constantes.METADADOS_CRIPTO, recurso);
		
		// Arquivo keystore 
		recurso = new RecursoStream();
		recurso.setId(Constantes.METADADOS_KS);
		recurso.setCriptografado(false);
		recurso.setStreamEntrada(cofreChave.gerarStreamKeyStore());
		compactadorZip.adicionarRecurso(recurso);
		recursos.put(Constantes.METADADOS_KS, recurso);
		
		compactadorZip.fechar();
		
	}
	
	/**
	 * Serializes the metadata entirely in memory with JAXB and returns it as a byte stream. The
	 * listing reflects recursos at the moment of the call.
	 */
	private InputStream  criarArquivoMetadados() throws IOException{

		try {
			Metadados metadadosBean = new Metadados();
			metadadosBean.setDataCriacão(new Date());
			metadadosBean.setVersao(Constantes.VERSAO);
			metadadosBean.setRecursos(new ArrayList<Recurso>(recursos.values()));
			
			JAXBContext jaxbContext = JAXBContext.newInstance(Metadados.class);
			Marshaller marshaller = jaxbContext.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			marshaller.marshal(metadadosBean, outputStream);
			
			ByteArrayInputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());
			outputStream.close();			
			
			return inputStream;
		} catch (JAXBException e) {			
			throw new ExcecaoCopiaSeguranca("Erro ao criar arquivo de controle.", e);
		}
	}
	

}
