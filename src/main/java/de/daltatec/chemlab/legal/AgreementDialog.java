package de.daltatec.chemlab.legal;

import de.daltatec.chemlab.app.AppIcons;
import de.daltatec.chemlab.app.ScreenLocator;
import de.daltatec.chemlab.app.ThemeManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.pca.DemoFlag;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * License Agreement dialog (text in English and German).
 *
 * <p>In {@link Mode#ACCEPT} mode it asks for acceptance of the current version; the accept
 * button stays disabled until the user selects the checkbox. In {@link Mode#VIEW} mode it only
 * shows the text and offers "Close".</p>
 */
public final class AgreementDialog {

    /** Operating mode of the dialog. */
    enum Mode { ACCEPT, VIEW }

    /** The user's choice in the decline alert. */
    enum DeclineChoice { CLOSE, BACK, CONTINUE }

    private final Mode mode;
    /** Version accepted so far ({@code null} for a first acceptance); ACCEPT mode only. */
    private final String previousVersion;
    /** Whether this is the evaluation build (selects the evaluation texts). */
    private final boolean evaluation;
    private final Dialog<Boolean> dialog = new Dialog<>();

    private final ButtonType acceptType = new ButtonType("Accept", ButtonBar.ButtonData.OK_DONE);
    private final ButtonType declineType = new ButtonType("Decline", ButtonBar.ButtonData.CANCEL_CLOSE);
    private final ButtonType closeType = new ButtonType("Close", ButtonBar.ButtonData.CANCEL_CLOSE);

    /** The language toggle, as a segmented "EN | DE" control. */
    private final ToggleGroup languageGroup = new ToggleGroup();
    private final ToggleButton englishToggle = new ToggleButton();
    private final ToggleButton germanToggle = new ToggleButton();
    private final Label versionLabel = new Label();
    private final Label updatedLabel = new Label();
    private final Label introLabel = new Label();
    private final Label languageNote = new Label();
    private final Label viewerLabel = new Label();
    private final CheckBox acceptCheckBox = new CheckBox();
    private final Label hintLabel = new Label();
    private final Button saveCopyButton = new Button();
    private final Button privacyButton = new Button();
    private final AgreementTextView documentView = new AgreementTextView();
    private final ScrollPane scrollPane = new ScrollPane(documentView);

    private final BooleanProperty textMissing = new SimpleBooleanProperty();

    private String language;

    /**
     * @param mode             operating mode of the dialog
     * @param initialLanguage  initial view language
     * @param previousVersion  version accepted so far (first acceptance: {@code null}); ACCEPT only
     * @param evaluation       whether this is the evaluation build
     */
    AgreementDialog(Mode mode, String initialLanguage, String previousVersion, boolean evaluation) {
        this.mode = mode;
        // Forced to null in VIEW mode, so the update notice and the "updated" checkbox wording
        // never appear there.
        this.previousVersion = mode == Mode.ACCEPT ? previousVersion : null;
        this.evaluation = evaluation;

        DialogPane pane = dialog.getDialogPane();
        // Must run before getAcceptButton, getDeclineButton or getCloseButton are used, because
        // lookupButton finds only buttons of the listed types. ACCEPT gets Accept and Decline, and
        // VIEW gets only Close.
        pane.getButtonTypes().setAll(mode == Mode.ACCEPT
                ? new ButtonType[]{acceptType, declineType} : new ButtonType[]{closeType});

        // --- Language switch: segmented control EN | DE ---------------
        englishToggle.setText(LegalTexts.languageNameKey("en"));
        germanToggle.setText(LegalTexts.languageNameKey("de"));
        englishToggle.setToggleGroup(languageGroup);
        germanToggle.setToggleGroup(languageGroup);
        englishToggle.getStyleClass().add("left-pill");
        germanToggle.getStyleClass().add("right-pill");
        englishToggle.setFocusTraversable(true);
        HBox languageSwitch = new HBox(0, englishToggle, germanToggle);
        languageSwitch.setMinWidth(Region.USE_PREF_SIZE); // keep the two-part look
        languageNote.setWrapText(true);
        languageNote.getStyleClass().add("text-muted");
        languageNote.setMinHeight(Region.USE_PREF_SIZE);
        HBox languageRow = new HBox(12, languageSwitch, languageNote);
        languageRow.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(languageNote, Priority.ALWAYS);

        versionLabel.getStyleClass().add("text-muted");
        // Wrapping labels grow with their wrapped lines instead of being clipped.
        for (Label label : new Label[]{updatedLabel, introLabel, viewerLabel, hintLabel}) {
            label.setWrapText(true);
            label.setMinHeight(Region.USE_PREF_SIZE);
            label.setMaxWidth(Double.MAX_VALUE);
        }
        // Notice about the updated version, highlighted.
        updatedLabel.getStyleClass().add("warning");
        updatedLabel.setStyle("-fx-font-weight: bold;");
        hintLabel.getStyleClass().add("text-muted");

        acceptCheckBox.setWrapText(true);
        acceptCheckBox.setMinHeight(Region.USE_PREF_SIZE);
        acceptCheckBox.setMaxWidth(Double.MAX_VALUE);

        // Scroll area with the agreement text, taking on the available size.
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setPrefViewportHeight(260);
        scrollPane.setMinHeight(120);
        VBox.setVgrow(scrollPane, Priority.ALWAYS);

        // --- Button: save a local copy of the text ---------------------------
        saveCopyButton.setOnAction(e -> saveCopy());
        saveCopyButton.disableProperty().bind(textMissing);

        // --- Button: Privacy ------------------------------------------------
        privacyButton.setOnAction(e -> PrivacyDialog.show(ownerWindow()));

        HBox docActions = new HBox(8, saveCopyButton);
        docActions.setAlignment(Pos.CENTER_LEFT);

        VBox content = new VBox(10);
        if (mode == Mode.ACCEPT) {
            content.getChildren().add(versionLabel);
            if (this.previousVersion != null) {
                content.getChildren().add(updatedLabel);
            }
            content.getChildren().addAll(introLabel, languageRow, scrollPane,
                    acceptCheckBox, hintLabel, docActions);
            docActions.getChildren().add(privacyButton);
            // Hint only as long as the checkbox is not set; the accept button needs the
            // checkbox and a loaded text (decline button stays active).
            hintLabel.visibleProperty().bind(acceptCheckBox.selectedProperty().not());
            // Accept stays disabled while the checkbox is clear or the text failed to load. This
            // means the text hashed on acceptance is always the loaded agreement and never the
            // error message.
            getAcceptButton().disableProperty().bind(
                    acceptCheckBox.selectedProperty().not().or(textMissing));
        } else {
            content.getChildren().addAll(viewerLabel, languageRow, scrollPane, docActions);
            content.setPadding(new Insets(14, 14, 0, 14));
        }
        pane.setContent(content);
        // Preferred size relative to the visual bounds of the current screen.
        Rectangle2D screen = ScreenLocator.currentScreen().getVisualBounds();
        pane.setStyle("-fx-max-width: 100000px;");
        // Example: a 1366 x 768 visual area gives a width of min(820, 1229.4) = 820 and a height
        // of min(780, 614.4) = 614.4.
        double dialogWidth = Math.min(820, screen.getWidth() * 0.90);
        double dialogHeight = Math.min(780, screen.getHeight() * 0.80);
        pane.setPrefSize(dialogWidth, dialogHeight);
        dialog.setResizable(true);
        // Centered on the screen when shown without owner; the text area may shrink
        // when the window has to be clipped to the screen.
        positionOnShow(ownerWindow(), screen, dialogWidth, dialogHeight,
                () -> scrollPane.setMinHeight(80));

        // Only the Accept button yields true. Every other way of closing counts as a decline in
        // confirmAgreement.
        dialog.setResultConverter(bt -> bt == acceptType);

        languageGroup.selectedToggleProperty().addListener((obs, o, n) -> {
            // Language is compulsory — the segmented control must therefore not be reset to "neither".
            if (n == null) {
                // Re-selecting the previous toggle fires this listener again with a non-null
                // value, and that call ends at the language check below.
                languageGroup.selectToggle(o);
                return;
            }
            // Any toggle other than the German one maps to English.
            String lang = (n == germanToggle) ? "de" : "en";
            // applyLanguage sets the language field before it selects the toggle, so its own
            // selection stops here and is not stored as a view preference.
            if (!lang.equals(language)) {
                applyLanguage(lang);
                // The language selected in VIEW mode is remembered as view preference.
                if (mode == Mode.VIEW) {
                    Eula.saveViewLanguage(lang);
                }
            }
        });

        // Runs after the listener is registered and after the buttons exist. The initial selection
        // is not stored as a view preference, because the language field is already set.
        applyLanguage(initialLanguage);
        ThemeManager.applyThemeTo(pane);
        // Application icon as Stage icon.
        if (pane.getScene() != null && pane.getScene().getWindow() instanceof Stage stage) {
            AppIcons.loadIcons(stage);
        }
    }

    /**
     * Ensures an accepted License Agreement before the main window; called during startup.
     *
     * @return {@code true} if the user has accepted, acceptance is not required, the skip
     *         is allowed or the user continues with the previous acceptance; {@code false}
     *         if the user has chosen to close — the application should then be terminated.
     */
    public static boolean confirmAgreement() {
        // No dialog is shown when acceptance is not required or the skip is allowed.
        if (!Eula.needsAcceptance() || Eula.isSkipAllowed()) {
            return true;
        }
        // Null when there is no earlier, differing, non-draft version. In that case the decline
        // alert offers no continue option.
        String previousVersion = Eula.acceptedVersion();
        String language = Eula.viewLanguage();
        boolean evaluation = DemoFlag.isDemo();
        // Each round builds a fresh dialog with the checkbox cleared. The language last shown
        // carries into the next round and into the stored acceptance.
        while (true) {
            AgreementDialog dialog =
                    new AgreementDialog(Mode.ACCEPT, language, previousVersion, evaluation);
            // An empty result, for example when the window is closed, counts as not accepted.
            boolean accepted = dialog.dialog.showAndWait().orElse(false);
            language = dialog.language;
            if (accepted) {
                // Records the language and the exact text that was on screen when Accept was
                // pressed.
                Eula.accept(language, dialog.getAgreementText());
                return true;
            }
            switch (chooseDecline(language, previousVersion)) {
                case CLOSE -> { return false; }     // the software ends now
                case CONTINUE -> { return true; }   // user continues: previous acceptance remains
                case BACK -> { /* back to the dialog */ }
            }
        }
    }

    /** Shows the agreement text in VIEW mode and waits until it is closed. */
    public static void showViewer(Window owner) {
        // VIEW mode never has a previous version and always uses the non-evaluation wording.
        AgreementDialog dialog = new AgreementDialog(Mode.VIEW, Eula.viewLanguage(), null,
                false);
        if (owner != null) {
            dialog.dialog.initOwner(owner);
        }
        dialog.dialog.showAndWait();
    }

    void applyLanguage(String lang) {
        String normalized = LegalTexts.normalizeLanguage(lang);
        language = normalized;
        // The listener ignores this selection because the language is already set.
        languageGroup.selectToggle("de".equals(normalized) ? germanToggle : englishToggle);

        String text = LegalTexts.eulaText(normalized);
        // Error text if the document text is missing.
        documentView.setDocumentText(text != null
                ? text : LegalTexts.getMessage(normalized, "legal.viewer.error",
                        "support@vendor.example"));
        // Each language switch starts the new text at the top.
        scrollPane.setVvalue(0);
        versionLabel.setText(LegalTexts.getMessage(normalized, "legal.accept.version",
                Eula.VERSION));
        languageNote.setText(LegalTexts.getMessage(normalized, "legal.lang.prevails"));
        saveCopyButton.setText(LegalTexts.getMessage(normalized, "legal.button.saveCopy"));
        privacyButton.setText(LegalTexts.getMessage(normalized, "legal.button.privacy"));

        if (mode == Mode.ACCEPT) {
            dialog.setTitle(LegalTexts.getMessage(normalized, "legal.accept.windowTitle"));
            dialog.setHeaderText(LegalTexts.getMessage(normalized, "legal.accept.heading"));
            if (previousVersion != null) {
                // Only set when a previous version exists; the label is only added to the layout
                // in that case.
                updatedLabel.setText(LegalTexts.getMessage(normalized, "legal.accept.updated",
                        previousVersion, Eula.VERSION));
            }
            introLabel.setText(LegalTexts.getMessage(normalized,
                    evaluation ? "legal.accept.intro.evaluation" : "legal.accept.intro"));
            // The "updated" wording takes precedence over the evaluation wording.
            acceptCheckBox.setText(LegalTexts.getMessage(normalized,
                    previousVersion != null ? "legal.accept.checkbox.updated"
                            : evaluation ? "legal.accept.checkbox.evaluation"
                            : "legal.accept.checkbox"));
            hintLabel.setText(LegalTexts.getMessage(normalized, "legal.accept.hint"));
            getAcceptButton().setText(LegalTexts.getMessage(normalized, "legal.accept.button.accept"));
            getDeclineButton().setText(LegalTexts.getMessage(normalized, "legal.accept.button.decline"));
        } else {
            dialog.setTitle(LegalTexts.getMessage(normalized, "legal.viewer.eula.title", Eula.VERSION));
            dialog.setHeaderText(null);
            viewerLabel.setText(aboutText(normalized, Eula.currentAcceptance()));
            getCloseButton().setText(LegalTexts.getMessage(normalized, "legal.viewer.close"));
        }

        // Set last, so the save button and the Accept button follow whether this language's text
        // could be loaded.
        textMissing.set(text == null);
        // Button labels differ in length between languages, so the widths are recomputed after
        // every switch.
        fixButtonWidths();
    }

    /**
     * Lets all dialog buttons take the natural width of their label and forces the
     * {@code ButtonBar} to lay them out again.
     */
    private void fixButtonWidths() {
        DialogPane pane = dialog.getDialogPane();
        for (ButtonType bt : pane.getButtonTypes()) {
            if (pane.lookupButton(bt) instanceof Button button) {
                button.setPrefWidth(Region.USE_COMPUTED_SIZE);
            }
        }
        if (pane.lookup(".button-bar") instanceof ButtonBar bar) {
            // A short length change forces the ButtonBar to re-layout.
            double min = bar.getButtonMinWidth();
            // Only the nudge matters; the minimum width ends at its previous value.
            bar.setButtonMinWidth(min + 1);
            bar.setButtonMinWidth(min);
        }
    }

    /**
     * Text describing the acceptance state: version, date and language of an acceptance
     * of the current version, otherwise the "not accepted" notice.
     */
    static String aboutText(String language, Eula.Acceptance acceptance) {
        // Only an acceptance of exactly the current version counts; an older one reads as "not
        // accepted". A missing or unparsable acceptance time is shown as "?".
        if (acceptance != null && !Eula.isVersionChanged(acceptance.version(), Eula.VERSION)) {
            String date = acceptance.acceptedDate().isEmpty() ? "?" : acceptance.acceptedDate();
            return LegalTexts.getMessage(language, "legal.about.accepted", acceptance.version(),
                    date + " (" + LegalTexts.languageNameKey(acceptance.language()) + ")");
        }
        return LegalTexts.getMessage(language, "legal.about.notAccepted", Eula.VERSION);
    }

    /**
     * Shows the decline alert and converts its result into an action.
     *
     * @param previousVersion accepted version ({@code null}: first acceptance, only
     *            the two standard options are offered — OK = close software)
     * @return chosen action (CLOSE = terminate software now, BACK =
     *         back to the dialog, CONTINUE = continue use with the
     *         previously accepted version)
     */
    static DeclineChoice chooseDecline(String language, String previousVersion) {
        ButtonType choice = buildDeclineAlert(language, previousVersion)
                .showAndWait().orElse(null);
        return declineChoiceOf(choice, previousVersion);
    }

    /**
     * Builds the decline alert in the given language
     * ({@code legal.decline.message} without a previously accepted version, {@code .updated} with
     * one).
     */
    static Alert buildDeclineAlert(String language, String previousVersion) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        // The close button is OK_DONE on first acceptance and OTHER when a continue option exists.
        // declineChoiceOf relies on this assignment, so both must change together.
        ButtonType closeNow = new ButtonType(
                LegalTexts.getMessage(language, "legal.decline.button.close"),
                previousVersion == null ? ButtonBar.ButtonData.OK_DONE : ButtonBar.ButtonData.OTHER);
        ButtonType back = new ButtonType(
                LegalTexts.getMessage(language, "legal.decline.button.back"),
                ButtonBar.ButtonData.CANCEL_CLOSE);
        if (previousVersion == null) {
            // First acceptance: continuing is not an option — OK = terminate software.
            alert.getButtonTypes().setAll(closeNow, back);
        } else {
            // Option to continue with the previously accepted version.
            ButtonType keep = new ButtonType(
                    LegalTexts.getMessage(language, "legal.decline.button.continue", previousVersion),
                    ButtonBar.ButtonData.OK_DONE);
            // In this variant OK_DONE belongs to the continue button.
            alert.getButtonTypes().setAll(keep, closeNow, back);
            // Each button keeps the width of its own label.
            for (ButtonType bt : alert.getButtonTypes()) {
                ButtonBar.setButtonUniformSize(alert.getDialogPane().lookupButton(bt), false);
            }
        }
        alert.setTitle(LegalTexts.getMessage(language, "legal.decline.title"));
        alert.setHeaderText(LegalTexts.getMessage(language, "legal.decline.title"));
        alert.setContentText(declineMessage(language, previousVersion));
        alert.getDialogPane().setMinWidth(520);
        // Let the height follow the content.
        alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
        ThemeManager.applyThemeTo(alert.getDialogPane());
        Window window = alert.getDialogPane().getScene() == null ? null
                : alert.getDialogPane().getScene().getWindow();
        if (window instanceof Stage stage) {
            AppIcons.loadIcons(stage);
        }
        // Centered on the current screen when shown without owner.
        positionOnShow(window, ScreenLocator.currentScreen().getVisualBounds(), 520, 220, null);
        return alert;
    }

    /** Maps the chosen button to the decline action. */
    static DeclineChoice declineChoiceOf(ButtonType choice, String previousVersion) {
        // A missing choice returns to the dialog instead of ending the software.
        if (choice == null) {
            return DeclineChoice.BACK; // closed without a choice
        }
        return switch (choice.getButtonData()) {
            // OK_DONE means "close" without a previous version and "continue" with one, matching
            // the button data set in buildDeclineAlert.
            case OK_DONE -> previousVersion == null
                    ? DeclineChoice.CLOSE : DeclineChoice.CONTINUE;
            case OTHER -> DeclineChoice.CLOSE; // "Close" variant with previously accepted version
            default -> DeclineChoice.BACK;     // CANCEL_CLOSE ("Back")
        };
    }

    /**
     * Centers a window without owner on the given screen area while it is shown, using the
     * expected size, and corrects the position once the real size is known.
     *
     * @param windowWidth  expected window width
     * @param windowHeight expected window height
     * @param onClipped    optional: run when the window is taller than the screen area
     */
    static void positionOnShow(Window window, Rectangle2D screen, double windowWidth,
            double windowHeight, Runnable onClipped) {
        if (window == null || screen == null) {
            return;
        }
        window.addEventHandler(WindowEvent.WINDOW_SHOWING, e -> {
            if (!hasOwner(window)) {
                // Uses the expected size, because the real size is not known while the window is
                // showing. Math.max(0, …) keeps the left and top edges inside the area when the
                // window is larger than it.
                window.setX(screen.getMinX() + Math.max(0, (screen.getWidth() - windowWidth) / 2));
                window.setY(screen.getMinY() + Math.max(0, (screen.getHeight() - windowHeight) / 2));
            }
        });
        // Second pass with the real size; this pass can also shrink the window.
        window.addEventHandler(WindowEvent.WINDOW_SHOWN,
                e -> positionWindow(window, screen, onClipped));
    }

    /** {@code true}, if the window is a stage with an owner. */
    private static boolean hasOwner(Window window) {
        return window instanceof Stage s && s.getOwner() != null;
    }

    /** Fits a window without owner into the screen area and centers it there. */
    static void positionWindow(Window window, Rectangle2D screen, Runnable onClipped) {
        // A NaN size means the window has not been sized yet. Owned windows keep the placement
        // chosen relative to their owner.
        if (hasOwner(window) || Double.isNaN(window.getWidth())
                || Double.isNaN(window.getHeight())) {
            return;
        }
        // The callback runs before the height is cut, so the content can adapt to the smaller
        // window.
        if (window.getHeight() > screen.getHeight()) {
            if (onClipped != null) {
                onClipped.run();
            }
            window.setHeight(screen.getHeight());
        }
        if (window.getWidth() > screen.getWidth()) {
            window.setWidth(screen.getWidth());
        }
        // Centers using the clamped size. Example: an area starting at x 0 with width 1366 and a
        // window 820 wide gives x = 273.
        window.setX(screen.getMinX()
                + Math.max(0, (screen.getWidth() - window.getWidth()) / 2));
        window.setY(screen.getMinY()
                + Math.max(0, (screen.getHeight() - window.getHeight()) / 2));
    }

    /** Body text of the decline alert: the short variant without a previously accepted version,
     *  otherwise the variant naming the old and the current version. */
    static String declineMessage(String language, String previousVersion) {
        return previousVersion == null
                ? LegalTexts.getMessage(language, "legal.decline.message")
                : LegalTexts.getMessage(language, "legal.decline.message.updated",
                        previousVersion, Eula.VERSION);
    }

    /** The dialog's window, or {@code null} while the pane has no scene. */
    private Window ownerWindow() {
        return dialog.getDialogPane().getScene() == null ? null
                : dialog.getDialogPane().getScene().getWindow();
    }

    /** Saves the current document text as a TXT or Markdown file. */
    private void saveCopy() {
        // Captured once, so the title, file name and report all use one language even if the
        // switch changes meanwhile.
        String lang = language;
        FileChooser chooser = new FileChooser();
        chooser.setTitle(LegalTexts.getMessage(lang, "legal.save.dialogTitle.eula"));
        FileChooser.ExtensionFilter txt = new FileChooser.ExtensionFilter("Text (*.txt)", "*.txt");
        FileChooser.ExtensionFilter md = new FileChooser.ExtensionFilter("Markdown (*.md)", "*.md");
        chooser.getExtensionFilters().addAll(txt, md);
        chooser.setSelectedExtensionFilter(txt);
        // The ".txt" suffix matches the initially selected filter.
        chooser.setInitialFileName(sanitizeFileName(
                LegalTexts.getMessage(lang, "legal.save.fileName.eula", Eula.VERSION)) + ".txt");
        File target = chooser.showSaveDialog(ownerWindow());
        if (target == null) {
            return; // canceled
        }
        // Use the selected filter's extension when the name has none.
        File canonical = withExtension(target,
                chooser.getSelectedExtensionFilter() == md ? ".md" : ".txt");
        saveAndReport(ownerWindow(), lang, canonical, getAgreementText(),
                "legal.saved.message.eula", Eula.VERSION);
    }

    /** Replaces characters that are not allowed in file names with "-". */
    static String sanitizeFileName(String name) {
        // Example: "a/b:c" becomes "a-b-c". Only these nine characters are replaced.
        return name.replaceAll("[\\\\/:*?\"<>|]", "-");
    }

    /** Writes the text as UTF-8 and reports success with the target path or the error. */
    static void saveAndReport(Window owner, String lang, File target,
            String text, String message, String version) {
        Alert alert;
        try {
            // Creates the file or truncates an existing one.
            Files.writeString(target.toPath(), text, StandardCharsets.UTF_8);
            alert = new Alert(Alert.AlertType.INFORMATION,
                    LegalTexts.getMessage(lang, message, version, target.getAbsolutePath()),
                    ButtonType.OK);
        } catch (IOException | RuntimeException e) {
            // Fall back to the class name when there is no message.
            String detail = e.getMessage() == null || e.getMessage().isBlank()
                    ? e.getClass().getSimpleName() : e.getMessage();
            // RuntimeException is caught as well, so any failure while writing ends in an error
            // alert instead of escaping the button handler.
            alert = new Alert(Alert.AlertType.ERROR,
                    LegalTexts.getMessage(lang, "legal.saved.error", detail),
                    ButtonType.OK);
        }
        alert.setTitle(LegalTexts.getMessage(lang, "legal.saved.title"));
        alert.setHeaderText(null);
        if (owner != null) {
            alert.initOwner(owner);
        }
        ThemeManager.applyThemeTo(alert.getDialogPane());
        alert.showAndWait();
    }

    /** Normalizes the target path to a recognized TXT/MD extension. */
    static File withExtension(File target, String defaultExtension) {
        // The comparison ignores case, so "Terms.TXT" is kept as is. Any other name gets the
        // default appended, so "terms.pdf" becomes "terms.pdf.txt".
        String name = target.getName().toLowerCase(java.util.Locale.ROOT);
        return (name.endsWith(".txt") || name.endsWith(".md"))
                ? target : new File(target.getParentFile(), target.getName() + defaultExtension);
    }

    /** The document text as shown in the document area. */
    String getAgreementText() {
        return documentView.getDocumentText();
    }

    /** Accept button of the dialog. */
    Button getAcceptButton() {
        // Null in VIEW mode, where the Accept type is not on the pane.
        return (Button) dialog.getDialogPane().lookupButton(acceptType);
    }

    Button getDeclineButton() {
        return (Button) dialog.getDialogPane().lookupButton(declineType);
    }

    Button getCloseButton() {
        return (Button) dialog.getDialogPane().lookupButton(closeType);
    }
}
