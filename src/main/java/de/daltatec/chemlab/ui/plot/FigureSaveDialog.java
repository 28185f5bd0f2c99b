/*
 * Builds a modal dialog that collects export settings for a view, shows a live preview in which
 * the user can drag out a crop, and then asks for a target file. Every control change goes through
 * one update path. It refreshes the status line at once and restarts a debounce timer, and the
 * timer renders a new preview snapshot when it fires. All readers build the current export spec
 * from the live controls through a single supplier, so the status line, the preview and the
 * returned result always agree. Static fields remember the confirmed settings and the last folder
 * between calls. Because the dialog uses showAndWait, it has to run on the JavaFX application
 * thread.
 */
package de.daltatec.chemlab.ui.plot;

import de.daltatec.chemlab.app.ThemeManager;
import de.daltatec.chemlab.export.FigureExporter;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import javafx.animation.PauseTransition;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * Dialog for exporting a view to an image or vector-graphics file, with
 * settings for format, size and resolution and a live preview of the framing.
 */
public final class FigureSaveDialog {

    /**
     * Each playFromStart restarts this delay, so the preview renders only once input has been
     * quiet for 150 ms.
     */
    private static final Duration debounceDelay = Duration.millis(150);

    /**
     * Compared by identity. The preset listener returns early for it, so its zero size and dpi are
     * never applied.
     */
    private static final PagePreset customPreset = new PagePreset("Custom", 0, 0, 0);
    /**
     * Sizes are in centimetres. For example, Single column at 300 dpi gives 8.5 / 2.54 × 300 ≈
     * 1004 px by 6 / 2.54 × 300 ≈ 709 px.
     */
    private static final List<PagePreset> presets = List.of(
            customPreset,
            new PagePreset("Single column (8.5 × 6 cm, 300 dpi)", 8.5, 6.0, 300),
            new PagePreset("1.5 column (11.4 × 8 cm, 300 dpi)", 11.4, 8.0, 300),
            new PagePreset("Double column (17.5 × 11 cm, 300 dpi)", 17.5, 11.0, 300),
            new PagePreset("Slide 16:9 (25.4 × 14.3 cm, 150 dpi)", 25.4, 14.3, 150),
            new PagePreset("Poster (30 × 20 cm, 300 dpi)", 30.0, 20.0, 300));

    /** Defaults shared between dialogs, so repeated exports do not start from scratch. */
    private static String lastFormat = "PNG";
    /**
     * Holds "px", "cm" or "in". These fields are written only after the user confirms with Save,
     * never on cancel.
     */
    private static String lastUnit = "px";
    private static double lastDpi = 300;
    private static boolean lastTransparent = false;
    private static boolean lastKeepAspect = true;
    /**
     * Stays null until the first save, and is reused only while it still names an existing
     * directory.
     */
    private static File lastDirectory;

    /**
     * Result of a completed save dialog: the chosen settings and the target file.
     */
    public record SaveResult(FigureExporter.ExportSpec settings, File file) {}

    /**
     * Shows the settings and preview dialog, then the file chooser.
     *
     * @param node     the view to export
     * @param owner    owning window, may be {@code null}
     * @param baseName default file name without extension
     * @return the chosen settings and target file, or {@code null} if either dialog was cancelled
     */
    public static SaveResult showSaveFigureDialog(Node node, Window owner, String baseName) {
        // Clamping to at least 1 keeps baseAspect finite and avoids zero-size output when the view
        // has not been laid out.
        Bounds bounds = node.getLayoutBounds();
        double defaultWidthPx = Math.max(1, bounds.getWidth());
        double defaultHeightPx = Math.max(1, bounds.getHeight());
        // Taken from the view itself, not from the fields, so keep-aspect always follows the
        // view's own proportions, even after a preset has changed them. An 800 × 400 view gives
        // 2.0, so typing width 10 sets height 5.
        double baseAspect = defaultWidthPx / defaultHeightPx;

        Dialog<FigureExporter.ExportSpec> dialog = new Dialog<>();
        dialog.setTitle("Save figure");
        dialog.setHeaderText("Choose the format, size and resolution of the figure file.");
        if (owner != null) {
            dialog.initOwner(owner);
        }

        // The result converter tests for this exact instance. Every other way of closing the
        // dialog yields null.
        ButtonType saveType = new ButtonType("Save\u2026", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(saveType, ButtonType.CANCEL);

        ComboBox<String> formatBox = new ComboBox<>();
        formatBox.getItems().addAll("PNG", "JPEG", "TIFF", "BMP", "PDF (vector)", "SVG (vector)");
        // lastFormat is stored without the " (vector)" suffix, so it is mapped back to the
        // matching combo label here.
        formatBox.setValue(displayFormat(lastFormat));

        ComboBox<PagePreset> presetBox = new ComboBox<>();
        presetBox.getItems().addAll(presets);
        // Starts on Custom so the remembered size is shown as it is and not replaced by a preset.
        presetBox.setValue(customPreset);

        // Unit toggle: pixels, centimetres and inches.
        ToggleGroup unitGroup = new ToggleGroup();
        ToggleButton pxButton = new ToggleButton("px");
        ToggleButton cmButton = new ToggleButton("cm");
        ToggleButton inButton = new ToggleButton("in");
        pxButton.setToggleGroup(unitGroup);
        cmButton.setToggleGroup(unitGroup);
        inButton.setToggleGroup(unitGroup);
        (("cm".equals(lastUnit)) ? cmButton : ("in".equals(lastUnit) ? inButton : pxButton))
                .setSelected(true);
        // The remembered unit is selected before any unit listener is attached, so this initial
        // selection converts nothing.
        HBox unitsBox = new HBox(0, pxButton, cmButton, inButton);

        TextField widthField = new TextField();
        TextField heightField = new TextField();
        widthField.setPrefColumnCount(6);
        heightField.setPrefColumnCount(6);

        CheckBox keepAspectBox = new CheckBox("Keep aspect ratio");
        keepAspectBox.setSelected(lastKeepAspect);

        // Allows 72 to 2400 dpi in steps of 50. The initial value is the remembered dpi, rounded.
        Spinner<Integer> dpiSpinner = new Spinner<>(72, 2400, (int) Math.round(lastDpi), 50);
        dpiSpinner.setEditable(true);
        dpiSpinner.setPrefWidth(96);

        CheckBox transparentBox = new CheckBox("Transparent background");
        transparentBox.setSelected(lastTransparent);

        Label resultLabel = new Label();
        resultLabel.getStyleClass().add("text-muted");
        resultLabel.setWrapText(true);
        resultLabel.setMaxWidth(360);

        Label hintLabel = new Label("Raster files record the resolution, so image editors open them"
                + " at this physical size. PDF and SVG are vector: text stays text and lines stay"
                + " sharp at any zoom.");
        hintLabel.getStyleClass().add("text-muted");
        hintLabel.setWrapText(true);
        hintLabel.setMaxWidth(360);

        // Guards programmatic text changes against re-triggering the listeners.
        boolean[] updatingFields = {false};
        // Falls back to "px" whenever neither cm nor in is selected. dpiOf never returns less than
        // 1, so the later divisions by dpi are defined.
        Supplier<String> unitOf = () -> cmButton.isSelected() ? "cm" : inButton.isSelected() ? "in" : "px";
        DoubleSupplier dpiOf = () -> Math.max(1, dpiSpinner.getValue());

        // The view's size is taken as 96-dpi screen pixels and scaled to the target dpi. A 600 ×
        // 400 view at 300 dpi becomes 1875 × 1250 px, which shows as 15.88 × 10.58 in cm.
        updateSizeFields(widthField, heightField,
                defaultWidthPx * lastDpi / 96.0, defaultHeightPx * lastDpi / 96.0,
                unitOf.get(), lastDpi, updatingFields);

        // Live preview: size and format changes are reflected as you type.
        double[] previewSize = defaultPreviewSize();
        // Sized from the primary screen. The preview pane takes over all extra width when the
        // dialog grows.
        ImagePreviewPane previewPane = new ImagePreviewPane(previewSize[0], previewSize[1]);
        Button resetCropButton = new Button("Reset crop");
        resetCropButton.getStyleClass().add("btn-ghost");
        resetCropButton.setDisable(true);
        // This button is enabled only while a crop exists, because refreshStatus toggles it.
        resetCropButton.setOnAction(event -> previewPane.clearSelection());
        Label cropHintLabel = new Label("Drag on the preview to crop the figure.");
        cropHintLabel.getStyleClass().add("text-muted");

        // Reads the controls afresh on each call and adds the crop currently selected in the
        // preview.
        Supplier<FigureExporter.ExportSpec> exportSpecSupplier = () -> buildExportSettings(formatBox, widthField, heightField,
                unitOf.get(), dpiOf.getAsDouble(), transparentBox, defaultWidthPx, defaultHeightPx)
                .withCrop(previewPane.getSelection());

        // Updates the status line and locks input that is irrelevant for the chosen format.
        Runnable refreshStatus = () -> {
            // Runs directly when the crop selection changes, and through requestUpdate for every
            // other change.
            FigureExporter.ExportSpec current = exportSpecSupplier.get();
            // Only the enabled state changes here. The checkbox value is still passed into the
            // spec.
            transparentBox.setDisable(!current.supportsAlpha());
            // The lookup can return null, so both uses below are guarded.
            Node okButton = dialog.getDialogPane().lookupButton(saveType);
            // An oversized spec disables Save and returns early, which leaves the Reset crop
            // button as it was. The message states a fixed figure of 20000.
            if (!current.isWithinLimit()) {
                resultLabel.setText(String.format(Locale.US,
                        "Too large: %d × %d px. At most %d px a side can be written — reduce the size or the resolution.",
                        current.pixelWidth(), current.pixelHeight(), 20000));
                if (okButton != null) {
                    okButton.setDisable(true);
                }
                return;
            }
            if (okButton != null) {
                okButton.setDisable(false);
            }
            // With a crop, the output size is shown next to the full pixel size it was cut from.
            String outputPart = current.crop() == null
                    ? String.format(Locale.US, "Output: %d × %d px",
                            current.pixelWidth(), current.pixelHeight())
                    : String.format(Locale.US, "Output: %d × %d px (cropped from %d × %d)",
                            current.outputWidth(), current.outputHeight(),
                            current.pixelWidth(), current.pixelHeight());
            // Centimetres are derived from inches × 2.54, and dpi is rounded for display.
            resultLabel.setText(String.format(Locale.US,
                    "%s  =  %.2f × %.2f cm  (%.2f × %.2f in) at %d dpi%s",
                    outputPart,
                    current.widthInches() * 2.54, current.heightInches() * 2.54,
                    current.widthInches(), current.heightInches(),
                    (int) Math.round(current.dpi()),
                    current.isVector() ? " — vector page of that size" : ""));
            resetCropButton.setDisable(current.crop() == null);
        };

        // Shared re-render path for settings changes and window resizes: updates the
        // status line immediately and defers the (comparatively expensive) snapshot
        // until input has settled.
        PauseTransition previewTimer = new PauseTransition(debounceDelay);
        // The viewport size is read when the timer fires, so the snapshot matches the pane's size
        // at that moment.
        previewTimer.setOnFinished(event -> previewPane.setImage(
                renderPreview(node, exportSpecSupplier.get(),
                        previewPane.contentWidth(), previewPane.contentHeight())));
        // The cheap status text updates on every keystroke, while the snapshot is deferred.
        Runnable requestUpdate = () -> {
            refreshStatus.run();
            previewTimer.playFromStart();
        };

        // A crop only refreshes the status line. renderPreview always snapshots without the crop,
        // so the preview image does not depend on it.
        previewPane.setSelectionListener(refreshStatus);
        // A resize changes only the viewport, not the spec, so only the snapshot is redone.
        previewPane.setResizeListener(previewTimer::playFromStart);

        // Programmatic writes set updatingFields, so they return here. That stops the two size
        // listeners from feeding each other.
        widthField.textProperty().addListener((obs, oldText, newText) -> {
            if (updatingFields[0]) {
                return;
            }
            // Unparsable or non-positive input leaves the other field unchanged. The spec then
            // falls back to the natural size until the input is valid.
            if (keepAspectBox.isSelected()) {
                double widthValue = parseNumber(newText);
                if (widthValue > 0) {
                    updatingFields[0] = true;
                    heightField.setText(formatNumber(widthValue / baseAspect));
                    updatingFields[0] = false;
                }
            }
            // Any manual size edit marks the settings as custom. The preset listener ignores
            // customPreset, so this step has no further effect.
            presetBox.setValue(customPreset);
            requestUpdate.run();
        });
        // Mirrors the width listener. Height × baseAspect gives the width, so 5 with aspect 2.0
        // yields 10.
        heightField.textProperty().addListener((obs, oldText, newText) -> {
            if (updatingFields[0]) {
                return;
            }
            if (keepAspectBox.isSelected()) {
                double heightValue = parseNumber(newText);
                if (heightValue > 0) {
                    updatingFields[0] = true;
                    widthField.setText(formatNumber(heightValue * baseAspect));
                    updatingFields[0] = false;
                }
            }
            presetBox.setValue(customPreset);
            requestUpdate.run();
        });

        // A ToggleGroup lets a click on the selected button clear the selection. Reselecting the
        // previous toggle keeps one unit always chosen.
        unitGroup.selectedToggleProperty().addListener((obs, oldToggle, newToggle) -> {
            if (newToggle == null) {
                oldToggle.setSelected(true);
                return;
            }
            // unitOf already reports the new unit, so the old value is read from oldToggle. For
            // example, 15.88 cm at 300 dpi is about 1875.6 px, which shows as 6.25 in.
            String previousUnit = oldToggle == cmButton ? "cm" : oldToggle == inButton ? "in" : "px";
            double dpi = dpiOf.getAsDouble();
            double widthPx = toPixels(parseNumber(widthField.getText()), previousUnit, dpi);
            double heightPx = toPixels(parseNumber(heightField.getText()), previousUnit, dpi);
            updateSizeFields(widthField, heightField, widthPx, heightPx, unitOf.get(), dpi, updatingFields);
            requestUpdate.run();
        });

        // A dpi change does not rewrite the fields. In cm or in the physical size stays and the
        // pixel count changes; in px the pixel count stays.
        dpiSpinner.valueProperty().addListener((obs, oldValue, newValue) -> requestUpdate.run());

        // Applying a preset fills resolution and size at once.
        presetBox.valueProperty().addListener((obs, oldValue, preset) -> {
            // Ignores Custom and cleared values, so selecting Custom never changes the fields.
            if (preset == null || preset == customPreset) {
                return;
            }
            // The guard covers every field write, so the size listeners neither reapply the aspect
            // ratio nor reset the preset to Custom.
            updatingFields[0] = true;
            // The cast truncates, but every preset carries a whole dpi.
            dpiSpinner.getValueFactory().setValue((int) preset.dpi);
            // Selecting cm may run the unit conversion, but the preset values written just below
            // replace its result.
            cmButton.setSelected(true);
            // Turned off because a preset's proportions differ from the view's own aspect ratio.
            keepAspectBox.setSelected(false);
            widthField.setText(formatNumber(preset.widthCm));
            heightField.setText(formatNumber(preset.heightCm));
            updatingFields[0] = false;
            requestUpdate.run();
        });

        // A format change can switch alpha support and the vector note, so it takes the same
        // update path.
        formatBox.valueProperty().addListener((obs, oldValue, newValue) -> requestUpdate.run());
        transparentBox.selectedProperty().addListener((obs, oldValue, newValue) -> requestUpdate.run());

        // Layout: settings grid on the left, live preview on the right.
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(8);
        grid.setPadding(new Insets(6, 0, 0, 0));
        // Incremented after each addRow, so the rows follow the order in which they are added.
        int row = 0;
        grid.addRow(row++, formLabel("Format"), formatBox);
        grid.addRow(row++, formLabel("Preset"), presetBox);
        grid.addRow(row++, formLabel("Units"), unitsBox);
        HBox sizeRow = new HBox(6, widthField, new Label("×"), heightField);
        sizeRow.setAlignment(Pos.CENTER_LEFT);
        grid.addRow(row++, formLabel("Width × height"), sizeRow);
        grid.addRow(row++, new Label(""), keepAspectBox);
        grid.addRow(row++, formLabel("Resolution (dpi)"), dpiSpinner);
        grid.addRow(row++, new Label(""), transparentBox);

        // Settings column fixed to 360 px; everything beyond it belongs to the preview.
        VBox settingsColumn = new VBox(10, grid, resultLabel, hintLabel);
        // Setting min, pref and max to the same 360 px pins the column width, so all resizing goes
        // to the preview.
        settingsColumn.setMinWidth(360);
        settingsColumn.setPrefWidth(360);
        settingsColumn.setMaxWidth(360);

        Label previewHeading = new Label("Preview");
        previewHeading.getStyleClass().add("card-title");
        HBox cropToolbar = new HBox(10, resetCropButton, cropHintLabel);
        cropToolbar.setAlignment(Pos.CENTER_LEFT);
        VBox previewColumn = new VBox(8, previewHeading, previewPane, cropToolbar);
        VBox.setVgrow(previewPane, Priority.ALWAYS);
        // Together with the 360 px settings column and the 18 px gap, this stays below the 738 px
        // minimum window width.
        previewColumn.setMinWidth(300);

        HBox dialogContent = new HBox(18, settingsColumn, previewColumn);
        HBox.setHgrow(previewColumn, Priority.ALWAYS);

        dialog.getDialogPane().setContent(dialogContent);
        ThemeManager.applyThemeTo(dialog.getDialogPane());
        dialog.setResizable(true);
        // Size and place the dialog once its window exists.
        dialog.setOnShown(event -> fitDialogToScreen(dialog, owner));
        // Runs before the dialog is shown, so the status text and Save state already match the
        // initial settings.
        refreshStatus.run();
        // First preview right away; later ones are deferred by the debounce timer.
        previewPane.setImage(renderPreview(node, exportSpecSupplier.get(),
                previewPane.contentWidth(), previewPane.contentHeight()));

        // Converts only the Save button into a spec. Cancel and closing the window yield null.
        dialog.setResultConverter(button -> button == saveType ? exportSpecSupplier.get() : null);
        FigureExporter.ExportSpec settings = dialog.showAndWait().orElse(null);
        // Stops a pending render so that no snapshot is taken after the dialog has closed.
        previewTimer.stop();
        if (settings == null) {
            return null;
        }

        // Stored in its stripped form, such as "PDF", and restored through displayFormat next
        // time.
        lastFormat = settings.format();
        lastUnit = unitOf.get();
        lastDpi = settings.dpi();
        lastTransparent = transparentBox.isSelected();
        lastKeepAspect = keepAspectBox.isSelected();

        FileChooser fileChooser = new FileChooser();
        // The filter offers only the extension of the chosen format.
        fileChooser.setTitle("Save figure as " + settings.format());
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                settings.format() + " (*." + settings.extension() + ")", "*." + settings.extension()));
        // A null or blank base name falls back to "figure" before it is sanitized.
        fileChooser.setInitialFileName(sanitizeFileName(baseName == null || baseName.isBlank() ? "figure" : baseName)
                + "." + settings.extension());
        if (lastDirectory != null && lastDirectory.isDirectory()) {
            fileChooser.setInitialDirectory(lastDirectory);
        }

        File target = fileChooser.showSaveDialog(owner);
        if (target == null) {
            return null;
        }
        // Make sure the file carries the extension of the selected format.
        if (!target.getName().toLowerCase(Locale.ROOT).endsWith("." + settings.extension())) {
            // The lower-cased name is compared with "." plus the extension. For example, "plot"
            // becomes "plot.png", while "plot.PNG" is kept.
            target = new File(target.getParentFile(), target.getName() + "." + settings.extension());
        }
        // The parent can be null for a bare file name, and a null directory is skipped on the next
        // call.
        lastDirectory = target.getParentFile();
        return new SaveResult(settings, target);
    }

    /**
     * Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the label never shrinks below its
     * text and is never truncated.
     */
    private static Label formLabel(String text) {
        Label label = new Label(text);
        label.setMinWidth(Double.NEGATIVE_INFINITY);
        return label;
    }

    /**
     * Keeps the dialog within the visible area of its screen and centres it
     * on the owner window, if there is one.
     */
    static void fitDialogToScreen(Dialog<?> dialog, Window owner) {
        // Does nothing until the dialog's window exists and is a Stage, so it is called from the
        // shown handler.
        Scene scene = dialog.getDialogPane().getScene();
        if (scene == null || !(scene.getWindow() instanceof Stage stage)) {
            return;
        }
        final double minWidth = 738;
        final double minHeight = 520;
        // The minimums are set before sizeToScene, so the computed size already respects them.
        stage.setMinWidth(minWidth);
        stage.setMinHeight(minHeight);
        stage.sizeToScene();

        Rectangle2D visualBounds = null;
        try {
            // The screen is chosen by the owner's rectangle, or by the dialog's own when there is
            // no owner. The primary screen is used when neither overlaps a screen.
            Window anchor = owner != null ? owner : stage;
            ObservableList<Screen> screens = Screen
                    .getScreensForRectangle(anchor.getX(), anchor.getY(),
                            Math.max(1, anchor.getWidth()), Math.max(1, anchor.getHeight()));
            visualBounds = (screens.isEmpty() ? Screen.getPrimary()
                    : screens.get(0)).getVisualBounds();
        } catch (RuntimeException ignored) {
            // Without screen geometry, keep the size determined by the content.
        }
        if (visualBounds != null) {
            // A 12 px margin is kept on each side, but never below the minimum. For example, 1366
            // × 728 visual bounds give at most 1342 × 704.
            double maxWidth = Math.max(minWidth, visualBounds.getWidth() - 24);
            double maxHeight = Math.max(minHeight, visualBounds.getHeight() - 24);
            if (stage.getWidth() > maxWidth) {
                stage.setWidth(maxWidth);
            }
            if (stage.getHeight() > maxHeight) {
                stage.setHeight(maxHeight);
            }
            // Centres on the owner when there is one. Otherwise the current position is kept and
            // only clamped.
            double x = owner != null
                    ? owner.getX() + (owner.getWidth() - stage.getWidth()) / 2
                    : stage.getX();
            double y = owner != null
                    ? owner.getY() + (owner.getHeight() - stage.getHeight()) / 2
                    : stage.getY();
            // Clamps the left edge into [minX, maxX − width]. If the dialog is wider than the
            // screen, Math.max wins and pins it to minX.
            stage.setX(Math.max(visualBounds.getMinX(),
                    Math.min(x, visualBounds.getMaxX() - stage.getWidth())));
            stage.setY(Math.max(visualBounds.getMinY(),
                    Math.min(y, visualBounds.getMaxY() - stage.getHeight())));
        }
    }

    /**
     * Preferred preview size, smaller on screens below 1200 × 800.
     *
     * @return preferred preview size {@code {width, height}}
     */
    static double[] defaultPreviewSize() {
        try {
            Rectangle2D visualBounds = Screen.getPrimary().getVisualBounds();
            // Screens below 1200 × 800 in either dimension get the smaller 400 × 300 preview.
            if (visualBounds.getWidth() < 1200 || visualBounds.getHeight() < 800) {
                return new double[]{400, 300};
            }
        } catch (RuntimeException ignored) {
            // Without reliable screen geometry, use the default size.
        }
        return new double[]{520, 380};
    }

    /**
     * Renders one preview frame for the current settings, or {@code null} if the
     * view is not in a scene, the size exceeds the limit or rendering fails.
     */
    static Image renderPreview(Node node, FigureExporter.ExportSpec spec, double viewportWidth, double viewportHeight) {
        // Returning null here also means no snapshot is attempted for an oversized spec.
        if (node == null || node.getScene() == null || !spec.isWithinLimit()) {
            return null;
        }
        try {
            // The snapshot only needs to cover the visible viewport.
            double scale = outputScale(node);
            // The crop is removed, so the preview always shows the whole figure to drag on. The
            // viewport is scaled by the output scale, so 520 × 380 at 1.5 renders 780 × 570.
            return FigureExporter.snapshotFitted(node, spec.withCrop(null),
                    viewportWidth * scale, viewportHeight * scale);
        } catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * HiDPI output scale of the window the view is shown in, at least 1. The
     * preview snapshot is rendered at this multiple of the viewport.
     */
    private static double outputScale(Node node) {
        try {
            Window window = node.getScene() != null ? node.getScene().getWindow() : null;
            // Scales below 1 are raised to 1, so the snapshot is never smaller than the viewport.
            return window == null ? 1.0 : Math.max(1.0, window.getOutputScaleX());
        } catch (RuntimeException ex) {
            // Monitor configuration unknown – render without upscaling.
            return 1.0;
        }
    }

    /**
     * Builds an export spec from the current dialog fields. The format is read
     * from the combo box without its " (vector)" suffix.
     */
    private static FigureExporter.ExportSpec buildExportSettings(ComboBox<String> formatBox, TextField widthField, TextField heightField,
                                   String unit, double dpi, CheckBox transparentBox,
                                   double defaultWidthPx, double defaultHeightPx) {
        // A null selection falls back to PNG, and the vector labels lose their suffix.
        String format = formatBox.getValue() == null
                ? "PNG"
                : formatBox.getValue().replace(" (vector)", "");
        double widthValue = parseNumber(widthField.getText());
        double heightValue = parseNumber(heightField.getText());
        // The negated comparisons also catch NaN from unparsable text.
        if (!(widthValue > 0) || !(heightValue > 0)) {
            // Fall back to the natural size of the view in case of unusable input.
            widthValue = fromPixels(defaultWidthPx * dpi / 96.0, unit, dpi);
            heightValue = fromPixels(defaultHeightPx * dpi / 96.0, unit, dpi);
        }
        // Rounding can reach 0 for tiny inputs; Math.max then lifts it to 1. For example, 0.01 cm
        // at 72 dpi is 0.28 px, which rounds to 0 and becomes 1.
        int pixelWidth = (int) Math.round(toPixels(widthValue, unit, dpi));
        int pixelHeight = (int) Math.round(toPixels(heightValue, unit, dpi));
        return new FigureExporter.ExportSpec(format, Math.max(1, pixelWidth), Math.max(1, pixelHeight), dpi,
                transparentBox.isSelected());
    }

    /** Writes the size fields converted to the chosen unit, without re-triggering listeners. */
    private static void updateSizeFields(TextField widthField, TextField heightField,
                                          double widthPx, double heightPx, String unit, double dpi,
                                          boolean[] updatingFields) {
        // Both fields are written under the guard, so neither size listener reacts.
        updatingFields[0] = true;
        // Pixels are written as whole numbers. Centimetres and inches go through formatNumber.
        widthField.setText("px".equals(unit) ? Long.toString(Math.round(widthPx))
                : formatNumber(fromPixels(widthPx, unit, dpi)));
        heightField.setText("px".equals(unit) ? Long.toString(Math.round(heightPx))
                : formatNumber(fromPixels(heightPx, unit, dpi)));
        updatingFields[0] = false;
    }

    /**
     * Any unit other than cm or in is treated as pixels.
     */
    static double toPixels(double value, String unit, double dpi) {
        return switch (unit) {
            case "cm" -> value / 2.54 * dpi;
            case "in" -> value * dpi;
            default -> value;
        };
    }

    /**
     * Inverse of toPixels. For example, 1004 px at 300 dpi is 1004 / 300 × 2.54 ≈ 8.50 cm.
     */
    static double fromPixels(double pixels, String unit, double dpi) {
        return switch (unit) {
            case "cm" -> pixels / dpi * 2.54;
            case "in" -> pixels / dpi;
            default -> pixels;
        };
    }

    /**
     * Other formats are shown under their stored name.
     */
    private static String displayFormat(String format) {
        return "PDF".equals(format) ? "PDF (vector)" : "SVG".equals(format) ? "SVG (vector)" : format;
    }

    /**
     * A decimal comma is accepted, so "1,5" reads as 1.5. Null or unparsable text gives NaN
     * instead of an exception.
     */
    private static double parseNumber(String text) {
        try {
            return Double.parseDouble(text.trim().replace(',', '.'));
        } catch (RuntimeException ex) {
            return Double.NaN;
        }
    }

    /**
     * Near-whole values are written without decimals, and others with two decimals and a dot. So
     * 6.0 gives "6" and 8.5 gives "8.50".
     */
    private static String formatNumber(double value) {
        if (Math.abs(value - Math.rint(value)) < 1e-9) {
            return Long.toString(Math.round(value));
        }
        return String.format(Locale.US, "%.2f", value);
    }

    /**
     * Runs of forbidden characters become spaces, whitespace runs become single underscores, and
     * edge underscores are trimmed. For example, "Plot: A/B" becomes "Plot_A_B", and an empty
     * result falls back to "figure".
     */
    static String sanitizeFileName(String name) {
        String cleaned = name.replaceAll("[\\\\/:*?\"<>|]+", " ").replaceAll("\\s+", "_")
                .replaceAll("^_+|_+$", "");
        return cleaned.isEmpty() ? "figure" : cleaned;
    }

    /** A page format preset, e.g. a journal column width. */
    private record PagePreset(String name, double widthCm, double heightCm, double dpi) {

        /**
         * The combo box shows this name as the item text.
         */
        @Override
        public String toString() {
            return name;
        }
    }
}
