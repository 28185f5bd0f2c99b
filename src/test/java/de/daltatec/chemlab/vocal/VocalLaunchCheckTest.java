/*
 * Checks how VocalLaunchCheck.inspect sorts the program arguments. An existing table path is
 * recognised and named as the data file, a missing path is named but not recognised, and an empty
 * list or an argument that is not a path is neither. The area set is read by AreaSetIds from the
 * argument after the table.
 */
package de.daltatec.chemlab.vocal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VocalLaunchCheckTest {

    @TempDir
    Path dir;

    @Test
    void startFromVocalWithReadableTableIsRecognisedAndNamesTheAreaSet() throws Exception {
        Path table = Files.writeString(dir.resolve("features.DAT"), "Measurement\t407\tClass\n");
        // The spaces around 12 are expected to be trimmed away by idFromList.
        List<String> args = List.of(table.toString(), " 12 ");
        VocalLaunchCheck.LaunchInfo info = VocalLaunchCheck.inspect(args);
        assertTrue(info.getRecognised());
        assertTrue(info.hasDataFile());
        assertEquals(table.toString(), info.getDataFile());
        assertEquals("12", AreaSetIds.idFromList(args));
        // The report built for a recognised launch names the table and marks it as readable.
        assertTrue(VocalLaunchCheck.buildReport(info, "1.11.2 (full)").contains(table + " (readable)"));
    }

    @Test
    void missingTableIsNamedButNotRecognised() {
        String missing = dir.resolve("gone.dat").toString();
        VocalLaunchCheck.LaunchInfo info = VocalLaunchCheck.inspect(List.of(missing));
        assertFalse(info.getRecognised());
        assertTrue(info.hasDataFile());
        assertEquals(missing, info.getDataFile());
        // With only the table path given there is no area set, so idFromList gives null.
        assertNull(AreaSetIds.idFromList(List.of(missing)));
    }

    @Test
    void noArgumentAndForeignArgumentAreNotRecognised() {
        VocalLaunchCheck.LaunchInfo none = VocalLaunchCheck.inspect(List.of());
        assertFalse(none.getRecognised());
        assertFalse(none.hasArguments());
        assertFalse(none.hasDataFile());

        // An option-like argument counts as an argument but not as a data file.
        VocalLaunchCheck.LaunchInfo foreign = VocalLaunchCheck.inspect(List.of("--project=x.vcl"));
        assertFalse(foreign.getRecognised());
        assertTrue(foreign.hasArguments());
        assertFalse(foreign.hasDataFile());
        assertNull(foreign.getDataFile());
    }
}
