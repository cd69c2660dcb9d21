/*
 * Reads a stream fully into memory and always closes it. It throws an IOException once the data
 * would exceed 8 MiB; exactly 8 MiB is still accepted because the check runs before each write.
 */
package com.branovex.campo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Streams {
    public static byte[] read(InputStream input) throws IOException {
        try (InputStream source = input) {
        ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int read;
        while ((read = source.read(buffer)) != -1) {
            if (output.size() + read > 8 * 1024 * 1024) throw new IOException("Respuesta demasiado grande.");
            output.write(buffer, 0, read);
        } return output.toByteArray(); }
    }
}
