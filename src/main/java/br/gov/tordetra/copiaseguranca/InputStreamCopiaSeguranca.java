/*
 * Serves the bytes of one backup resource from a wrapped stream, decrypting them first when the
 * resource is marked encrypted, feeding every plain byte to a SHA-1 hash and, when the wrapped
 * stream runs out, checking that hash against the one stored on the resource. Reads go from
 * read(byte[], int, int) to getBytes, which hands out bytes from a plain buffer and calls
 * carregaBufferBytesDisponiveis to refill it chunk by chunk. Bytes handed out are counted for
 * available and obterProgresso and, when a mirror output stream was given, written to it as well.
 * The hash is checked only if the reader goes on until end of stream.
 */
package br.gov.tordetra.copiaseguranca;

import br.gov.tordetra.comum.infra.log.LoggerComponente;
import br.gov.tordetra.comum.progresso.InputStreamComProgresso;
import br.gov.tordetra.copiaseguranca.bean.Recurso;
import br.gov.tordetra.copiaseguranca.excecao.ExcecaoArquivoCorrompido;
import br.gov.tordetra.copiaseguranca.util.Encriptador;
import br.gov.tordetra.copiaseguranca.util.Hash;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;

import javax.crypto.SecretKey;

public class InputStreamCopiaSeguranca extends InputStreamComProgresso {

    /**
     * The plain buffer is larger than the encrypted chunk because one decryption step may also
     * release bytes the cipher held back from the chunk before.
     */
    private static final int TAMANHO_BUFFER = 6 * 1024;

    private static final int TAMANHO_BUFFER_CRIPTORGRAFADO = 5 * 1024;

    private byte[] bufferBytesDisponiveis = new byte[TAMANHO_BUFFER];

    private byte[] bufferBytesCriptografado = new byte[TAMANHO_BUFFER_CRIPTORGRAFADO];

    /**
     * Start and count of the bytes in bufferBytesDisponiveis not yet handed out; every refill
     * writes from position 0 and resets the start to 0.
     */
    private int inicioBytesDisponiveis = 0;

    private int qtdBytesDisponiveis = 0;

    /**
     * Set once the wrapped stream ends; from then on no refill happens, so the hash is compared
     * only once.
     */
    private boolean fimBytesRecurso = false;

    private InputStream inputStream;

    private OutputStream outputStream;

    private Recurso recurso;

    private Encriptador encriptador;

    private Hash hash;

    private float totalbytesRecuso = 0;

    private int totalbytesLidos = 0;

    private boolean validarHash = true;

    public InputStreamCopiaSeguranca(InputStream inputStream, Recurso recurso, SecretKey secretKey, long totalbytes) {
        super();
        this.totalbytesRecuso = totalbytes;
        this.inputStream = inputStream;
        this.recurso = recurso;
        this.hash = new Hash(Hash.PROV_SUN, Hash.ALG_SHA1);

        // The key is used only here, so it may be null for a plain resource.
        if (recurso.isCriptografado()) {
            encriptador = new Encriptador();
            encriptador.inicializarDecriptorgrafia(secretKey);
        }
    }

    public InputStreamCopiaSeguranca(InputStream inputStream, Recurso recurso, SecretKey secretKey, long totalbytes,
        OutputStream outputStream) {
        this(inputStream, recurso, secretKey, totalbytes);
        this.outputStream = outputStream;
    }

    @Override
    public int read() throws IOException {
        final byte[] b = new byte[1];
        final int bytesLidos = read(b);
        if (bytesLidos > 0) {
            // Masks to 0..255 so a byte such as 0xff, which is -1 as a Java byte, is not mistaken
            // for end of stream.
            return b[0] & 0xff;
        } else {
            return -1;
        }
    }

    @Override
    public int available() throws IOException {

        return (int) this.totalbytesRecuso - totalbytesLidos;
    }

    @Override
    public void close() throws IOException {
        inputStream.close();
        if (outputStream != null) {
            outputStream.close();
        }
    }

    @Override
    public synchronized void mark(int readlimit) {

        // Mark and reset act on the wrapped stream only; the buffer, cipher and hash state held
        // here are left as they are.
        inputStream.mark(readlimit);

    }

    /**
     * @see java.io.InputStream#markSupported()
     */
    @Override
    public boolean markSupported() {

        return inputStream.markSupported();

    }

    /**
     * @see java.io.InputStream#read(byte[], int, int)
     */
    @Override
    public int read(byte[] bufferDestino, int inicioDestino, int qtdBytesDestino) throws IOException {

        final int qtdbytes = getBytes(bufferDestino, inicioDestino, qtdBytesDestino);
        if (qtdbytes > 0 || qtdBytesDestino == 0) {
            // Only the bytes actually handed out are counted and mirrored, so the mirror stream
            // gets exactly what the reader gets.
            totalbytesLidos = totalbytesLidos + qtdbytes;
            if (outputStream != null) {
                outputStream.write(bufferDestino, inicioDestino, qtdbytes);
            }
            return qtdbytes;
        }
        // A zero from getBytes on a non-empty request becomes -1, the end-of-stream signal. A
        // zero-length request answers 0 above, as InputStream says.
        return -1;
    }

    /**
     * @see java.io.InputStream#read(byte[])
     */
    @Override
    public int read(byte[] b) throws IOException {

        return this.read(b, 0, b.length);
    }

    /**
     * @see java.io.InputStream#reset()
     */
    @Override
    public synchronized void reset() throws IOException {
        inputStream.reset();

    }

    /**
     * Skips by reading, so the skipped bytes go through decryption, the hash and the output stream
     * like any read.
     * 
     * @see java.io.InputStream#skip(long)
     */
    @Override
    public long skip(long quantidade) throws IOException {
        return super.skip(quantidade);
    }

    /**
     * @see java.lang.Object#equals(Object)
     */
    @Override
    public boolean equals(Object obj) {
        return inputStream.equals(obj);
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return inputStream.hashCode();
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return inputStream.toString();
    }

    @Override
    public int obterProgresso() {
        try {
            // Example: 3072 of 6144 bytes read gives 0.5, then 50. A total of zero throws nothing
            // in floating point: NaN, with nothing read, casts to 0, and infinity casts to
            // Integer.MAX_VALUE.
            final double d = (double) this.totalbytesLidos / this.totalbytesRecuso;
            final double progresso = d * 100;

            return (int) progresso;
        } catch (final Exception erro) {
            LoggerComponente.getLogger().log(Level.WARNING, "Erro no cálculo do progresso.", erro);
            return 100;
        }
    }

    private int getBytes(byte[] bufferDestino, int inicioDestino, int qtdBytesDestino) throws IOException {
        // Three cases: the buffer covers the request; the resource has ended, so what is left is
        // returned, or 0; or the buffer is drained, refilled and the rest asked for again by
        // recursion. Example, plain resource, 10000 bytes asked with 2000 buffered: 2000 are
        // copied and 6144 loaded, the recursive call for 8000 copies those 6144 and loads again,
        // and the next call takes the last 1856.
        if (qtdBytesDisponiveis >= qtdBytesDestino) {

            System.arraycopy(bufferBytesDisponiveis, inicioBytesDisponiveis, bufferDestino, inicioDestino,
                qtdBytesDestino);

            qtdBytesDisponiveis = qtdBytesDisponiveis - qtdBytesDestino;
            inicioBytesDisponiveis = inicioBytesDisponiveis + qtdBytesDestino;
            return qtdBytesDestino;
        } else {
            if (fimBytesRecurso) {
                if (qtdBytesDisponiveis > 0) {

                    System.arraycopy(bufferBytesDisponiveis, inicioBytesDisponiveis, bufferDestino, inicioDestino,
                        qtdBytesDisponiveis);

                    final int qtdBytesTemp = qtdBytesDisponiveis;
                    qtdBytesDisponiveis = 0;
                    inicioBytesDisponiveis = 0;
                    return qtdBytesTemp;
                } else {
                    return 0;
                }
            } else {
                System.arraycopy(bufferBytesDisponiveis, inicioBytesDisponiveis, bufferDestino, inicioDestino,
                    qtdBytesDisponiveis);

                // Saved first because the refill overwrites qtdBytesDisponiveis.
                final int qtdBytesCopiados = qtdBytesDisponiveis;

                carregaBufferBytesDisponiveis();

                return qtdBytesCopiados + getBytes(bufferDestino, inicioDestino + qtdBytesCopiados,
                    qtdBytesDestino - qtdBytesCopiados);
            }
        }
    }

    private void carregaBufferBytesDisponiveis() throws IOException {
        inicioBytesDisponiveis = 0;

        if (recurso.isCriptografado()) {

            // Reads at most one 5 KB encrypted chunk; the plain bytes it yields go into the plain
            // buffer from position 0.
            final int bytesLidos = inputStream.read(bufferBytesCriptografado, 0, bufferBytesCriptografado.length);
            if (bytesLidos > 0) {

                final int bytesDecrip = encriptador.atualizar(bufferBytesCriptografado, 0, bytesLidos,
                    bufferBytesDisponiveis, 0);

                // The hash covers the plain bytes, matching OutPutStreamCopiaSeguranca, which
                // hashes the data it is given before encrypting it.
                hash.atualizar(bufferBytesDisponiveis, 0, bytesDecrip);

                // atualiza o total de bytes disponiveis
                qtdBytesDisponiveis = bytesDecrip;
            } else {

                this.fimBytesRecurso = true;

                // At end of input the cipher's final step releases the bytes it still held; they
                // are hashed before the hash is compared.
                final byte bufferFinal[] = encriptador.finalizar();

                System.arraycopy(bufferFinal, 0, bufferBytesDisponiveis, 0, bufferFinal.length);

                hash.atualizar(bufferFinal, 0, bufferFinal.length);

                if (this.validarHash) {
                    // A mismatch throws before the last bytes are made available, so the reader
                    // never receives the final chunk of a resource whose hash differs.
                    if (!hash.gerarHashString().equals(recurso.getHashSha1())) {
                        throw new ExcecaoArquivoCorrompido(String.format("Hash inválido.(%s)", recurso.getId()));
                    }
                }
                qtdBytesDisponiveis = bufferFinal.length;
            }
        } else {
            final int bytesLidos = inputStream.read(bufferBytesDisponiveis, 0, bufferBytesDisponiveis.length);

            // A read of -1 leaves qtdBytesDisponiveis at -1; getBytes then takes the ended branch,
            // where a count below 1 returns 0.
            if (bytesLidos <= 0) {
                fimBytesRecurso = true;

                if (this.validarHash) {
                    if (!hash.gerarHashString().equals(recurso.getHashSha1())) {
                        throw new ExcecaoArquivoCorrompido(String.format("Hash inválido.(%s)", recurso.getId()));
                    }
                }

            } else {
                hash.atualizar(bufferBytesDisponiveis, 0, bytesLidos);
            }
            qtdBytesDisponiveis = bytesLidos;
        }
    }

    public boolean isValidarHash() {
        return validarHash;
    }

    /**
     * Must be set before reading reaches the end, since the comparison runs during the refill that
     * meets end of stream.
     */
    public void setValidarHash(boolean validarHash) {
        this.validarHash = validarHash;
    }

}
