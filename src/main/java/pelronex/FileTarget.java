/*
 * Writes UTF-8 text lines to a file, creating or truncating it when constructed. Each line ends
 * with the platform line separator from newLine. Output is buffered, so it reaches the file only
 * on flush or close. Every call after the constructor rethrows IOException as
 * UncheckedIOException, so callers do not need to declare it.
 */
package pelronex;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * A UTF-8 text file written line by line. Opening creates or truncates the file; I/O errors after
 * that surface as UncheckedIOException.
 */
public class FileTarget {
    private final BufferedWriter out;

    public FileTarget(String path) throws IOException {
        out = Files.newBufferedWriter(Paths.get(path), StandardCharsets.UTF_8);
    }

    public void writeLine(String line) {
        try {
            out.write(line);
            out.newLine();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void flush() {
        try {
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void close() {
        try {
            // BufferedWriter.close flushes the buffered text before closing, so no separate flush
            // is needed before it.
            out.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
