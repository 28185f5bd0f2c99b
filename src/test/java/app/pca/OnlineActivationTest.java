/*
 * Checks that OnlineActivation refuses an unknown key and stores nothing locally, and how
 * toLicense maps a server status record onto a machine-bound License; the base class keeps all
 * storage in a temporary user folder.
 */
package app.pca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.Instant;
import java.time.LocalDate;
import java.util.Set;

import org.junit.jupiter.api.Test;

class OnlineActivationTest extends UserFolderIsolated {

    @Test
    void activationThroughTheServerStandInIsRefusedWithTheUsersMessage() {
        // Spaces and capitals in the e-mail do not matter here; an unknown key yields the status,
        // the user-facing text and no licence.
        OnlineActivation.Result result = OnlineActivation.activate(" Lab@Example.com ", "KEY-1234-ABCD");
        assertFalse(result.isOk());
        assertEquals(OnlineActivation.Status.UNKNOWN_KEY, result.getStatus());
        assertEquals("The license key is unknown. Please check what you entered.", result.getMessage());
        assertNull(result.getLicense());
        assertFalse(OnlineActivation.hasLocalLicense());

        // The failed activation stored nothing, so validate reports NOT_ACTIVATED.
        OnlineActivation.Result check = OnlineActivation.validate();
        assertEquals(OnlineActivation.Status.NOT_ACTIVATED, check.getStatus());
        assertEquals("This installation has not been activated yet.", check.getMessage());
    }

    @Test
    void onlineStatusBecomesALicenceBoundToThisComputer() {
        // A midnight UTC expiry instant becomes that day as expiresOn, and the update date text is
        // parsed to updatesUntil.
        License2 status = new License2("professional", Set.of("CORE", "clf.mlp"), "lab@example.com",
                Instant.parse("2027-03-01T00:00:00Z"), 2L, false, "2027-01-31");
        License license = OnlineActivation.toLicense(status, "AB12-CD34");
        assertEquals(Edition.PROFESSIONAL, license.edition());
        assertEquals("lab@example.com", license.licensee());
        assertEquals(LocalDate.of(2027, 1, 31), license.updatesUntil());
        assertEquals(LocalDate.of(2027, 3, 1), license.expiresOn());
        assertEquals("AB12-CD34", license.machineId());
        assertFalse(license.demo());
        assertEquals(Set.of("CORE", "clf.mlp"), license.features());

        License unknownTier = OnlineActivation.toLicense(
                new License2("gold", Set.of(), "", null, null, false, ""), "AB12-CD34");
        assertEquals(Edition.BASIC, unknownTier.edition());
        assertNull(unknownTier.updatesUntil());
        assertNull(unknownTier.expiresOn());
    }
}
