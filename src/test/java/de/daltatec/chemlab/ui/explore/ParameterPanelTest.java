/*
 * Builds a ParameterPanel from one spec of each kind (integer, double, enum and boolean) on the FX
 * thread. It first checks that the default values come back with their declared types. It then
 * checks that setValue converts numbers to the spec's type, clamps out-of-range values, ignores
 * unknown names, and reports each accepted change to the listener.
 */
package de.daltatec.chemlab.ui.explore;

import de.daltatec.chemlab.common.ParamSpec;
import de.daltatec.chemlab.ui.steps.FxSteps;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ParameterPanelTest {

    @Test
    void valuesKeepTheSpecTypesThroughDefaultsAndEdits() throws Exception {
        FxSteps.startToolkit();
        List<String> changes = new ArrayList<>();
        Map<String, Object> values = FxSteps.onFx(() -> {
            // The listener records every change as "name=value", so the test can check the order
            // and the converted values.
            ParameterPanel panel = new ParameterPanel(List.of(
                    ParamSpec.intParam("k", "Clusters", "", 3, 2, 10, 1),
                    ParamSpec.doubleParam("tol", "Tolerance", "", 1e-4, 1e-8, 1, 1e-4),
                    ParamSpec.enumParam("kind", "Kind", "", "SPEARMAN", List.of("PEARSON", "SPEARMAN")),
                    ParamSpec.booleanParam("fdr", "FDR", "", true)),
                    (name, value) -> changes.add(name + "=" + value));
            Map<String, Object> defaults = panel.getValues();
            // The integer spec's default comes back as an Integer, which assertEquals compares
            // against the int 3.
            assertEquals(3, defaults.get("k"));
            // No rounding of small doubles on the way in.
            assertEquals(1e-4, defaults.get("tol"));
            assertEquals("SPEARMAN", defaults.get("kind"));
            assertEquals(true, defaults.get("fdr"));
            // Callers pass whatever number they have: an int for a double and the other way.
            panel.setValue("tol", 1);
            panel.setValue("k", 7.0);
            panel.setValue("kind", "PEARSON");
            // A name with no spec is dropped: no value and no change notification appear for it.
            panel.setValue("unknown", 5);
            // 50 lies above the integer range, so it is stored and reported as 10.
            panel.setValue("k", 50);
            return panel.getValues();
        });
        assertEquals(1.0, values.get("tol"));
        // Values outside the range are clamped to it.
        assertEquals(10, values.get("k"));
        assertEquals("PEARSON", values.get("kind"));
        // The double 7.0 arrives as the integer 7 and the int 1 as the double 1.0. Four changes
        // are reported because the unknown name adds none.
        assertEquals(List.of("tol=1.0", "k=7", "kind=PEARSON", "k=10"), changes);
    }
}
