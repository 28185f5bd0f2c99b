package de.daltatec.chemlab.persistence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Verpackt und prüft modul-eigene Dateien {@code (ezIMS_PLSDA)}: komprimiert die
 * Nutzlast mit gzip und versieht sie mit einem HMAC-SHA-256; beim Öffnen wird der
 * HMAC geprüft, bevor etwas entpackt wird.
 */
public final class FileIntegrity {

    /**
     * Fester HMAC-Schlüssel der Integritätsprüfung.
     */
    private static final byte[] integrityKey = "FILE_INTEGRITY_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);

    /**
     * Packt einen Nutzlaststapel in ein Dateipaket: {@code magic} | {@code version}
     * (4 Byte) | {@code HMAC(compressed)} (32 Byte) | {@code gzip(data)}.
     *
     * @param data the uncompressed payload to protect
     * @throws PersistenceException if the file cannot be packed
     */
    public static byte[] seal(byte[] magic, int version, byte[] data) throws PersistenceException {
        try {
            byte[] compressed = gzip(data);
            byte[] mac = hmac(compressed);
            ByteBuffer buf = ByteBuffer.allocate(magic.length + 4 + 32 + compressed.length);
            buf.put(magic).putInt(version).put(mac).put(compressed);
            return buf.array();
        } catch (Exception e) {
            throw new PersistenceException("Could not seal the file: " + e.getMessage(), e);
        }
    }

    /**
     * Öffnet ein Dateipaket und liefert dessen Nutzlast zurück, nachdem der
     * HMAC überprüft wurde. Ein verändertes oder beschädigtes Paket wird abgelehnt,
     * ohne dass etwas entpackt wird.
     *
     * @param bytes the packed file as read from disk
     * @throws PersistenceException if the file is not of the expected family, has
     *         been modified, or cannot be read
     */
    public static OpenedFile open(byte[] magic, byte[] bytes) throws PersistenceException {
        int headerLen = magic.length + 4 + 32;
        if (bytes == null || bytes.length < headerLen
                || !Arrays.equals(Arrays.copyOfRange(bytes, 0, magic.length), magic)) {
            throw new PersistenceException("This is not an ezIMS_PLSDA file of the expected type.");
        }
        ByteBuffer in = ByteBuffer.wrap(bytes);
        in.position(magic.length);
        int version = in.getInt();
        byte[] stored = new byte[32];
        in.get(stored);
        byte[] compressed = Arrays.copyOfRange(bytes, headerLen, bytes.length);

        byte[] expected;
        try {
            expected = hmac(compressed);
        } catch (Exception e) {
            throw new PersistenceException("Could not verify the file: " + e.getMessage(), e);
        }
        if (!MessageDigest.isEqual(stored, expected)) {
            throw new PersistenceException("This file has been modified or is damaged, "
                    + "so it cannot be trusted. Please use an unmodified copy, or re-create "
                    + "it from the application.");
        }
        try {
            return new OpenedFile(version, gunzip(compressed));
        } catch (Exception e) {
            throw new PersistenceException("The file could not be read: " + e.getMessage(), e);
        }
    }

    private static byte[] hmac(byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(integrityKey, "HmacSHA256"));
        return mac.doFinal(data);
    }

    private static byte[] gzip(byte[] data) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(buf)) {
            out.write(data);
        }
        return buf.toByteArray();
    }

    private static byte[] gunzip(byte[] data) throws Exception {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return in.readAllBytes();
        }
    }

    /**
     * Version and verified, decompressed payload of a file opened with {@link #open}.
     */
    public record OpenedFile(int version, byte[] payload) {}
}
