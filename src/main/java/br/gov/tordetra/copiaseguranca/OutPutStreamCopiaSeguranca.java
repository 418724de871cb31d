/*
 * Writes one resource as an entry of a zip stream, encrypting it with a key generated for it when
 * the resource is marked encrypted, while hashing and counting the plain bytes it is given. The
 * constructor opens the entry and stores the key on the resource; close must come last, since it
 * writes the cipher's final bytes, records size and SHA-1 hash on the resource and closes the
 * entry, leaving the zip stream itself open for further entries.
 */
package br.gov.tordetra.copiaseguranca;

import br.gov.tordetra.copiaseguranca.bean.RecursoStream;
import br.gov.tordetra.copiaseguranca.util.Encriptador;
import br.gov.tordetra.copiaseguranca.util.Hash;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.SecretKey;

public class OutPutStreamCopiaSeguranca extends OutputStream {

    private ZipOutputStream zipOutputStream;

    private RecursoStream recurso;

    private CompactadorZip compactadorZip;

    private Hash hash;

    private Encriptador encriptador = null;

    private int totalBytes = 0;

    private byte bufferArray[] = new byte[Constantes.TAMANHO_BUFFER];

    public OutPutStreamCopiaSeguranca(CompactadorZip compactadorZip, ZipOutputStream zipOutputStream,
        RecursoStream recurso) throws IOException {

        this.zipOutputStream = zipOutputStream;
        this.recurso = recurso;
        this.compactadorZip = compactadorZip;
        final ZipEntry zipEntry = new ZipEntry(this.recurso.getId());

        zipEntry.setMethod(ZipEntry.DEFLATED);

        hash = new Hash(Hash.PROV_SUN, Hash.ALG_SHA1);
        if (recurso.isCriptografado()) {
            encriptador = new Encriptador();
            // A new key is generated for each encrypted resource and set on it for the caller to
            // keep.
            final SecretKey secretKey = encriptador.inicializarCriptografia();
            this.recurso.setSecretKey(secretKey);
        }
        this.zipOutputStream.putNextEntry(zipEntry);
    }

    @Override
    public void close() throws IOException {
        if (recurso.isCriptografado()) {
            // The final cipher bytes must reach the zip before closeEntry, or the entry ends
            // without its last block.
            final byte bytesFinal[] = encriptador.finalizar();
            zipOutputStream.write(bytesFinal, 0, bytesFinal.length);
        }
        // Size and hash describe the plain data the caller wrote, not the encrypted bytes stored
        // in the zip.
        this.recurso.setTamanho(totalBytes);
        this.recurso.setHashSha1(hash.gerarHashString());

        this.compactadorZip.setOutPutStreamAberto(false);
        zipOutputStream.closeEntry();

    }

    /**
     * @see java.io.OutputStream#flush()
     */
    @Override
    public void flush() throws IOException {
        zipOutputStream.flush();
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        write(buffer, 0, buffer.length);
    }

    @Override
    public void write(int b) throws IOException {
        final byte[] buffer = new byte[1];
        buffer[0] = (byte) b;
        write(buffer, 0, 1);
    }

    /**
     * @see java.io.OutputStream#write(byte[], int, int)
     */
    @Override
    public void write(byte[] buffer, int inicio, int tamanho) throws IOException {

        if (!recurso.isCriptografado()) {
            zipOutputStream.write(buffer, inicio, tamanho);
        } else {

            // The cipher may still hold up to 7 bytes of the write before, so the output can be one
            // DES block (8 bytes) longer than this write.
            final byte[] bufferEncArray = getBuffer(tamanho + 8);

            final int bytesEnc = encriptador.atualizar(buffer, inicio, tamanho, bufferEncArray, 0);
            zipOutputStream.write(bufferEncArray, 0, bytesEnc);
        }

        hash.atualizar(buffer, inicio, tamanho);
        // The total is an int, so it wraps past Integer.MAX_VALUE bytes.
        totalBytes = totalBytes + tamanho;
    }

    private byte[] getBuffer(int tamanho) {

        // The buffer only ever grows and is reused across writes.
        if (bufferArray.length < tamanho) {
            bufferArray = new byte[tamanho];
        }
        return bufferArray;
    }
}
