/*
 * Checks that LicenseManager refuses a licence file signed with a foreign key without installing
 * it, and that check reports an installed licence for another machine, a demo licence, or one
 * whose updates ended before the release date with the matching state. The base class redirects
 * the user folder to a temporary directory.
 */
package app.pca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.daltatec.chemlab.app.BuildStamp;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseManagerTest extends UserFolderIsolated {

    private static final String MACHINE = "AB12-CD34-EF56-7890-1234";

    /**
     * Storing null removes the installed licence, so no test sees one left by another.
     */
    @AfterEach
    void removeLicence() {
        LicenseManager.store((License) null);
    }

    @Test
    void licenceFileNotSignedByTheVendorIsRefusedAndNotInstalled(@TempDir Path dir) throws Exception {
        KeyPair foreign = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        byte[] payload = ("{\"licensee\":\"Lab\",\"edition\":\"ENTERPRISE\",\"machineId\":\"" + MACHINE + "\"}")
                .getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(foreign.getPrivate());
        signer.update(payload);
        Base64.Encoder url = Base64.getUrlEncoder();
        // The file is two lines: the URL-safe Base64 payload, then its Ed25519 signature.
        String text = url.encodeToString(payload) + "\n" + url.encodeToString(signer.sign()) + "\n";
        Path lic = Files.writeString(dir.resolve("lab.lic"), text);

        // Well formed: its own key accepts it, so only the vendor key refuses it.
        assertEquals(Edition.ENTERPRISE, LicenseLoader.parseLicense(text, foreign.getPublic()).edition());
        Exception refused = assertThrows(Exception.class, () -> LicenseManager.readLicense(lic));
        assertEquals("License signature is invalid.", refused.getMessage());
        // The refused file is not copied into place, so check still finds no licence at all.
        assertFalse(Files.exists(LicenseManager.installedFile()));
        assertEquals(LicenseManager.State.MISSING,
                LicenseManager.check("ezIMS_PLSDA", BuildStamp.RELEASE_DATE, MACHINE).state());
    }

    @Test
    void installedLicencesThatDoNotFitAreRefused() {
        LocalDate release = BuildStamp.RELEASE_DATE;
        LicenseManager.store(new License("Lab", Edition.PROFESSIONAL, Set.of(), null, "OTHER-MACHINE"));
        assertEquals(LicenseManager.State.WRONG_MACHINE, LicenseManager.check("ezIMS_PLSDA", release, MACHINE).state());

        // This form adds a demo flag and a 30-day range starting at the release date.
        LicenseManager.store(new License("Lab", Edition.BASIC, Set.of(), null, MACHINE, true,
                release, release.plusDays(30)));
        assertEquals(LicenseManager.State.DEMO_LICENSE, LicenseManager.check("ezIMS_PLSDA", release, MACHINE).state());

        // The machine id is lower case without dashes, yet check reports UPDATE_REQUIRED rather
        // than WRONG_MACHINE, so ids are compared in that normalised form; updates ending a day
        // before the release cause the refusal.
        License outdated = new License("Lab", Edition.PROFESSIONAL, Set.of(), release.minusDays(1), "ab12cd34ef5678901234");
        LicenseManager.store(outdated);
        LicenseManager.Check check = LicenseManager.check("ezIMS_PLSDA", release, MACHINE);
        assertEquals(LicenseManager.State.UPDATE_REQUIRED, check.state());
        assertEquals(release.minusDays(1), check.updatesUntil());
        // check returns the installed licence object itself.
        assertSame(LicenseManager.installed(), check.license());
    }
}
