package de.daltatec.chemlab.persistence;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * The runs history as an integrity-sealed "ezIMS_PLSDA" file.
 *
 * <p>Sealed with magic "CLABRUN\u0001". Unsealed files are still read: when the bytes
 * do not start with the magic but are UTF-8 text starting with a JSON object or
 * array, they are returned as {@linkplain LoadedRuns#plain plain text} for the caller
 * to parse as the legacy format.
 */
public final class RunsFile {

    private static final byte[] magic = {'C', 'L', 'A', 'B', 'R', 'U', 'N', 1};

    /** The text of a runs file together with whether it was a legacy (unsealed) file. */
    public record LoadedRuns(String text, boolean plain) {}

    /** Seal the given JSON text and write it. */
    public static void save(Path target, String json) throws PersistenceException {
        byte[] payload = (json == null ? "" : json).getBytes(StandardCharsets.UTF_8);
        try {
            Files.write(target, FileIntegrity.seal(magic, 1, payload));
        } catch (PersistenceException e) {
            throw e;
        } catch (Exception e) {
            throw new PersistenceException("Could not save the runs: " + e.getMessage(), e);
        }
    }

    /** Read a runs file; an unsealed file that looks like JSON is returned as plain text. */
    public static LoadedRuns load(Path source) throws PersistenceException {
        byte[] data;
        try {
            data = Files.readAllBytes(source);
        } catch (Exception e) {
            throw new PersistenceException("Could not read the runs file: " + e.getMessage(), e);
        }
        if (hasMagic(data)) {
            var opened = FileIntegrity.open(magic, data);
            return new LoadedRuns(new String(opened.payload(), StandardCharsets.UTF_8), false);
        }
        return new LoadedRuns(readPlainText(data), true);
    }

    private static boolean hasMagic(byte[] data) {
        if (data == null || data.length < magic.length) {
            return false;
        }
        return Arrays.equals(Arrays.copyOfRange(data, 0, magic.length), magic);
    }

    /** Validate the bytes as a legacy plain runs file — or reject them as not ours. */
    private static String readPlainText(byte[] data) throws PersistenceException {
        String text = new String(data == null ? new byte[0] : data, StandardCharsets.UTF_8);
        if (!text.isEmpty() && text.charAt(0) == '\uFEFF') {
            text = text.substring(1);
        }
        String head = text.stripLeading();
        if (head.isEmpty() || (head.charAt(0) != '{' && head.charAt(0) != '[')) {
            throw new PersistenceException("This is not an ezIMS_PLSDA file of the expected type.");
        }
        return text;
    }
}
