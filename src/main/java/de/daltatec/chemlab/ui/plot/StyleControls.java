package de.daltatec.chemlab.ui.plot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;

/**
 * Compact styling controls bound to a {@link PlotStyle}.
 *
 * <p>Each chart builds only the controls relevant to it via the {@link Section}
 * flags. The controls live inside a collapsed {@link TitledPane}; whenever the
 * pane is opened, the controls are re-read from the style so that several panes
 * sharing one style show the same values.</p>
 */
public final class StyleControls {

    /** Optional sections so charts only show controls that apply to them. */
    public enum Section { MARKERS, COLOR_MODE, LINES, LEGEND, LEGEND_SIDE, POINT_LABELS }

    /**
     * Full marker styling: shape, size, colours, colour mode, legend with its side, and point
     * labels.
     */
    public static final Set<Section> MARKER_STYLE_SECTIONS =
            Collections.unmodifiableSet(EnumSet.of(Section.MARKERS, Section.COLOR_MODE, Section.LEGEND, Section.LEGEND_SIDE, Section.POINT_LABELS));

    /** Marker look and point labels. */
    public static final Set<Section> MARKER_LABEL_SECTIONS =
            Collections.unmodifiableSet(EnumSet.of(Section.MARKERS, Section.POINT_LABELS));

    /** Marker look only. */
    public static final Set<Section> MARKER_ONLY_SECTIONS =
            Collections.unmodifiableSet(EnumSet.of(Section.MARKERS));

    /**
     * For line charts: line style and width plus the legend controls. There are no marker or
     * colour controls.
     */
    public static final Set<Section> LINE_SECTIONS =
            Collections.unmodifiableSet(EnumSet.of(Section.LINES, Section.LEGEND));

    /**
     * Even with no sections, the font, axis font size, grid, axis-label and dark-mode controls and
     * the Axes & Titles row are still built.
     */
    public static final Set<Section> NO_SECTIONS = Collections.emptySet();

    /** Default sections: full marker styling, optionally including the Color-by control. */
    public static Set<Section> defaultSections(boolean showColorMode) {
        // Returns the shared unmodifiable constant itself. The other branch builds a fresh
        // unmodifiable copy without COLOR_MODE.
        if (showColorMode) return MARKER_STYLE_SECTIONS;
        // EnumSet.copyOf on a plain Set needs a non-empty source, which MARKER_STYLE_SECTIONS
        // always is.
        var s = EnumSet.copyOf(MARKER_STYLE_SECTIONS);
        s.remove(Section.COLOR_MODE);
        return Collections.unmodifiableSet(s);
    }

    /** Builds the collapsed "Plot Customization" pane bound to {@code style}. */
    public static TitledPane buildStylePane(PlotStyle style, boolean showColorMode, String kind) {
        return buildStylePaneWithNote(style, defaultSections(showColorMode), kind, null);
    }

    /**
     * Like {@link #buildStylePane(PlotStyle, boolean, String)} but with explicit
     * sections and an optional note shown at the top of the pane.
     */
    public static TitledPane buildStylePaneWithNote(PlotStyle style,
                                                    java.util.Set<Section> sections,
                                                    String kind, String sharedNote) {
        // One synchronizer per pane, so opening this pane restores only its own controls, even
        // when other panes share the same style.
        Synchronizer sync = new Synchronizer();
        VBox controls = new VBox(6);
        if (sharedNote != null) {
            Label note = new Label(sharedNote);
            note.setId("style-shared-note");
            note.getStyleClass().add("card-subtitle");
            note.setWrapText(true);
            controls.getChildren().add(note);
        }
        FlowPane line = new FlowPane(18, 12);
        line.setPadding(new Insets(6, 2, 2, 2));

        // Marker look: the whole-plot fallback; per-class marker styles override it.
        Label looksNote = null;
        if (sections.contains(Section.MARKERS)) {
            ComboBox<PlotStyle.MarkerShape> shape = new ComboBox<>();
            shape.setId("style-marker-shape");
            shape.getItems().setAll(PlotStyle.MarkerShape.values());
            // Every control gets its starting value before sync.bind adds its listener, so
            // building the pane never writes back into the style.
            shape.setValue(style.getShape());
            sync.bind(shape.valueProperty(), v -> style.setShape(v), () -> shape.setValue(style.getShape()));
            line.getChildren().add(labeledField("Marker", shape));

            Slider size = new Slider(3, 24, style.getSize());
            size.setPrefWidth(120);
            sync.bind(size.valueProperty(), v -> style.setSize(v.doubleValue()), () -> size.setValue(style.getSize()));
            line.getChildren().add(labeledField("Size", size));

            Slider alpha = new Slider(0.1, 1.0, style.getOpacity());
            alpha.setPrefWidth(120);
            sync.bind(alpha.valueProperty(), v -> style.setOpacity(v.doubleValue()), () -> alpha.setValue(style.getOpacity()));
            line.getChildren().add(labeledField("Transparency", alpha));

            ColorPicker fill = new ColorPicker(style.getFillColor());
            fill.setId("style-marker-color");
            sync.bind(fill.valueProperty(), c -> style.setFillColor(c), () -> fill.setValue(style.getFillColor()));
            VBox fillField = labeledField("Marker color", fill);
            line.getChildren().add(fillField);

            ColorPicker stroke = new ColorPicker(style.getStrokeColor());
            sync.bind(stroke.valueProperty(), c -> style.setStrokeColor(c), () -> stroke.setValue(style.getStrokeColor()));
            line.getChildren().add(labeledField("Edge color", stroke));

            Slider sw = new Slider(0, 4, style.getStrokeWidth());
            sw.setPrefWidth(100);
            sync.bind(sw.valueProperty(), v -> style.setStrokeWidth(v.doubleValue()), () -> sw.setValue(style.getStrokeWidth()));
            line.getChildren().add(labeledField("Edge width", sw));

            // Colour-by and colormap; the marker colour and colormap fields are
            // greyed out whenever the chosen mode makes them have no effect.
            if (sections.contains(Section.COLOR_MODE)) {
                ComboBox<PlotStyle.ColorMode> colorBy = new ComboBox<>();
                colorBy.setId("style-color-mode");
                colorBy.getItems().setAll(PlotStyle.ColorMode.values());
                colorBy.setValue(style.getColorMode());
                line.getChildren().add(labeledField("Color by", colorBy));

                ComboBox<String> colormap = new ComboBox<>();
                colormap.setId("style-colormap");
                colormap.getItems().setAll(ColorPalettes.colormapNames());
                colormap.setValue(style.getPalette());
                sync.bind(colormap.valueProperty(), v -> style.setPalette(v), () -> colormap.setValue(style.getPalette()));
                VBox colormapField = labeledField("Colormap", colormap);
                line.getChildren().add(colormapField);

                // Reads the combo box rather than the style, so the greyed-out state always
                // follows what the control shows.
                Runnable refreshColorControls = () -> {
                    PlotStyle.ColorMode mode = colorBy.getValue();
                    updateRowState(fillField, mode != PlotStyle.ColorMode.BY_CLASS,
                            "Not used while Color by = BY_CLASS: each class takes its palette colour, "
                                    + "editable per class in Per-Class Marker Styles.");
                    updateRowState(colormapField, mode == PlotStyle.ColorMode.BY_CONTINUOUS,
                            "Used only when Color by = BY_CONTINUOUS.");
                };
                // Both the write path and the restore path refresh the enabled state. A restore
                // runs with writes suppressed, but the fields must still follow the restored mode.
                sync.bind(colorBy.valueProperty(), v -> {
                    style.setColorMode(v);
                    refreshColorControls.run();
                }, () -> {
                    colorBy.setValue(style.getColorMode());
                    refreshColorControls.run();
                });
                // The setValue above ran before the listener existed, so the enabled state has to
                // be set once here by hand.
                refreshColorControls.run();

                // This note exists only when both MARKERS and COLOR_MODE are shown. It goes below
                // the field flow, not inside it.
                looksNote = new Label("Marker settings apply to every class without a custom style in "
                        + "Per-Class Marker Styles; a class with a custom style keeps all of its own settings "
                        + "until it is reset there.");
                looksNote.getStyleClass().add("card-subtitle");
                looksNote.setWrapText(true);
            }
        }
        if (sections.contains(Section.LINES)) {
            ComboBox<PlotStyle.LineStyle> ls = new ComboBox<>();
            ls.setId("style-line-style");
            ls.getItems().setAll(PlotStyle.LineStyle.values());
            ls.setValue(style.getLineStyle());
            sync.bind(ls.valueProperty(), v -> style.setLineStyle(v), () -> ls.setValue(style.getLineStyle()));
            line.getChildren().add(labeledField("Line style", ls));

            Slider lw = new Slider(0.5, 6.0, style.getLineWidth());
            lw.setId("style-line-width");
            lw.setPrefWidth(100);
            sync.bind(lw.valueProperty(), v -> style.setLineWidth(v.doubleValue()), () -> lw.setValue(style.getLineWidth()));
            line.getChildren().add(labeledField("Line width", lw));
        }

        // Font family
        ComboBox<String> font = new ComboBox<>();
        font.getItems().setAll("Inter", "Segoe UI", "Roboto", "Arial", "SansSerif", "Serif", "Monospaced");
        font.setValue(style.getFontFamily());
        sync.bind(font.valueProperty(), v -> style.setFontFamily(v), () -> font.setValue(style.getFontFamily()));
        line.getChildren().add(labeledField("Font", font));

        Slider axisFont = new Slider(8, 20, style.getAxisFontSize());
        axisFont.setPrefWidth(100);
        sync.bind(axisFont.valueProperty(), v -> style.setAxisFontSize(v.doubleValue()), () -> axisFont.setValue(style.getAxisFontSize()));
        line.getChildren().add(labeledField("Axis font size", axisFont));

        if (sections.contains(Section.LEGEND)) {
            Slider lblFont = new Slider(8, 20, style.getLegendFontSize());
            lblFont.setId("style-legend-font");
            lblFont.setPrefWidth(100);
            sync.bind(lblFont.valueProperty(), v -> style.setLegendFontSize(v.doubleValue()), () -> lblFont.setValue(style.getLegendFontSize()));
            line.getChildren().add(labeledField("Legend font size", lblFont));
        }

        // Toggles row
        FlowPane row = new FlowPane(16, 8);
        row.setPadding(new Insets(4, 2, 2, 2));
        CheckBox grid = new CheckBox("Grid");
        grid.setId("style-grid");
        grid.setSelected(style.isShowGrid());
        sync.bind(grid.selectedProperty(), v -> style.setShowGrid(v), () -> grid.setSelected(style.isShowGrid()));
        row.getChildren().add(grid);

        CheckBox minor = new CheckBox("Minor grid");
        minor.setSelected(style.isShowMinorTicks());
        sync.bind(minor.selectedProperty(), v -> style.setShowMinorTicks(v), () -> minor.setSelected(style.isShowMinorTicks()));
        row.getChildren().add(minor);

        if (sections.contains(Section.LEGEND)) {
            CheckBox legend = new CheckBox("Legend");
            legend.setId("style-legend");
            legend.setSelected(style.isShowLegend());
            sync.bind(legend.selectedProperty(), v -> style.setShowLegend(v), () -> legend.setSelected(style.isShowLegend()));
            row.getChildren().add(legend);
        }
        if (sections.contains(Section.POINT_LABELS)) {
            // Toggle the labels on each point.
            CheckBox pointLabels = new CheckBox("Point labels");
            pointLabels.setId("style-point-labels");
            pointLabels.setSelected(style.isShowPointLabels());
            sync.bind(pointLabels.selectedProperty(), v -> style.setShowPointLabels(v), () -> pointLabels.setSelected(style.isShowPointLabels()));
            row.getChildren().add(pointLabels);
        }

        CheckBox showLabels = new CheckBox("Axis labels");
        showLabels.setSelected(style.isShowLabels());
        sync.bind(showLabels.selectedProperty(), v -> style.setShowLabels(v), () -> showLabels.setSelected(style.isShowLabels()));
        row.getChildren().add(showLabels);

        CheckBox dark = new CheckBox("Dark mode");
        dark.setSelected(style.isDark());
        // The checkbox maps onto the theme enum: checked sets DARK and unchecked sets LIGHT. The
        // restorer reads it back through isDark.
        sync.bind(dark.selectedProperty(), v -> style.setTheme(v ? PlotStyle.Theme.DARK : PlotStyle.Theme.LIGHT),
                () -> dark.setSelected(style.isDark()));
        row.getChildren().add(dark);

        if (sections.contains(Section.LEGEND_SIDE)) {
            ComboBox<javafx.geometry.Side> side = new ComboBox<>();
            side.setId("style-legend-side");
            side.getItems().setAll(javafx.geometry.Side.values());
            side.setValue(style.getLegendSide());
            sync.bind(side.valueProperty(), v -> style.setLegendSide(v), () -> side.setValue(style.getLegendSide()));
            row.getChildren().add(labeledField("Legend pos", side));
        }

        controls.getChildren().add(line);
        if (looksNote != null) controls.getChildren().add(looksNote);

        // The Axes & Titles section shares this synchronizer, so its sliders and spinner are
        // replayed on expand too.
        controls.getChildren().addAll(row, buildAxesAndTitlesSection(style, kind, sync));

        TitledPane pane = new TitledPane("Plot Customization", controls);
        pane.setExpanded(false);
        pane.getStyleClass().add("style-pane");
        // This listener is registered before the restore listener below. Its ScrollPane layout is
        // deferred with runLater, so it runs after the restore.
        relayoutOnExpand(pane);
        // Replay the style values onto the controls whenever the pane is opened.
        pane.expandedProperty().addListener((o, wasOpen, isOpen) -> {
            // Restores only on opening. A collapsed pane's controls are not visible, so closing
            // needs no replay.
            if (isOpen) sync.runRestorers();
        });
        return pane;
    }

    /**
     * A dedicated "Axes & Titles" row of controls: a custom title, the X/Y (and,
     * for the "scores" and "loadings" kinds, Z) axis labels, and title/tick-label
     * sizes, tick angles and tick decimals. Text edits are written into the style
     * and trigger a refresh; the sliders and spinner are re-read on pane expand.
     *
     * @param style plot style the controls bind to
     * @param kind  plot kind whose label texts are edited, or {@code null} to
     *              omit the title/label text fields
     * @param sync  synchroniser used to repopulate the controls on expand
     */
    private static Node buildAxesAndTitlesSection(PlotStyle style, String kind, Synchronizer sync) {
        FlowPane row = new FlowPane(18, 12);
        row.setPadding(new Insets(6, 2, 2, 2));

        if (kind != null) {
            PlotStyle.LabelText lt = style.labelsFor(kind);
            // Only the exact, case-sensitive kinds "scores" and "loadings" get a Z-axis field.
            boolean is3d = "scores".equals(kind) || "loadings".equals(kind);

            // The text fields bypass the synchronizer. They write into the LabelText returned by
            // labelsFor on every keystroke and call refresh, and they are not re-read when the
            // pane opens.
            TextField title = new TextField(lt.title);
            title.setPromptText("automatic");
            title.setPrefWidth(200);
            title.setTooltip(new Tooltip("Custom plot title (leave blank for the automatic title)"));
            // Every edit is stored as typed, including a cleared field. The prompt marks blank as
            // the automatic title.
            title.textProperty().addListener((o, prev, v) -> { lt.title = v; style.refresh(); });
            row.getChildren().add(labeledField("Title", title));

            TextField xLabel = new TextField(lt.xLabel);
            xLabel.setPromptText("automatic");
            xLabel.setPrefWidth(160);
            xLabel.setTooltip(new Tooltip("Custom X-axis label (blank = automatic)"));
            xLabel.textProperty().addListener((o, prev, v) -> { lt.xLabel = v; style.refresh(); });
            row.getChildren().add(labeledField("X-axis label", xLabel));

            TextField yLabel = new TextField(lt.yLabel);
            yLabel.setPromptText("automatic");
            yLabel.setPrefWidth(160);
            yLabel.setTooltip(new Tooltip("Custom Y-axis label (blank = automatic)"));
            yLabel.textProperty().addListener((o, prev, v) -> { lt.yLabel = v; style.refresh(); });
            row.getChildren().add(labeledField("Y-axis label", yLabel));

            if (is3d) {
                TextField zLabel = new TextField(lt.zLabel);
                zLabel.setPromptText("automatic");
                zLabel.setPrefWidth(160);
                zLabel.setTooltip(new Tooltip("Custom Z-axis label for 3-D plots (blank = automatic)"));
                zLabel.textProperty().addListener((o, prev, v) -> { lt.zLabel = v; style.refresh(); });
                row.getChildren().add(labeledField("Z-axis label", zLabel));
            }
        }

        // Title font size.
        Slider titleSize = new Slider(8, 28, style.getTitleSize());
        titleSize.setPrefWidth(110);
        titleSize.setTooltip(new Tooltip("Title font size"));
        sync.bind(titleSize.valueProperty(), v -> style.setTitleSize(v.doubleValue()),
                () -> titleSize.setValue(style.getTitleSize()));
        row.getChildren().add(labeledField("Title font size", titleSize));

        // Tick-label font size.
        Slider tickFont = new Slider(6, 18, style.getTickFontSize());
        tickFont.setPrefWidth(110);
        tickFont.setTooltip(new Tooltip("Axis tick-label font size"));
        sync.bind(tickFont.valueProperty(), v -> style.setTickFontSize(v.doubleValue()),
                () -> tickFont.setValue(style.getTickFontSize()));
        row.getChildren().add(labeledField("Tick font size", tickFont));

        // Tick-label rotation in degrees.
        Slider rotX = new Slider(-90, 90, style.getXTickRotation());
        rotX.setPrefWidth(110);
        rotX.setTooltip(new Tooltip("Rotation angle of the X-axis tick labels (degrees)"));
        sync.bind(rotX.valueProperty(), v -> style.setXTickRotation(v.doubleValue()),
                () -> rotX.setValue(style.getXTickRotation()));
        row.getChildren().add(labeledField("X tick angle", rotX));

        Slider rotY = new Slider(-90, 90, style.getYTickRotation());
        rotY.setPrefWidth(110);
        rotY.setTooltip(new Tooltip("Rotation angle of the Y-axis tick labels (degrees)"));
        sync.bind(rotY.valueProperty(), v -> style.setYTickRotation(v.doubleValue()),
                () -> rotY.setValue(style.getYTickRotation()));
        row.getChildren().add(labeledField("Y tick angle", rotY));

        // Decimal places on tick labels (-1 = automatic).
        Spinner<Integer> ticks = new Spinner<>(-1, 6, style.getTickDecimals());
        ticks.setPrefWidth(90);
        ticks.setEditable(true);
        ticks.setTooltip(new Tooltip("Decimal places on tick labels (\u22121 = automatic)"));
        sync.bind(ticks.valueProperty(), v -> style.setTickDecimals(v.intValue()),
                () -> ticks.getValueFactory().setValue(style.getTickDecimals()));
        row.getChildren().add(labeledField("Tick decimals", ticks));

        Label header = new Label("Axes & Titles");
        header.getStyleClass().add("field-label");
        return new VBox(6, header, row);
    }

    /**
     * Turns off the pane's animation and forces a relayout of the pane's ancestors
     * on every open/close, then, once the change has settled, lays out the
     * enclosing ScrollPane so the pane is not left clipped.
     */
    static void relayoutOnExpand(TitledPane pane) {
        // Animation is off so the expanded height is final at once; otherwise the deferred layout
        // could catch the pane mid-transition.
        pane.setAnimated(false);
        pane.expandedProperty().addListener((o, was, nowOpen) -> {
            // The first request is issued immediately on the change. The second runs on a later
            // pulse, once the new content size is known.
            requestLayoutUpwards(pane);
            Platform.runLater(() -> {
                requestLayoutUpwards(pane);
                Node n = pane;
                while (n != null) {
                    // Only the nearest ScrollPane ancestor is laid out, so its viewport accounts
                    // for the resized pane. Without one, the walk ends at the root and does
                    // nothing.
                    if (n instanceof ScrollPane sp) { sp.layout(); break; }
                    n = n.getParent();
                }
            });
        });
    }

    /** Requests a layout pass on {@code node} and every ancestor. */
    private static void requestLayoutUpwards(Node node) {
        Node n = node;
        while (n != null) {
            // Only Parent nodes have requestLayout; leaf nodes are passed over.
            if (n instanceof javafx.scene.Parent p) p.requestLayout();
            n = n.getParent();
        }
    }

    /**
     * Layout contract: child 0 is the caption Label and child 1 the control. updateRowState
     * depends on this order and type.
     */
    private static VBox labeledField(String caption, javafx.scene.Node node) {
        Label l = new Label(caption);
        l.getStyleClass().add("field-label");
        VBox box = new VBox(2, l, node);
        box.setAlignment(Pos.CENTER_LEFT);
        return box;
    }

    /**
     * Greys out a labelled field and explains why via a tooltip on its caption.
     * A disabled control receives no mouse events in JavaFX, so the tooltip has
     * to live on the caption label rather than the control.
     */
    private static void updateRowState(VBox rowBox, boolean active, String inactiveReason) {
        // Assumes a box built by labeledField. Any other box layout breaks the index and the Label
        // cast.
        rowBox.getChildren().get(1).setDisable(!active);
        ((Label) rowBox.getChildren().get(0))
                .setTooltip(active ? null : new Tooltip(inactiveReason));
    }

    /**
     * Binds controls to style values. Control changes are written into the style
     * unless suppressed; the restorers re-apply the current style values onto the
     * controls while suppressing, so restoring never writes back into the style.
     */
    private static final class Synchronizer {
        /**
         * A plain field is enough because the listeners and restorers run on the JavaFX
         * application thread.
         */
        private boolean suppressing;
        private final List<Runnable> restorers = new ArrayList<>();

        <T> void bind(ObservableValue<T> value, Consumer<T> apply, Runnable restore) {
            // A control change reaches the style only while not suppressing. Restorers are kept in
            // bind order and replayed in that order.
            value.addListener((o, ov, nv) -> { if (!suppressing) apply.accept(nv); });
            restorers.add(restore);
        }

        /** Re-applies current style values onto the controls without writing them back. */
        void runRestorers() {
            // The try/finally keeps a throwing restorer from leaving suppression on, which would
            // silently stop every later control edit from reaching the style.
            suppressing = true;
            try { restorers.forEach(Runnable::run); } finally { suppressing = false; }
        }
    }
}
