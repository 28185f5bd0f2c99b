/*
 * Shows the English privacy text in a modal, read-only dialog and lets the user save a copy of it.
 * The constructor loads the text through LegalTexts.privacyText and places it in an
 * AgreementTextView inside a scroll pane. All labels come from the English bundle, so a missing
 * key shows as the key itself. The static show method creates a fresh instance on each call.
 * saveCopy reads the displayed text back from the view and hands naming, extension and writing to
 * the AgreementDialog helpers.
 */
package de.daltatec.chemlab.legal;

import de.daltatec.chemlab.app.AppIcons;
import de.daltatec.chemlab.app.ScreenLocator;
import de.daltatec.chemlab.app.ThemeManager;

import java.io.File;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Zeigt die englische Datenschutzerklärung rein lesend an und bietet an, eine
 * Kopie als Text- oder Markdown-Datei zu speichern.
 */
public final class PrivacyDialog {

    private final Dialog<Void> dialog = new Dialog<>();
    /**
     * Holds the displayed text; saveCopy saves whatever the constructor set here, read back
     * through getDocumentText.
     */
    private final AgreementTextView textView = new AgreementTextView();
    private final Button saveCopyButton =
            new Button(LegalTexts.getMessage("en", "legal.button.saveCopy"));

    PrivacyDialog() {
        dialog.setTitle(LegalTexts.getMessage("en",
                "legal.viewer.privacy.title", "0.9.1-2026-11-12"));
        dialog.setHeaderText(null);
        // The single CANCEL_CLOSE button closes the dialog, and JavaFX lets the window's close
        // control work only when such a cancel-type button is present.
        ButtonType close = new ButtonType(LegalTexts.getMessage("en", "legal.viewer.close"),
                ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().setAll(close);

        // Null when the resource is missing or unreadable; this one null value both picks the
        // error message below and disables saving.
        String text = LegalTexts.privacyText();
        textView.setDocumentText(text != null ? text
                : LegalTexts.getMessage("en", "legal.viewer.error", "support@vendor.example"));
        ScrollPane scroll = new ScrollPane(textView);
        // Fitting to width with no horizontal bar makes the text follow the viewport width, and
        // Vgrow lets the scroll pane take the extra height when the dialog is enlarged.
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setPrefViewportHeight(300);
        scroll.setMinHeight(120);
        VBox.setVgrow(scroll, Priority.ALWAYS);

        saveCopyButton.setOnAction(e -> saveCopy());
        saveCopyButton.setDisable(text == null);  // kein Text -> keine Kopie zum Sichern
        HBox buttons = new HBox(8, saveCopyButton);
        buttons.setAlignment(Pos.CENTER_LEFT);

        VBox content = new VBox(10, scroll, buttons);
        content.setPadding(new Insets(14, 14, 0, 14));
        dialog.getDialogPane().setContent(content);

        Rectangle2D bounds = ScreenLocator.currentScreen().getVisualBounds();
        dialog.getDialogPane().setStyle("-fx-max-width: 100000px;");
        // The preferred size is capped by the screen: on a 1366×768 visual area the width is
        // min(820, 1229.4) = 820 and the height is min(760, 614.4) = 614.4.
        dialog.getDialogPane().setPrefSize(
                Math.min(820, bounds.getWidth() * 0.90),
                Math.min(760, bounds.getHeight() * 0.80));
        dialog.setResizable(true);

        ThemeManager.applyThemeTo(dialog.getDialogPane());
        // Icons are loaded only if the pane already has a scene whose window is a Stage; otherwise
        // this step is skipped.
        Scene scene = dialog.getDialogPane().getScene();
        if (scene != null && scene.getWindow() instanceof Stage stage) {
            AppIcons.loadIcons(stage);
        }
    }

    /** Zeigt die Datenschutzerklärung rein lesend als modalen Dialog. */
    public static void show(Window owner) {
        PrivacyDialog dlg = new PrivacyDialog();
        if (owner != null) {
            dlg.dialog.initOwner(owner);
        }
        dlg.dialog.showAndWait();
    }

    /** Speichert die Datenschutzerklärung als Text- oder Markdown-Datei. */
    private void saveCopy() {
        Window parent = dialog.getDialogPane().getScene() == null
                ? null : dialog.getDialogPane().getScene().getWindow();
        FileChooser chooser = new FileChooser();
        chooser.setTitle(LegalTexts.getMessage("en", "legal.save.dialogTitle.privacy"));
        FileChooser.ExtensionFilter txt = new FileChooser.ExtensionFilter("Text (*.txt)", "*.txt");
        FileChooser.ExtensionFilter md = new FileChooser.ExtensionFilter("Markdown (*.md)", "*.md");
        chooser.getExtensionFilters().addAll(txt, md);
        chooser.setSelectedExtensionFilter(txt);
        // The bundle pattern gets the version argument, goes through sanitizeFileName, and ends in
        // .txt to match the preselected filter.
        chooser.setInitialFileName(AgreementDialog.sanitizeFileName(
                LegalTexts.getMessage("en", "legal.save.fileName.privacy", "0.9.1-2026-11-12")) + ".txt");
        File target = chooser.showSaveDialog(parent);
        // Null means the user cancelled, so nothing is written.
        if (target == null) {
            return;
        }
        // Compared by identity: only the Markdown filter gives .md, and any other selection,
        // including none, gives .txt.
        String ext = chooser.getSelectedExtensionFilter() == md ? ".md" : ".txt";
        AgreementDialog.saveAndReport(parent, "en", AgreementDialog.withExtension(target, ext),
                textView.getDocumentText(), "legal.saved.message.privacy", "0.9.1-2026-11-12");
    }
}
