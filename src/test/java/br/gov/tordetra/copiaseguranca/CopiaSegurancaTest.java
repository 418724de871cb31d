/*
 * Exercises the backup library end to end: archives are built with CopiaSeguranca from files,
 * input streams and a returned output stream, then read back with RestauracaoCopiaSeguranca and
 * compared byte for byte. Each test works in its own TemporaryFolder, so fixed names such as
 * "copia.zip" never collide across tests. Mostrador plays the progress screen, recording
 * percentages and optionally reporting cancellation, while its latch lets slow streams hold back
 * until the screen has been polled. Helpers generate reproducible content, write files, and build
 * or tamper with archives.
 */
package br.gov.tordetra.copiaseguranca;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.gov.tordetra.comum.progresso.IMostrarProgresso;
import br.gov.tordetra.comum.progresso.InputStreamComProgresso;
import br.gov.tordetra.comum.progresso.excecao.ExcecaoProcessoCanceladoOuFechado;
import br.gov.tordetra.copiaseguranca.bean.Recurso;
import br.gov.tordetra.copiaseguranca.excecao.ExcecaoArquivoCorrompido;
import br.gov.tordetra.copiaseguranca.excecao.ExcecaoCopiaSeguranca;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CopiaSegurancaTest {

	/**
	 * Password used by most archives; a different password is expected to be rejected when the
	 * archive is opened.
	 */
	private static final char[] SENHA = "segredo".toCharArray();

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	@Test
	public void copiaListaERestauraCadaRecurso() throws Exception {
		// dados seeds Random with the size, so each array is reproducible and differing sizes give
		// each resource distinct content.
		byte[] a = dados(20001), b = dados(15000), c = dados(9000), d = dados(100016);
		File arquivoA = gravar("a.bin", a), arquivoB = gravar("b.bin", b);
		String destino = caminho("copia.zip");

		CopiaSeguranca copia = new CopiaSeguranca(destino, SENHA);
		// Resources mix the encrypt flag (true for a, c, d; false for b) so both storage paths are
		// read back below.
		copia.adicionarRecurso(arquivoA.getPath(), "bin", "a", true);
		copia.adicionarRecurso(arquivoB.getPath(), "bin", "b", false);
		copia.adicionarRecurso(new ByteArrayInputStream(c), "bin", "c", true);
		// The returned stream must be closed before criarCopiaSeguranca, which is why it sits in
		// try-with-resources.
		try (OutputStream saida = copia.adicionarRecurso("txt", "d", true)) {
			// O encriptador guarda 5 bytes da primeira escrita para a segunda.
			saida.write(d, 0, 13);
			// Splitting at 13 makes the second write start while bytes from the first are still
			// held back.
			saida.write(d, 13, d.length - 13);
		}
		copia.criarCopiaSeguranca();

		RestauracaoCopiaSeguranca restauracao = new RestauracaoCopiaSeguranca(destino, SENHA);
		Map<String, Recurso> recursos = new HashMap<>();
		for (Recurso recurso : restauracao.getRecursos()) {
			recursos.put(recurso.getId(), recurso);
		}
		// The listing holds the metadata entry as well as the four added resources.
		assertEquals(new HashSet<>(Arrays.asList("a", "b", "c", "d", Constantes.METADADOS_XML)), recursos.keySet());
		assertEquals("txt", recursos.get("d").getTipo());
		assertEquals(d.length, recursos.get("d").getTamanho());
		// Compared against the sha1 helper's format: 40 uppercase hex digits.
		assertEquals(sha1(d), recursos.get("d").getHashSha1());
		assertTrue(restauracao.contemRecurso("a"));
		assertFalse(restauracao.contemRecurso("x"));

		assertArrayEquals(a, restauracao.restaurarRecurso("a").readAllBytes());

		restauracao.restaurarRecurso("b", caminho("b.saida"));
		assertArrayEquals(b, Files.readAllBytes(new File(caminho("b.saida")).toPath()));

		ByteArrayOutputStream saida1 = new ByteArrayOutputStream(), saida2 = new ByteArrayOutputStream();
		// Both output streams must each receive the full content.
		restauracao.restaurarRecurso("c", saida1, saida2);
		assertArrayEquals(c, saida1.toByteArray());
		assertArrayEquals(c, saida2.toByteArray());

		ByteArrayOutputStream copiaLida = new ByteArrayOutputStream();
		// copiaLida is checked only after the returned stream has been read to the end.
		assertArrayEquals(d, restauracao.restaurarRecurso("d", copiaLida).readAllBytes());
		assertArrayEquals(d, copiaLida.toByteArray());
		restauracao.fechar();
	}

	@Test
	public void copiaComProgressoMostraOProgressoOuCancela() throws Exception {
		byte[] a = dados(200000);
		String destino = caminho("copia.zip");
		CopiaSeguranca copia = new CopiaSeguranca(destino);
		copia.adicionarRecurso(new FluxoComProgresso(a), "bin", "a", true);
		Mostrador mostrador = new Mostrador(false);
		copia.criarCopiaSeguranca(mostrador);
		// ControleProgresso shows progress once more after the worker thread ends, so the last
		// recorded value reflects completion.
		assertEquals(Integer.valueOf(100), mostrador.progressos.get(mostrador.progressos.size() - 1));
		RestauracaoCopiaSeguranca restauracao = new RestauracaoCopiaSeguranca(destino);
		assertArrayEquals(a, restauracao.restaurarRecurso("a").readAllBytes());
		restauracao.fechar();

		String cancelada = caminho("cancelada.zip");
		copia = new CopiaSeguranca(cancelada);
		Mostrador cancelador = new Mostrador(true);
		copia.adicionarRecurso(new FluxoComProgresso(a) {
			@Override
			public int read(byte[] b, int inicio, int tamanho) {
				// Each read blocks until the screen has been polled, so the cancellation is seen
				// before all 200000 bytes are copied.
				cancelador.esperarConsulta();
				return super.read(b, inicio, tamanho);
			}
		}, "bin", "a", false);
		try {
			copia.criarCopiaSeguranca(cancelador);
			fail();
		} catch (ExcecaoProcessoCanceladoOuFechado e) {
			// A cancelled copy must leave no file at the destination.
			assertFalse(new File(cancelada).exists());
		}
	}

	@Test
	public void restauracaoComProgressoEntregaOsBytesOuCancela() throws Exception {
		byte[] a = dados(200000);
		RestauracaoCopiaSeguranca restauracao = new RestauracaoCopiaSeguranca(copiar(a, true), SENHA);
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		restauracao.restaurarRecurso("a", new Mostrador(false), saida);
		assertArrayEquals(a, saida.toByteArray());

		Mostrador cancelador = new Mostrador(true);
		OutputStream saidaLenta = new OutputStream() {
			@Override
			public void write(int b) {
				// Blocks on every byte written until the first poll, so restoration cannot finish
				// before the cancel arrives.
				cancelador.esperarConsulta();
			}
		};
		try {
			restauracao.restaurarRecurso("a", cancelador, saidaLenta);
			fail();
		} catch (ExcecaoProcessoCanceladoOuFechado e) {
			restauracao.fechar();
		}
	}

	@Test
	public void errosVerificadosAoAdicionarRecursos() throws Exception {
		File existente = gravar("existente.bin", dados(10));
		try {
			// The destination must not already exist.
			new CopiaSeguranca(existente.getPath());
			fail();
		} catch (ExcecaoCopiaSeguranca e) {
		}

		CopiaSeguranca copia = new CopiaSeguranca(caminho("copia.zip"));
		try {
			copia.adicionarRecurso(caminho("ausente.bin"), "bin", "a", false);
			fail();
		} catch (ExcecaoCopiaSeguranca e) {
		}
		copia.adicionarRecurso(existente.getPath(), "bin", "a", false);
		try {
			// A duplicate id is rejected even when it comes from a different kind of source.
			copia.adicionarRecurso(new ByteArrayInputStream(dados(10)), "bin", "a", false);
			fail();
		} catch (ExcecaoCopiaSeguranca e) {
		}
		// Releases the sources already added without creating any archive.
		copia.fecharRecursos();
	}

	@Test
	public void saidaDeRecursoAbertaImpedeACopiaERemoveOArquivo() throws Exception {
		String destino = caminho("copia.zip");
		CopiaSeguranca copia = new CopiaSeguranca(destino);
		// The stream is written to but never closed.
		copia.adicionarRecurso("txt", "d", true).write(dados(100));
		try {
			copia.criarCopiaSeguranca();
			fail();
		} catch (ExcecaoCopiaSeguranca e) {
			assertFalse(new File(destino).exists());
		}
	}

	@Test
	public void errosVerificadosNaRestauracao() throws Exception {
		// Unencrypted content, so the tampered entry below holds the resource bytes directly.
		String destino = copiar(dados(20000), false);
		try {
			new RestauracaoCopiaSeguranca(destino, "errada".toCharArray());
			fail();
		} catch (ExcecaoCopiaSeguranca e) {
		}

		RestauracaoCopiaSeguranca restauracao = new RestauracaoCopiaSeguranca(destino, SENHA);
		try {
			restauracao.restaurarRecurso("x");
			fail();
		} catch (ExcecaoCopiaSeguranca e) {
		}
		restauracao.fechar();

		// Flipping one bit of entry "a" must be detected when the resource is read, on both the
		// plain and the progress path.
		restauracao = new RestauracaoCopiaSeguranca(alterarEntrada(destino, "a"), SENHA);
		try {
			restauracao.restaurarRecurso("a").readAllBytes();
			fail();
		} catch (ExcecaoArquivoCorrompido e) {
		}
		try {
			restauracao.restaurarRecurso("a", new Mostrador(false), new ByteArrayOutputStream());
			fail();
		} catch (ExcecaoArquivoCorrompido e) {
		}
		restauracao.fechar();
	}

	/**
	 * Tela de progresso de teste: guarda o que lhe é mostrado e cancela quando pedido.
	 */
	private static class Mostrador implements IMostrarProgresso {
		final List<Integer> progressos = new ArrayList<>();
		/**
		 * Count of one: the first poll releases every waiter and later countDown calls change
		 * nothing.
		 */
		final CountDownLatch consultado = new CountDownLatch(1);
		final boolean cancelar;

		Mostrador(boolean cancelar) {
			this.cancelar = cancelar;
		}

		@Override
		public void mostrarProgresso(Object objetoProcessado, int progresso) {
			progressos.add(progresso);
		}

		@Override
		public boolean isCanceladoOuFechado() {
			// Counts down before answering, so a waiting stream resumes whether or not the screen
			// cancels.
			consultado.countDown();
			return cancelar;
		}

		/**
		 * Espera a tela ser consultada, para que o cancelamento chegue antes do fim da cópia.
		 */
		void esperarConsulta() {
			try {
				consultado.await();
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the caller can still see it.
				Thread.currentThread().interrupt();
			}
		}
	}

	private static class FluxoComProgresso extends InputStreamComProgresso {
		private final ByteArrayInputStream dados;
		private final int total;

		FluxoComProgresso(byte[] dados) {
			this.dados = new ByteArrayInputStream(dados);
			this.total = dados.length;
		}

		@Override
		public int read() {
			return dados.read();
		}

		@Override
		public int read(byte[] b, int inicio, int tamanho) {
			return dados.read(b, inicio, tamanho);
		}

		@Override
		public int obterProgresso() {
			// Percentage of bytes consumed: with total 200000 and 150000 still available, 50000 *
			// 100 / 200000 = 25.
			return (total - dados.available()) * 100 / total;
		}
	}

	/**
	 * Cria uma cópia de segurança, protegida por SENHA, com um só recurso, "a".
	 */
	private String copiar(byte[] conteudo, boolean criptografado) throws Exception {
		String destino = caminho("copia.zip");
		CopiaSeguranca copia = new CopiaSeguranca(destino, SENHA);
		copia.adicionarRecurso(new ByteArrayInputStream(conteudo), "bin", "a", criptografado);
		copia.criarCopiaSeguranca();
		return destino;
	}

	/**
	 * Copia a cópia de segurança trocando um bit da entrada do recurso.
	 */
	private String alterarEntrada(String origem, String id) throws Exception {
		String alterada = caminho("alterada.zip");
		// Rewrites every entry, in the source's order, into a new archive.
		try (ZipFile zip = new ZipFile(origem); ZipOutputStream saida = new ZipOutputStream(new FileOutputStream(alterada))) {
			for (ZipEntry entrada : Collections.list(zip.entries())) {
				byte[] conteudo = zip.getInputStream(entrada).readAllBytes();
				if (entrada.getName().equals(id)) {
					// Flips the lowest bit of the first stored byte.
					conteudo[0] ^= 1;
				}
				// A fresh entry carrying only the name lets ZipOutputStream recompute the size and
				// CRC, so the archive stays a valid zip and only the content differs.
				saida.putNextEntry(new ZipEntry(entrada.getName()));
				saida.write(conteudo);
			}
		}
		return alterada;
	}

	private static byte[] dados(int tamanho) {
		byte[] dados = new byte[tamanho];
		// Seeding with the size keeps the content identical between runs.
		new Random(tamanho).nextBytes(dados);
		return dados;
	}

	private static String sha1(byte[] dados) throws Exception {
		// Signum 1 makes the digest read as unsigned; %040X pads with leading zeros to 40
		// uppercase hex digits.
		return String.format("%040X", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(dados)));
	}

	private File gravar(String nome, byte[] conteudo) throws Exception {
		// newFile fails if the name already exists in the folder.
		File arquivo = pasta.newFile(nome);
		Files.write(arquivo.toPath(), conteudo);
		return arquivo;
	}

	private String caminho(String nome) {
		// Only builds the path; nothing is created, so the library itself must create the file.
		return new File(pasta.getRoot(), nome).getPath();
	}
}
