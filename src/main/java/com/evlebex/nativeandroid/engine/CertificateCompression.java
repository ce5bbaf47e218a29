/*
 * Decodes a compressed certificate message body and inflates it with Brotli. The body holds a
 * two-byte algorithm id that must be 2, a three-byte declared length and a compressed block with a
 * three-byte length prefix. The result is a buffer of exactly the declared length.
 */
package com.evlebex.nativeandroid.engine;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.brotli.dec.BrotliInputStream;

public final class CertificateCompression {
    /**
     * Cap of 262144 bytes that applies to both the declared uncompressed length and the compressed
     * block size.
     */
    public static final int MAXIMUM = 256 * 1024;
    private CertificateCompression() {}

    public static byte[] decode(byte[] body) throws IOException {
        byte[] result;
        Tls13.Cursor cursor = new Tls13.Cursor(body);
        if (cursor.number(2) != 2) {
            throw new IOException("TLS_CERT_COMPRESSION_ALGORITHM");
        }
        int length = cursor.number(3);
        if (length < 1 || length > MAXIMUM) {
            throw new IOException("TLS_CERT_COMPRESSION_SIZE");
        }
        byte[] compressed = cursor.vector(3);
        cursor.end();
        if (compressed.length < 1 || compressed.length > MAXIMUM) {
            throw new IOException("TLS_CERT_COMPRESSION_SIZE");
        }
        // The buffer is sized from the declared length, which was already bounded by MAXIMUM, so a
        // large claimed length can never force an allocation above 256 KiB.
        result = new byte[length];
        ByteArrayInputStream source = new ByteArrayInputStream(compressed);
        try (BrotliInputStream brotli = new BrotliInputStream(source)) {
            int filled = 0;
            // The loop is needed because read may return fewer bytes than asked for. A read of
            // zero, or end of stream before the buffer is full, means the data is shorter than
            // declared.
            while (filled < length) {
                int read = brotli.read(result, filled, length - filled);
                if (read <= 0) {
                    throw new IOException("TLS_CERT_COMPRESSION_DATA");
                }
                filled += read;
            }
            // The declared length must match the decompressed data exactly.
            if (brotli.read() != -1 || source.available() != 0) {
                throw new IOException("TLS_CERT_COMPRESSION_DATA");
            }
            return result;
        } catch (RuntimeException exception) {
            throw new IOException("TLS_CERT_COMPRESSION_DATA", exception);
        }
    }
}
