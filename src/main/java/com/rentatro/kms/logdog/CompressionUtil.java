/*
 * Converts between UTF-8 text and gzip bytes for the log file.
 */
package com.rentatro.kms.logdog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Each compress call gives one gzip member; decompress reads all members in a row, so blocks
 * appended one after another to a file read back as one text.
 */
public class CompressionUtil {

    public static byte[] compress(String data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer, so the bytes are taken only after the try
        // block ends.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    public static String decompress(byte[] data) throws IOException {
        // Null or empty input gives "" instead of the EOF error that GZIPInputStream raises when
        // there is no header.
        if (data == null || data.length == 0) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = gzip.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        // Decoding happens only after every byte is read, so a multi-byte character split across
        // two reads stays intact.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
