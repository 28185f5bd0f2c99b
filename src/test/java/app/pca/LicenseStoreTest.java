/*
 * Checks that LicenseStore writes license.json with an HMAC over canonical JSON, keyed by a secret
 * derived from the machine id, so load returns the state only for the same id and unchanged
 * content; and that FingerprintReader keeps one stable installation id per product name.
 */
package app.pca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseStoreTest {

    @TempDir
    Path dir;

    @Test
    void savedStateLoadsBackAndATamperedOneDoesNot() throws Exception {
        LicenseStore.LicenseState state = new LicenseStore.LicenseState();
        state.key = "KEY-1";
        state.email = "lab@example.com";
        state.tier = "standard";
        state.maxMachines = 3L;
        state.entitlements = List.of("CORE", "clf.svm");
        Map<String, Object> signed = new LinkedHashMap<>();
        signed.put("path", "/licenses/actions/validate-key");
        signed.put("method", "POST");
        state.signed = signed;
        // Nested list and map values are included so the HMAC must also match over them after
        // reloading.
        new LicenseStore(dir, "AB12-CD34").save(state);

        LicenseStore.LicenseState loaded = new LicenseStore(dir, "AB12-CD34").load();
        assertNotNull(loaded, "the canonical JSON must give the same HMAC after the round trip");
        assertEquals(3L, loaded.maxMachines);
        assertEquals(List.of("CORE", "clf.svm"), loaded.entitlements);
        assertEquals("POST", loaded.signed.get("method"));
        // Same file, different machine id: the derived secret differs, so load returns null.
        assertNull(new LicenseStore(dir, "OTHER-MACHINE").load(), "another computer's secret does not verify");

        Path file = dir.resolve("license.json");
        // The JSON stays valid after the edit, but the HMAC no longer matches.
        Files.writeString(file, Files.readString(file).replace("\"standard\"", "\"professional\""),
                StandardCharsets.UTF_8);
        assertNull(new LicenseStore(dir, "AB12-CD34").load());
    }

    @Test
    void installationIdIsStableAndPerProduct() {
        // Index 0 is the 24-character id, equal on repeated calls for one product and different
        // for another product.
        String[] first = FingerprintReader.loadOrCreateId(dir, "Mosaic for VOCal");
        String[] again = FingerprintReader.loadOrCreateId(dir, "Mosaic for VOCal");
        assertEquals(first[0], again[0]);
        assertNotEquals("fallback-session", first[1]);
        assertEquals(24, first[0].length());
        assertNotEquals(first[0], FingerprintReader.loadOrCreateId(dir, "Other product")[0]);
    }
}
