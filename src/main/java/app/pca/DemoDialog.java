package app.pca;

import de.daltatec.chemlab.app.ThemeManager;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/**
 * The notice shown where the demo build blocks saving and exporting.
 */
public final class DemoDialog {

    private DemoDialog() {}

    /** Whether this is the demo build (same as {@link DemoFlag#isDemo()}). */
    public static boolean isDemo() {
        return DemoFlag.isDemo();
    }

    /** The sentence telling what the demo build leaves out. */
    public static String message() {
        return "Saving and exporting are turned off in the demo version. "
                + "Purchase the full version to save models, tables, figures and reports.";
    }

    /**
     * In the demo build shows the notice and returns {@code true}: the caller then stops
     * before saving or exporting. In the full build returns {@code false} without a dialog.
     */
    public static boolean showDemoNotice() {
        if (!isDemo()) {
            return false;
        }
        Alert alert = new Alert(Alert.AlertType.INFORMATION, message(), ButtonType.OK);
        alert.setTitle("Demo version");
        alert.setHeaderText("Not available in the demo version");
        ThemeManager.applyThemeTo(alert.getDialogPane());
        alert.showAndWait();
        return true;
    }
}
