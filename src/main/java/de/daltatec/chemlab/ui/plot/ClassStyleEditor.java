/*
 * Builds a collapsed pane for choosing one class and editing its marker fill, shape, size, edge
 * and opacity. Picking a class or expanding the pane runs syncControls, which loads that class's
 * stored style, or the global style and a resolved fill colour, into the controls. Editing a
 * control runs pushToStyle, which writes every control value into the class's entry in the host's
 * PlotStyle and refreshes it. The updating flag stops those writes while syncControls fills the
 * controls. Group names come from the supplier or the host dataset and are reloaded by
 * refreshGroups whenever the host reports a data change.
 */
package de.daltatec.chemlab.ui.plot;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * Per-class style editor: lets the user override marker color, shape,
 * size, edge color/width and transparency for each distinct class/group value
 * individually. Overrides are stored as {@link PlotStyle.SeriesStyle} entries
 * in the host's {@link PlotStyle}.
 */
public final class ClassStyleEditor {

    /**
     * Supplies the PlotStyle that is read and written, the dataset used when no supplier is given,
     * and the data-change notifications.
     */
    private final PlotModel host;
    private final java.util.function.Supplier<List<String>> groupsSupplier;
    /**
     * Optional; it only supplies the fill colour shown for a class that has no custom style yet.
     */
    private java.util.function.Function<String, Color> colorResolver;
    public void setColorResolver(java.util.function.Function<String, Color> r) { this.colorResolver = r; }
    /**
     * The resolver's colour wins; if it is absent or returns null, the palette colour is picked by
     * the value's position in the current group list.
     */
    private Color resolveColor(String value) {
        Color c = colorResolver != null ? colorResolver.apply(value) : null;
        return c != null ? c : ColorPalettes.colorAt(currentGroups().indexOf(value));
    }

    private final TitledPane panel = new TitledPane();

    private ComboBox<String> classBox;
    private ColorPicker colorPicker;
    private ComboBox<PlotStyle.MarkerShape> shapeBox;
    private Slider sizeSlider;
    private ColorPicker edgeColorPicker;
    private Slider edgeWidthSlider;
    private Slider alphaSlider;
    private Label statusLabel;

    /**
     * True only while syncControls is writing into the controls. Their listeners call pushToStyle,
     * which returns at once while this is set, so merely selecting a class never creates a custom
     * style for it.
     */
    private boolean updating;

    /** Builds the editor using the host plot's own dataset for group names. */
    public ClassStyleEditor(final PlotModel host) {
        // A null supplier makes currentGroups read the distinct labels of the host's dataset.
        this(host, null);
    }

    /**
     * @param groupsSupplier supplies the group names to list; when null, the
     *                       host plot's own dataset classes are used.
     */
    public ClassStyleEditor(final PlotModel host,
                            final java.util.function.Supplier<List<String>> groupsSupplier) {
        this.host = host;
        this.groupsSupplier = groupsSupplier;
        // buildUi must run first because refreshGroups sets items and text on classBox and panel.
        buildUi();
        host.addDataListener(this::refreshGroups);
        refreshGroups();
    }

    public Node getNode() {
        return panel;
    }

    /** Re-reads the current group names. */
    public void refresh() {
        refreshGroups();
    }

    /**
     * A supplier that returns null is treated as an empty group list.
     */
    private List<String> currentGroups() {
        if (groupsSupplier != null) {
            List<String> g = groupsSupplier.get();
            return g != null ? g : List.of();
        }
        return host.getDataset() != null ? host.getDataset().distinctLabels() : List.of();
    }

    private void buildUi() {
        classBox = new ComboBox<>();
        classBox.setTooltip(new Tooltip("Class whose markers you want to customise"));
        classBox.valueProperty().addListener((o, ov, nv) -> syncControls());

        colorPicker = new ColorPicker();
        colorPicker.setId("class-style-color");
        colorPicker.valueProperty().addListener((o, ov, nv) -> pushToStyle());

        shapeBox = new ComboBox<>();
        shapeBox.setId("class-style-shape");
        shapeBox.getItems().setAll(PlotStyle.MarkerShape.values());
        shapeBox.valueProperty().addListener((o, ov, nv) -> pushToStyle());

        // Slider values start at the midpoint of their range, here 13.5, until syncControls loads
        // real values.
        sizeSlider = createSlider(3, 24);

        edgeColorPicker = new ColorPicker();
        edgeColorPicker.valueProperty().addListener((o, ov, nv) -> pushToStyle());
        edgeWidthSlider = createSlider(0, 4);

        alphaSlider = createSlider(0.1, 1.0);

        statusLabel = new Label();
        statusLabel.getStyleClass().add("field-label");

        Button resetBtn = new Button("Reset class");
        resetBtn.getStyleClass().add("btn-ghost");
        resetBtn.setTooltip(new Tooltip("Remove this class's custom style and use the global marker settings"));
        // After the stored style is removed, syncControls shows the global values again; the
        // updating guard keeps their listeners from recreating the style.
        resetBtn.setOnAction(e -> {
            String label = classBox.getValue();
            if (label != null) {
                host.getStyle().removeStyle(label);
                syncControls();
            }
        });

        FlowPane fields = new FlowPane(18, 12);
        fields.getChildren().setAll(
                fieldBox("Class", classBox),
                fieldBox("Marker color", colorPicker),
                fieldBox("Shape", shapeBox),
                fieldBox("Size", sizeSlider),
                fieldBox("Edge color", edgeColorPicker),
                fieldBox("Edge width", edgeWidthSlider),
                fieldBox("Transparency", alphaSlider),
                fieldBox(" ", resetBtn));
        fields.setPadding(new Insets(6, 2, 2, 2));

        Label hint = new Label("Applies when Plot Customization → Color by is set to BY_CLASS. "
                + "Classes without a custom style use the global markers and the palette colour.");
        hint.getStyleClass().add("card-subtitle");
        hint.setWrapText(true);

        VBox content = new VBox(6, hint, fields, statusLabel);
        panel.setText("Per-Class Marker Styles");
        panel.setContent(content);
        panel.setExpanded(false);
        panel.getStyleClass().add("style-pane");
        StyleControls.relayoutOnExpand(panel);
        // Reload the selected class's values whenever the pane is expanded.
        panel.expandedProperty().addListener((o, was, isExpanded) -> { if (isExpanded) syncControls(); });
    }

    /**
     * Both listeners push, so a drag writes on each value step and once more on release; the push
     * is idempotent because it copies the same control values.
     */
    private Slider createSlider(double min, double max) {
        Slider s = new Slider(min, max, (min + max) / 2.0);
        s.setPrefWidth(120);
        s.valueChangingProperty().addListener((o, was, isChanging) -> { if (!isChanging) pushToStyle(); });
        s.valueProperty().addListener((o, ov, nv) -> pushToStyle());
        return s;
    }

    /** Reloads the group names, keeping the current selection when it is still present. */
    private void refreshGroups() {
        List<String> groups = currentGroups();
        // With more than 24 groups per-class styling is unavailable.
        if (groups.size() > 24) {
            panel.setText("Per-Class Marker Styles — unavailable (" + groups.size() + " groups)");
            panel.setTooltip(new Tooltip("Too many distinct groups to style individually (more than 24). "
                    + "Points are drawn with a shared style."));
            classBox.getItems().clear();
            classBox.setValue(null);
            syncControls();
            return;
        }
        panel.setText("Per-Class Marker Styles");
        panel.setTooltip(null);
        // The selection is read before the items are replaced so it can be restored. For example,
        // with "B" selected and new groups [A, C], "B" is gone and "A" is selected instead.
        String keepSelection = classBox.getValue();
        classBox.getItems().setAll(groups);
        if (keepSelection != null && groups.contains(keepSelection)) {
            classBox.setValue(keepSelection);
        } else if (!groups.isEmpty()) {
            classBox.setValue(groups.get(0));
        } else {
            classBox.setValue(null);
        }
        syncControls();
    }

    /** Loads the currently selected class's style into the controls without feeding back into the model. */
    private void syncControls() {
        // The finally block resets the flag even on the early return for a null class.
        updating = true;
        try {
            String label = classBox.getValue();
            PlotStyle st = host.getStyle();
            if (label == null) {
                panel.setDisable(true);
                return;
            }
            panel.setDisable(false);
            // findStyle returns null when the class has no custom entry; the controls then mirror
            // the global style.
            PlotStyle.SeriesStyle ss = st.findStyle(label);
            boolean custom = ss != null;
            statusLabel.setText(custom ? "Custom style set for this class." : "Using global style for this class.");
            Color fallback = resolveColor(label);
            colorPicker.setValue(custom ? ss.fillColor : fallback);
            shapeBox.setValue(custom ? ss.shape : st.getShape());
            sizeSlider.setValue(custom ? ss.size : st.getSize());
            edgeColorPicker.setValue(custom ? ss.strokeColor : st.getStrokeColor());
            edgeWidthSlider.setValue(custom ? ss.strokeWidth : st.getStrokeWidth());
            alphaSlider.setValue(custom ? ss.opacity : st.getOpacity());
        } finally {
            updating = false;
        }
    }

    /** Writes the control values into the selected class's style and refreshes the style. */
    private void pushToStyle() {
        if (updating) return;
        String label = classBox.getValue();
        if (label == null) return;
        Color fallback = resolveColor(label);
        // getOrCreateStyle seeds a new entry with the fallback colour. All six fields are then
        // overwritten, so the whole control state, including values the user left unchanged,
        // becomes the class's custom style.
        PlotStyle.SeriesStyle ss = host.getStyle().getOrCreateStyle(label, fallback);
        ss.fillColor = colorPicker.getValue();
        ss.shape = shapeBox.getValue();
        ss.size = sizeSlider.getValue();
        ss.strokeColor = edgeColorPicker.getValue();
        ss.strokeWidth = edgeWidthSlider.getValue();
        ss.opacity = alphaSlider.getValue();
        statusLabel.setText("Custom style set for this class.");
        host.getStyle().refresh();
    }

    private VBox fieldBox(final String title, final Node control) {
        Label lbl = new Label(title);
        lbl.getStyleClass().add("field-label");
        VBox box = new VBox(2, lbl, control);
        box.setAlignment(Pos.CENTER_LEFT);
        return box;
    }
}
