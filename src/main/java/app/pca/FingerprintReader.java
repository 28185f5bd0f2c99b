package app.pca;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads this computer's identity and turns it into the Installation ID that licences are bound
 * to. The ID must stay the same across starts, so it comes from the operating system's machine
 * id; where none can be read, an id made once and kept in the state folder stands in.
 */
final class FingerprintReader {

    private static final String ID_FILE = "installation-id";

    private FingerprintReader() {}

    /**
     * The Installation ID and where it came from: {@code "machine"} (the operating system's
     * machine id), {@code "stored"} (an id kept in {@code stateDir}) or
     * {@code "fallback-session"} (neither could be had: an id for this process only).
     */
    static String[] loadOrCreateId(Path stateDir, String product) {
        String machine = readMachineId();
        if (machine != null) {
            return new String[]{format(machine, product), "machine"};
        }
        Path file = stateDir.resolve(ID_FILE);
        try {
            if (Files.isReadable(file)) {
                String stored = Files.readString(file, StandardCharsets.UTF_8).strip();
                if (!stored.isEmpty()) {
                    return new String[]{format(stored, product), "stored"};
                }
            }
            String created = UUID.randomUUID().toString();
            Files.createDirectories(stateDir);
            Files.writeString(file, created, StandardCharsets.UTF_8);
            restrictAccess(file);
            return new String[]{format(created, product), "stored"};
        } catch (IOException | RuntimeException unwritable) {
            return new String[]{format(UUID.randomUUID().toString(), product), "fallback-session"};
        }
    }

    /** The operating system's and platform's names, as sent when a computer is registered. */
    static Map<String, String> systemInfo() {
        Map<String, String> info = new LinkedHashMap<>();
        info.put("os", System.getProperty("os.name", "") + " " + System.getProperty("os.version", ""));
        info.put("platform", osFamily() + "-" + System.getProperty("os.arch", ""));
        return info;
    }

    /** Leaves a file readable and writable by its owner only (where the file system has POSIX rights). */
    static void restrictAccess(Path file) throws IOException {
        PosixFileAttributeView posix = Files.getFileAttributeView(file, PosixFileAttributeView.class);
        if (posix != null) {
            posix.setPermissions(EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
        } else {
            // Without POSIX rights (Windows) the file lies in the user's own profile folder.
            file.toFile().setReadable(false, false);
            file.toFile().setReadable(true, true);
        }
    }

    /** A 32-byte key derived from a secret (SHA-256). */
    static byte[] deriveKey(String secret) {
        return sha256(secret);
    }

    /** Installation ID: the hash of product and machine id, in five groups of four. */
    private static String format(String machineId, String product) {
        String hex = HexFormat.of().withUpperCase().formatHex(sha256(product + "|" + machineId));
        StringBuilder id = new StringBuilder();
        for (int group = 0; group < 5; group++) {
            if (group > 0) {
                id.append('-');
            }
            id.append(hex, group * 4, group * 4 + 4);
        }
        return id.toString();
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String osFamily() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return os.contains("win") ? "windows" : os.contains("mac") || os.contains("darwin") ? "macos" : "linux";
    }

    /** The operating system's machine id, or {@code null} when it cannot be read. */
    private static String readMachineId() {
        switch (osFamily()) {
            case "windows":
                return firstMatch(run("reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography",
                        "/v", "MachineGuid"), "MachineGuid\\s+REG_SZ\\s+(\\S+)");
            case "macos":
                return firstMatch(run("ioreg", "-rd1", "-c", "IOPlatformExpertDevice"),
                        "\"IOPlatformUUID\"\\s*=\\s*\"([^\"]+)\"");
            default:
                for (String path : new String[]{"/etc/machine-id", "/var/lib/dbus/machine-id"}) {
                    try {
                        String id = Files.readString(Path.of(path), StandardCharsets.UTF_8).strip();
                        if (!id.isEmpty()) {
                            return id;
                        }
                    } catch (IOException | RuntimeException unreadable) {
                        // try the next place
                    }
                }
                return null;
        }
    }

    /** Output of a local system command, or {@code null} when it fails. */
    private static String run(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output;
            try (InputStream in = process.getInputStream()) {
                output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            return process.waitFor(10, TimeUnit.SECONDS) && process.exitValue() == 0 ? output : null;
        } catch (IOException | InterruptedException | RuntimeException failed) {
            return null;
        }
    }

    private static String firstMatch(String text, String regex) {
        if (text == null) {
            return null;
        }
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }
}
