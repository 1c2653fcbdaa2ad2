/*
 * File and stream helpers: recursive deletion, reading a whole file into bytes, and reading a
 * whole stream into text in a given charset. Both readers copy through a fixed buffer until end of
 * stream and close their source in finally, even when reading throws.
 */
package com.lannovo.alarm.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

public final class FileUtil {

    private FileUtil() {}

    /**
     * Deletes a file or a whole directory tree; null does nothing.
     */
    public static void deleteFile(File file) {
        if (file == null) {
            return;
        }
        // listFiles gives null for a plain file or an unreadable directory, which ends the
        // recursion. Children are removed first because only an empty directory can be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    public static byte[] toByteArray(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 only at end of file. A short read copies just its n bytes.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Reads the whole stream and closes it.
     */
    public static String toString(InputStream in, Charset charset) throws IOException {
        Reader reader = new InputStreamReader(in, charset);
        try {
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[2048];
            int n;
            // A short read appends just its n chars, so the buffer's leftover contents never get
            // in.
            while ((n = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, n);
            }
            return sb.toString();
        } finally {
            reader.close();
        }
    }
}
