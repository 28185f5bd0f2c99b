package de.daltatec.chemlab.app;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Decodes Base64 strings that were obfuscated with a keyed rolling XOR stream.
 */
public final class StringDecrypter {

    /**
     * Base64-decodes, applies the key stream and reads the result as UTF-8. Malformed Base64
     * throws IllegalArgumentException.
     */
    public static String decrypt(String encoded, int key) {
        return new String(xorBytes(Base64.getDecoder().decode(encoded), key), StandardCharsets.UTF_8);
    }

    /** XORs {@code data} in place with the key stream and returns it. */
    static byte[] xorBytes(byte[] data, int key) {
        int s1 = 0x4F, s2 = 0x8D, s3 = 0xAE, s4 = 0x8F;
        // Only the low 5 bits of the key enter k, which is always odd, from 1 to 63. The full key
        // seeds acc.
        int k = ((key & 0x1F) << 1) + 1;
        int acc = (key + s1) & 0xFF;
        for (int i = 0; i < data.length; i++) {
            int mask = switch (i & 3) {
                case 0 -> s1;
                case 1 -> s2;
                case 2 -> s3;
                default -> s4;
            };
            // acc depends on all earlier positions, so bytes must be processed in order from index
            // 0. XOR with the same stream reverses itself.
            acc = (acc * 5 + k + mask + 1) & 0xFF;
            data[i] = (byte) (data[i] ^ acc);
        }
        return data;
    }
}
