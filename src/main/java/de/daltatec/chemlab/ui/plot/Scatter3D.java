/*
 * Builds an interactive JavaFX 3D scatter plot and keeps its point markers in step with a plot
 * model's shared row selection. The public build overloads fill in defaults and call the full
 * variant. That variant scales each coordinate array onto a fixed axis cube and creates one marker
 * mesh per point, with colour, tooltip and click handling. It then wraps the rotating content in a
 * camera-driven SubScene with an info label and an export bar. The nested PointHighlighter records
 * every mesh; it listens to the model only while the returned node is in a scene, and restyles
 * just the points whose selection state changed.
 */
package de.daltatec.chemlab.ui.plot;

import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.export.Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.PerspectiveCamera;
import javafx.scene.SceneAntialiasing;
import javafx.scene.SubScene;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Box;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.Cylinder;
import javafx.scene.shape.DrawMode;
import javafx.scene.shape.Shape3D;
import javafx.scene.shape.Sphere;
import javafx.scene.text.Text;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

/**
 * Interactive 3D scatter plot rendered in a {@link SubScene}.
 * <p>
 * The view can be rotated by dragging and zoomed via the mouse wheel.
 * Data points are markers coloured according to the plot style.
 * </p>
 */
public final class Scatter3D {

    /** Default selection-ring colour. */
    static final Color ACCENT = Color.web("#F59E0B");
    /** Ring colour used when the {@link #ACCENT} is too close to a point's hue. */
    static final Color DARK_COLOR = Color.web("#1F2937");

    /**
     * Picks a selection-ring colour that stays distinct from the point colour.
     */
    static Color pickDistinctColor(Color base) {
        // Nearly grey or dark points get the accent ring as is, since a hue comparison means
        // little when saturation is below 0.3 or brightness below 0.25; a null base also falls
        // through to the accent.
        if (base == null || base.getSaturation() < 0.3 || base.getBrightness() < 0.25) {
            return ACCENT;
        }
        // The hue distance wraps around the colour wheel: for hues 350 and 10 the raw difference
        // is 340, the next line turns it into 20, and 20 < 25 selects the dark ring colour.
        double diff = Math.abs(base.getHue() - ACCENT.getHue()) % 360.0;
        diff = Math.min(diff, 360.0 - diff);
        return diff < 25.0 ? DARK_COLOR : ACCENT;
    }

    /**
     * Convenience form: no custom tooltip, clicking selects, and selection tracking follows from
     * whether origRows was given.
     */
    public static Node build(PlotModel model, double[] px, double[] py, double[] pz,
                             int[] origRows, String[] colorValues,
                             String tx, String ty, String tz) {
        return build(model, px, py, pz, origRows, colorValues, tx, ty, tz, null, true);
    }

    /**
     * @param tooltipFn  row-index -> tooltip text; null for the generic dataset tooltip.
     * @param selectable whether clicking a point updates the global row selection.
     */
    public static Node build(PlotModel model, double[] px, double[] py, double[] pz,
                             int[] origRows, String[] colorValues,
                             String tx, String ty, String tz,
                             IntFunction<String> tooltipFn, boolean selectable) {
        // Selection tracking is enabled only when origRows is non-null.
        return build(model, px, py, pz, origRows, colorValues, tx, ty, tz,
            tooltipFn, selectable, origRows != null);
    }

    /**
     * Full variant. {@code selectionResponsive} controls whether the plot re-renders
     * a selection ring around the globally selected points.
     */
    public static Node build(PlotModel model, double[] px, double[] py, double[] pz,
                             int[] origRows, String[] colorValues,
                             String tx, String ty, String tz,
                             IntFunction<String> tooltipFn, boolean selectable,
                             boolean selectionResponsive) {
        // The style supplies every colour, marker size, opacity and shape used below.
        PlotStyle style = model.getStyle();

        // World root with rotation
        Group world = new Group();
        // Axes, labels, markers and selection rings all live in content, so the two rotations
        // below move them together.
        Group content = new Group();

        // Starting tilt of -20° about X and -30° about Y; the drag handler changes these same
        // Rotate objects.
        Rotate rx = new Rotate(-20, Rotate.X_AXIS);
        Rotate ry = new Rotate(-30, Rotate.Y_AXIS);
        content.getTransforms().addAll(rx, ry);

        // Axes
        content.getChildren().add(createAxes(style));
        content.getChildren().add(createAxisLabels(style, tx, ty, tz));

        // Points
        PointHighlighter selection =
            createPoints(model, content, px, py, pz, origRows, colorValues, style, tooltipFn, selectable);

        // World only wraps content, so the drag rotation happens inside it and is separate from
        // the camera's own translation.
        world.getChildren().add(content);

        // Camera
        PerspectiveCamera camera = new PerspectiveCamera(true);
        // Near and far clip must contain the zoom range kept by the scroll handler (camera z from
        // -3000 to -250) plus the content extent.
        camera.setNearClip(0.1);
        camera.setFarClip(5000);
        // The camera starts 900 units in front of the origin, looking down the positive z axis at
        // the axis cube.
        Translate camTranslate = new Translate(0, 0, -900);
        camera.getTransforms().add(camTranslate);

        // The depth buffer (true) is needed so markers hide one another by distance; the 640×480
        // size is replaced once the size bindings below take effect.
        SubScene subScene = new SubScene(world, 640, 480, true, SceneAntialiasing.BALANCED);
        subScene.setFill(style.getBackgroundColor());
        subScene.setCamera(camera);

        // Mouse interaction
        double[] lastMouse = new double[2];
        // Both arrays are captured by the handlers below, keeping the press position and the
        // angles in effect at that press.
        double[] angles = new double[] { rx.getAngle(), ry.getAngle() };

        // Each press saves a new anchor, so a drag rotates relative to where it began and not by
        // summed small steps.
        subScene.setOnMousePressed(e -> {
            lastMouse[0] = e.getSceneX();
            lastMouse[1] = e.getSceneY();
            angles[0] = rx.getAngle();
            angles[1] = ry.getAngle();
        });
        // Rotation is 0.4° per pixel away from the press point: dragging 50 px down lowers the X
        // angle by 20°, and dragging right raises the Y angle.
        subScene.setOnMouseDragged(e -> {
            double dx = e.getSceneX() - lastMouse[0];
            double dy = e.getSceneY() - lastMouse[1];
            rx.setAngle(angles[0] - dy * 0.4);
            ry.setAngle(angles[1] + dx * 0.4);
        });
        // Wheel deltas move the camera along z by 1.2 units per delta unit; a delta of +40 moves
        // it from -900 to -852, closer to the data.
        subScene.setOnScroll(e -> {
            double z = camTranslate.getZ() + e.getDeltaY() * 1.2;
            // Clamping keeps the camera between 250 and 3000 units from the origin, so zooming can
            // neither pass through the plot nor drift out of the far clip.
            z = Math.max(-3000, Math.min(-250, z));
            camTranslate.setZ(z);
        });

        // Wrap in StackPane with info label
        StackPane pane = new StackPane(subScene);
        // The pane behind the SubScene gets the same background colour, so no other colour shows
        // while the sizes catch up.
        pane.setStyle("-fx-background-color: "
            + ColorPalettes.toHexString(style.getBackgroundColor()) + ";");
        // Binding both dimensions makes the 3D view resize with its layout slot.
        subScene.widthProperty().bind(pane.widthProperty());
        subScene.heightProperty().bind(pane.heightProperty());

        // The info label repeats the three axis titles and tells the user how to rotate and zoom.
        Label info = new Label(tx + "  ·  " + ty + "  ·  " + tz
            + "     (drag to rotate, scroll to zoom)");
        // The label background is the plot background at 70% opacity, so the markers behind it
        // stay faintly visible.
        info.setStyle("-fx-text-fill: "
            + ColorPalettes.toHexString(style.getTextColor())
            + "; -fx-background-color: "
            + ColorPalettes.toRgbaString(style.getBackgroundColor(), 0.7)
            + "; -fx-padding: 4 8 4 8; -fx-font-size: 11px;");
        // Pinning the label top-left keeps it from covering the middle of the plot, where the data
        // sits.
        StackPane.setAlignment(info, Pos.TOP_LEFT);
        pane.getChildren().add(info);

        // This sets a VBox constraint on the pane, so the pane takes any spare height in the
        // container built below.
        VBox.setVgrow(pane, Priority.ALWAYS);

        // The table supplier is only a lambda, so the export data is computed when an export is
        // requested, from the same arrays the plot uses.
        Node exportBar = FigureExport.createExportBar(pane,
            "3D " + tx + " " + ty + " " + tz,
            () -> toExportTable(model, px, py, pz, origRows, colorValues, tx, ty, tz));

        // The export bar sits above the plot pane, with 6 px between them.
        VBox container = new VBox(6, exportBar, pane);
        container.setFillWidth(true);
        // Without tracking, the highlighter is built but never updated, and disposeHighlight finds
        // no property on this node.
        if (selectionResponsive) {
            // Apply the current selection now; follow selection changes only while
            // the node is part of a scene.
            selection.update();
            // disposeHighlight later finds the highlighter through this property key.
            container.getProperties().put("groupScatter3D.highlight", selection);
            // Listening only while in a scene ties the model's listener to the node's visible
            // lifetime; removing the node drops the registration, and re-adding it resyncs through
            // attach.
            container.sceneProperty().addListener((obs, oldScene, newScene) -> {
                if (newScene != null)
                    selection.attach();
                else
                    selection.detach();
            });
        }
        return container;
    }

    // Selection sync

    /**
     * Tears down the selection listener registered by {@link #build}. No-op for
     * nodes without that property.
     */
    public static void disposeHighlight(Node node) {
        // The pattern match covers both a missing property and a value of another type, so both
        // are quietly ignored.
        if (node != null
                && node.getProperties().get("groupScatter3D.highlight")
                        instanceof PointHighlighter h) {
            // After dispose, a later scene change no longer registers the listener again.
            h.dispose();
        }
    }

    // Export table

    static Table toExportTable(PlotModel model, double[] px, double[] py, double[] pz,
                                int[] origRows, String[] colorValues,
                                String tx, String ty, String tz) {
        // Columns are Point, an optional Group column, then the three axis titles.
        List<String> headers = new ArrayList<>(List.of("Point"));
        // The Group column exists only when colour values were given, and the same condition adds
        // its cell in each row below.
        if (colorValues != null) headers.add("Group");
        headers.add(tx);
        headers.add(ty);
        headers.add(tz);
        // Each of the px.length points becomes one row; py and pz are indexed the same way.
        Table t = new Table("3D plot data", headers.toArray(new String[0]));
        Dataset ds = model.getDataset();
        for (int i = 0; i < px.length; i++) {
            // Point i maps to its dataset row through origRows when that array covers i, otherwise
            // to row i itself.
            int row = origRows != null && i < origRows.length ? origRows[i] : i;
            // The point name comes from the dataset only for a row index in range; otherwise a
            // 1-based name such as "Point 3" for i = 2 is used.
            String point = ds != null && row >= 0 && row < ds.sampleCount()
                ? ds.getSampleNames()[row] : "Point " + (i + 1);
            List<Object> vals = new ArrayList<>();
            vals.add(point);
            if (colorValues != null)
                vals.add(i < colorValues.length && colorValues[i] != null ? colorValues[i] : "");
            vals.add(px[i]);
            vals.add(py[i]);
            vals.add(pz[i]);
            t.addRow(vals.toArray());
        }
        return t;
    }

    // Points

    private static PointHighlighter createPoints(PlotModel model, Group root,
            double[] px, double[] py, double[] pz,
            int[] origRows, String[] colorValues,
            PlotStyle style, IntFunction<String> tooltipFn, boolean selectable) {
        // The highlighter is sized to the point count and filled in during the loop below.
        PointHighlighter highlighter = new PointHighlighter(model, root, px.length);
        // Each axis is scaled on its own into the same ±110 cube, so very different units still
        // fill the plot evenly.
        double[] nx = normalize(px), ny = normalize(py), nz = normalize(pz);
        Dataset dataset = model.getDataset();

        // Class colouring needs both the by-class mode and colour values; otherwise every point
        // uses the continuous branch below.
        boolean isCategorical = style.getColorMode() == PlotStyle.ColorMode.BY_CLASS
            && colorValues != null;

        Map<String, Color> colorMap = null;
        double[] numericValues = null;
        double numericMin = Double.POSITIVE_INFINITY;
        double numericMax = Double.NEGATIVE_INFINITY;

        if (isCategorical) {
            // The dataset's label order fixes each class's palette index, so the same class gets
            // the same colour across plots of this dataset.
            List<String> labels = dataset != null ? dataset.distinctLabels() : null;
            Map<String, Integer> labelIndex = new HashMap<>();
            if (labels != null) {
                for (int i = 0; i < labels.size(); i++) {
                    // putIfAbsent keeps the first index if a label is listed twice.
                    labelIndex.putIfAbsent(labels.get(i), i);
                }
            }
            colorMap = new HashMap<>();
            for (String cv : colorValues) {
                if (!colorMap.containsKey(cv)) {
                    Integer idx = labelIndex.get(cv);
                    // Values not among the dataset labels get palette index -1.
                    colorMap.put(cv, ColorPalettes.colorAt(idx != null ? idx : -1));
                }
            }
            // More than 24 distinct groups drops class colours; if the values parse as numbers
            // they are coloured on a gradient, otherwise all points use the single style fill.
            if (colorMap.size() > 24) {
                isCategorical = false;
                numericValues = ScatterPlotFactory.parseDoubles(colorValues);
                if (numericValues != null) {
                    for (double v : numericValues) {
                        numericMin = Math.min(numericMin, v);
                        numericMax = Math.max(numericMax, v);
                    }
                }
            }
        }

        for (int i = 0; i < px.length; i++) {
            Color fill;
            double size;
            double opacity;
            PlotStyle.MarkerShape shape;
            Color stroke;

            if (isCategorical) {
                String cv = colorValues[i];
                // A per-series style for this group overrides the global size, opacity, shape and
                // stroke; without one, only the fill differs between groups.
                PlotStyle.SeriesStyle series = style.findStyle(cv);
                if (series != null) {
                    fill = series.fillColor;
                    size = series.size;
                    opacity = series.opacity;
                    shape = series.shape;
                    stroke = series.strokeColor;
                } else {
                    fill = colorMap.get(cv);
                    size = style.getSize();
                    opacity = style.getOpacity();
                    shape = style.getShape();
                    stroke = style.getStrokeColor();
                }
            } else {
                if (numericValues != null) {
                    // Values are mapped linearly to 0..1: with min 10 and max 30, a value of 15
                    // gives t = 0.25; when all values are equal, every point gets the palette
                    // midpoint 0.5.
                    double t = numericMax > numericMin
                        ? (numericValues[i] - numericMin) / (numericMax - numericMin) : 0.5;
                    fill = ColorPalettes.sequentialColor(style.getPalette(), t);
                } else {
                    fill = style.getFillColor();
                }
                size = style.getSize();
                opacity = style.getOpacity();
                shape = style.getShape();
                stroke = style.getStrokeColor();
            }

            // Radius is half the style size but at least 2: size 3 gives 2.0, size 10 gives 5.0.
            double markerRadius = Math.max(2.0, size / 2.0);
            javafx.scene.shape.Shape3D mesh = createMarker(shape, markerRadius);
            // Opacity is folded into the diffuse colour's alpha, and the stroke colour becomes the
            // specular highlight, since 3D shapes have no outline.
            PhongMaterial mat = new PhongMaterial(fill.deriveColor(0, 1, 1, opacity));
            mat.setSpecularColor(stroke);
            mesh.setMaterial(mat);

            mesh.setTranslateX(nx[i]);
            // Y is negated because JavaFX's y axis points down, so larger values plot higher on
            // screen.
            mesh.setTranslateY(-ny[i]);
            mesh.setTranslateZ(nz[i]);

            // The model row is what selection and tooltips are keyed on; si is the position in the
            // point arrays.
            int row = origRows != null ? origRows[i] : i;
            final int si = i;
            // A custom tooltip function receives the point index, while the default text is looked
            // up by dataset row; a null text installs no tooltip.
            String tip = tooltipFn != null ? tooltipFn.apply(si) : tooltipText(dataset, row);
            if (tip != null) Tooltip.install(mesh, new Tooltip(tip));

            if (selectable) {
                // Control or Shift adds to the existing selection; a plain click passes false to
                // extendSelection.
                mesh.setOnMouseClicked(e -> model.extendSelection(row,
                    e.isControlDown() || e.isShiftDown()));
                mesh.setCursor(Cursor.HAND);
            }

            // Markers go into content, so the rotation applies to them.
            root.getChildren().add(mesh);
            // the unscaled marker radius later sizes the selection ring
            highlighter.register(si, mesh, row, fill, opacity, markerRadius, stroke, mat);
        }
        return highlighter;
    }

    /**
     * Creates a marker mesh for the given style shape, sized from the given radius.
     */
    private static javafx.scene.shape.Shape3D createMarker(PlotStyle.MarkerShape shape,
            double radius) {
        // Every shape is sized from the diameter, so the different markers look about the same
        // size.
        double d = radius * 2;
        return switch (shape) {
            case SQUARE -> new javafx.scene.shape.Box(d, d, d);
            case DIAMOND -> {
                javafx.scene.shape.Box cube = new javafx.scene.shape.Box(d, d, d);
                // Turning the cube 45° about Z and then 45° about X makes it stand on a corner,
                // giving a diamond outline.
                cube.getTransforms().addAll(new Rotate(45, Rotate.Z_AXIS),
                    new Rotate(45, Rotate.X_AXIS));
                yield cube;
            }
            // The triangle shape is drawn as a cylinder with radius and height matching the other
            // markers.
            case TRIANGLE -> new Cylinder(radius, d);
            // The cross is a single bar, 1.4 diameters long along x and 0.35 diameters thick.
            case CROSS -> new javafx.scene.shape.Box(d * 1.4, d * 0.35, d * 0.35);
            default -> new Sphere(radius);
        };
    }

    /**
     * Labels sit just past the positive ends of the axes, which reach 110; y uses -128 because up
     * is negative y.
     */
    private static Node createAxisLabels(PlotStyle style, String tx, String ty, String tz) {
        Color tc = style.getTextColor();
        Text lx = createLabel(tx, tc);
        lx.setTranslateX(120);
        Text ly = createLabel(ty, tc);
        ly.setTranslateY(-128);
        Text lz = createLabel(tz, tc);
        lz.setTranslateZ(120);
        return new Group(lx, ly, lz);
    }

    private static Text createLabel(String s, Color color) {
        Text t = new Text(s);
        t.setFill(color);
        t.setStyle("-fx-font-size: 13px; -fx-font-weight: bold;");
        return t;
    }

    private static String tooltipText(Dataset ds, int row) {
        // A null return means no tooltip is installed for that point.
        if (ds == null || row >= ds.sampleCount()) return null;
        return ds.getSampleNames()[row] + "\nClass: "
            + (ds.getLabels() != null ? ds.getLabels()[row] : "—");
    }

    /**
     * Axis length is shared by the axis boxes and by normalize, so data always spans exactly the
     * drawn axes from -110 to 110.
     */
    private static final double AXIS_LEN = 220;

    private static Node createAxes(PlotStyle style) {
        Color c = style.getGridColor();
        // Each axis is a box 1.2 units thick, centred on the origin, so the axes cross in the
        // middle of the data cube.
        Box ax = createAxisBox(AXIS_LEN, 1.2, c);
        Box ay = createAxisBox(1.2, AXIS_LEN, c);
        Box az = new Box(1.2, 1.2, AXIS_LEN);
        az.setMaterial(new PhongMaterial(c));
        return new Group(ax, ay, az);
    }

    private static Box createAxisBox(double w, double h, Color c) {
        Box b = new Box(w, h, 1.2);
        b.setMaterial(new PhongMaterial(c));
        return b;
    }

    private static double[] normalize(double[] vals) {
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (double d : vals) {
            // Non-finite values are left out of the min and max so one NaN or infinity cannot ruin
            // the scale for the finite points.
            if (Double.isFinite(d)) { min = Math.min(min, d); max = Math.max(max, d); }
        }
        double range = max - min;
        // The negated check also catches a NaN range; with a zero range, as when all values are
        // equal, every point lands at -110.
        if (!(range > 0)) range = 1.0;
        double[] norm = new double[vals.length];
        for (int i = 0; i < vals.length; i++) {
            // Values [2, 4, 6] give min 2 and range 4, so they map to -110, 0 and 110.
            norm[i] = ((vals[i] - min) / range - 0.5) * AXIS_LEN;
        }
        return norm;
    }

    /**
     * Selection handling for one 3D plot: keeps a {@link PlotModel}'s global row
     * selection and the scene's point meshes in sync.
     *
     * <p>Selected points are enlarged, drawn with an opaque material and encircled
     * by a wireframe sphere "ring" in a colour picked to stay visible against the
     * point. While some selection exists, the other points are shown faded.
     * Materials and rings are created lazily per point and reused.</p>
     *
     * <p>Only the objects of point states that actually changed are mutated.</p>
     */
    static final class PointHighlighter {

        /**
         * OUT means no point is selected, IN means this point is selected, and OTHER means another
         * point is selected while this one is not; the zero-filled state array starts every point
         * at OUT, which matches the base material each mesh already has.
         */
        private static final int OUT = 0;
        private static final int IN = 1;
        private static final int OTHER = 2;

        /**
         * Selected markers are scaled 1.6 times; ring sizes below build on this factor.
         */
        private static final double GROW = 1.6;
        private static final double RING_GROW_SPHERE = 1.45;
        private static final double RING_GROW_GENERIC = 1.85;
        /**
         * Faded points keep 30% of their opacity, but never less than 0.08.
         */
        private static final double OTHER_ALPHA_FACTOR = 0.3;
        private static final double OTHER_ALPHA_MIN = 0.08;
        /**
         * Rings carry their dataset row under this key, just as markers carry theirs under
         * "dataRow".
         */
        private static final String RING_USER_DATA = "selectionRing";

        /**
         * All per-point arrays below are indexed by the point's position in the plotted arrays,
         * not by dataset row.
         */
        private final PlotModel model;
        private final Group group;
        private final Shape3D[] nodes;
        private final int[] rows;
        private final Color[] colors;
        private final double[] opacities;
        private final double[] radii;
        private final javafx.scene.paint.Color[] strokes;
        private final PhongMaterial[] materials;

        // lazily created per point, then reused on every toggle
        private final PhongMaterial[] brightMaterials;
        private final PhongMaterial[] fadedMaterials;
        private final Sphere[] rings;

        private final byte[] state;
        /**
         * A single stored Runnable is needed so that removeSelectionListener gets the exact object
         * that was added.
         */
        private final Runnable listener = this::update;
        private boolean attached;

        PointHighlighter(PlotModel model, Group group, int count) {
            this.model = model;
            this.group = group;
            this.nodes = new Shape3D[count];
            this.rows = new int[count];
            this.colors = new Color[count];
            this.opacities = new double[count];
            this.radii = new double[count];
            this.strokes = new javafx.scene.paint.Color[count];
            this.materials = new PhongMaterial[count];
            this.brightMaterials = new PhongMaterial[count];
            this.fadedMaterials = new PhongMaterial[count];
            this.rings = new Sphere[count];
            this.state = new byte[count];
        }

        /**
         * Must be called for each index before update; slots left empty have a null node and are
         * skipped by update.
         */
        void register(int index, Shape3D node, int row, Color color, double opacity,
                double radius, javafx.scene.paint.Color stroke, PhongMaterial material) {
            this.nodes[index] = node;
            this.rows[index] = row;
            this.colors[index] = color;
            this.opacities[index] = opacity;
            this.radii[index] = radius;
            this.strokes[index] = stroke;
            this.materials[index] = material;
            node.getProperties().put("dataRow", row);
        }

        /** Attaches to the model's selection changes and applies the current selection. */
        void attach() {
            // Guards against adding the listener twice and against coming back to life after
            // dispose.
            if (attached || disposed) {
                return;
            }
            model.addSelectionListener(listener);
            attached = true;
            // Selection changes made while detached were missed, so the current state is applied
            // right away.
            update();
        }

        /** Detaches from the model's selection changes. */
        void detach() {
            if (attached) {
                model.removeSelectionListener(listener);
                attached = false;
            }
        }

        /**
         * Detaches for good: later scene attachment no longer re-registers the listener.
         */
        private boolean disposed;

        /**
         * Detach first so the listener is removed, then block any later attach.
         */
        void dispose() {
            detach();
            disposed = true;
        }

        /** One pass over all points, diffed against the last applied state. */
        void update() {
            // The first pass only finds out whether anything is selected, because an unselected
            // point's state (OUT or OTHER) depends on that.
            int count = nodes.length;
            boolean anySelected = false;
            for (int i = 0; i < count; i++) {
                if (nodes[i] != null && model.isSelected(rows[i])) {
                    anySelected = true;
                    break;
                }
            }
            for (int i = 0; i < count; i++) {
                if (nodes[i] == null) {
                    continue;
                }
                int next = model.isSelected(rows[i]) ? IN : (anySelected ? OTHER : OUT);
                // Skipping unchanged points avoids touching materials and scene children on every
                // selection event.
                if (next != state[i]) {
                    applyState(i, (byte) next);
                }
            }
        }

        private void applyState(int index, byte next) {
            Shape3D node = nodes[index];

            // Scaling resets to 1 when leaving IN, since the same node moves between states.
            double scale = next == IN ? GROW : 1.0;
            node.setScaleX(scale);
            node.setScaleY(scale);
            node.setScaleZ(scale);

            // faded, translucent points get a lower view order than all others
            node.setViewOrder(next == OTHER ? 0 : 1);

            // OUT restores the material created in createPoints, so leaving the selection shows
            // the original look exactly.
            node.setMaterial(switch (next) {
                case IN -> brightMaterial(index);
                case OTHER -> fadedMaterial(index);
                default -> materials[index];
            });

            if (next == IN) {
                // Only a change into IN reaches this line, because update skips unchanged states,
                // so a ring is never added twice.
                group.getChildren().add(ring(index));
            } else if (state[index] == IN && rings[index] != null) {
                group.getChildren().remove(rings[index]);
            }
            state[index] = next;
        }

        /**
         * Fully opaque points keep their own material; translucent ones get an opaque
         * copy of their fill colour with the same specular colour.
         */
        private PhongMaterial brightMaterial(int index) {
            // Already opaque points need no copy; their original material is used for the IN
            // state.
            if (opacities[index] >= 1.0) {
                return materials[index];
            }
            if (brightMaterials[index] == null) {
                PhongMaterial material = new PhongMaterial(colors[index]);
                material.setSpecularColor(strokes[index]);
                brightMaterials[index] = material;
            }
            return brightMaterials[index];
        }

        /**
         * Translucent, slightly desaturated material built from the point's fill colour.
         */
        private PhongMaterial fadedMaterial(int index) {
            if (fadedMaterials[index] == null) {
                // Opacity 1.0 gives alpha 0.3; opacity 0.2 gives 0.06, which is raised to 0.08.
                double alpha = Math.max(OTHER_ALPHA_MIN, Math.min(1.0, opacities[index])
                    * OTHER_ALPHA_FACTOR);
                fadedMaterials[index] = new PhongMaterial(
                    colors[index].deriveColor(0, 0.75, 1, alpha));
            }
            return fadedMaterials[index];
        }

        /**
         * Wireframe ring around a selected point; it grows more around non-sphere markers.
         */
        private Sphere ring(int index) {
            if (rings[index] == null) {
                boolean sphere = nodes[index] instanceof Sphere;
                double growth = sphere ? RING_GROW_SPHERE : RING_GROW_GENERIC;
                // For a sphere of radius 5 the ring radius is 5 × 1.6 × 1.45 = 11.6; for other
                // shapes 5 × 1.6 × 1.85 = 14.8, to clear box corners.
                double radius = radii[index] * GROW * growth;
                // A sphere with 10 divisions drawn as lines gives a light wire cage instead of a
                // solid shell.
                Sphere ring = new Sphere(radius, 10);
                ring.setDrawMode(DrawMode.LINE);
                // No culling keeps the back wires visible through the cage.
                ring.setCullFace(CullFace.NONE);
                Color ringColor = pickDistinctColor(colors[index]);
                PhongMaterial material = new PhongMaterial(ringColor);
                material.setSpecularColor(ringColor);
                ring.setMaterial(material);
                // Being mouse-transparent lets clicks and tooltips reach the marker inside the
                // ring.
                ring.setMouseTransparent(true);
                // The ring copies the marker's translation when created, and sits in the same
                // rotated group, so it stays centred as the view turns.
                ring.setTranslateX(nodes[index].getTranslateX());
                ring.setTranslateY(nodes[index].getTranslateY());
                ring.setTranslateZ(nodes[index].getTranslateZ());
                ring.setViewOrder(1);
                ring.getProperties().put(RING_USER_DATA, rows[index]);
                rings[index] = ring;
            }
            return rings[index];
        }
    }
}
