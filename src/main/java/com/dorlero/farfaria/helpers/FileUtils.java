/*
 * Wraps stream I/O so callers get whole files as bytes or strings. readFile and RawResourceReader
 * share readStream, which loads the entire stream into memory before decoding it.
 */
package com.dorlero.farfaria.helpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Whole-file reads and writes in UTF-8. A failed file read or write is thrown unchecked.
 */
public class FileUtils {

    public static void writeString(File file, String text) {
        writeBytes(file, text.getBytes(StandardCharsets.UTF_8));
    }

    public static void writeBytes(File file, byte[] data) {
        // try-with-resources closes the stream even when the write fails. The file is created or
        // truncated before writing.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static String readFile(File file) {
        try {
            // readStream closes the FileInputStream. A missing file raises FileNotFoundException,
            // an IOException, which is rethrown unchecked.
            return readStream(new FileInputStream(file));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static String readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads in 8 KB chunks, but the whole content accumulates in memory.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // Decoding happens once at the end, so a multi-byte UTF-8 character split across two
            // chunks still decodes correctly.
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
