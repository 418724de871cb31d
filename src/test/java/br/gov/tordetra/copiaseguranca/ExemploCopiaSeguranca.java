package br.gov.tordetra.copiaseguranca;

import br.gov.tordetra.comum.progresso.IMostrarProgresso;
import br.gov.tordetra.copiaseguranca.bean.Recurso;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Exemplo de uso da biblioteca: cria uma cópia de segurança com os arquivos informados,
 * criptografados, lista os seus recursos e restaura cada arquivo em uma pasta, mostrando o
 * progresso.
 * 
 * Uso: ExemploCopiaSeguranca copia.zip pasta arquivo...
 */
public class ExemploCopiaSeguranca {

	public static void main(String[] args) {
		if (args.length < 3) {
			System.err.println("Uso: ExemploCopiaSeguranca <cópia de segurança> <pasta> <arquivo>...");
			System.exit(2);
		}
		// A tela de progresso é parte de quem chama a biblioteca; esta só imprime a porcentagem.
		IMostrarProgresso mostrarProgresso = new IMostrarProgresso() {
			@Override
			public void mostrarProgresso(Object objetoProcessado, int progresso) {
				System.out.println(((Recurso) objetoProcessado).getId() + ": " + progresso + "%");
			}

			@Override
			public boolean isCanceladoOuFechado() {
				return false;
			}
		};
		try {
			CopiaSeguranca copia = new CopiaSeguranca(args[0]);
			for (int i = 2; i < args.length; i++) {
				copia.adicionarRecurso(args[i], "arquivo", new File(args[i]).getName(), true);
			}
			copia.criarCopiaSeguranca();

			RestauracaoCopiaSeguranca restauracao = new RestauracaoCopiaSeguranca(args[0]);
			for (Recurso recurso : restauracao.getRecursos()) {
				System.out.println(recurso.getId() + " " + recurso.getTamanho() + " bytes SHA-1 " + recurso.getHashSha1());
			}
			new File(args[1]).mkdirs();
			for (int i = 2; i < args.length; i++) {
				String id = new File(args[i]).getName();
				restauracao.restaurarRecurso(id, mostrarProgresso, new FileOutputStream(new File(args[1], id)));
			}
			restauracao.fechar();
		} catch (Exception e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}
}
