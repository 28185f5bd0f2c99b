/*
 * Holds plot appearance settings with their defaults, plus per-class series overrides and per-key
 * label texts. Each setter stores its value and then runs every registered listener synchronously
 * on the calling thread, so views can redraw from the current state. The lookup and creation
 * methods for per-class styles and labels do not notify, and changes made through the objects they
 * return reach listeners only after refresh(). The theme decides the background, text and grid
 * colours.
 */
package de.daltatec.chemlab.ui.plot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Side;
import javafx.scene.paint.Color;

/**
 * Mutable, observable model for plot appearance: markers, colours, lines, typography,
 * theme and labels. Listeners registered via {@link #addListener(Runnable)} run on every change.
 */
public final class PlotStyle {

    public enum MarkerShape { CIRCLE, SQUARE, TRIANGLE, DIAMOND, CROSS }

    public enum ColorMode { SINGLE, BY_CLASS, BY_CONTINUOUS }

    public enum LineStyle { SOLID, DASHED, DOTTED }

    /** Overall chart theme — drives the plot background, axis labels and gridlines. */
    public enum Theme { LIGHT, DARK }

    /** Per-series appearance override. */
    public static final class SeriesStyle {
        /**
         * Public mutable fields; writing them does not notify listeners.
         */
        public Color fillColor;
        public MarkerShape shape;
        public double size;
        public Color strokeColor;
        public double strokeWidth;
        public double opacity;

        public SeriesStyle(Color fillColor, MarkerShape shape, double size, Color strokeColor,
                           double strokeWidth, double opacity) {
            this.fillColor = fillColor;
            this.shape = shape;
            this.size = size;
            this.strokeColor = strokeColor;
            this.strokeWidth = strokeWidth;
            this.opacity = opacity;
        }
    }

    /** Custom title and axis label texts of one plot kind; blank means the automatic text. */
    public static final class LabelText {
        /**
         * Fields start as empty strings, so they are never null when created here.
         */
        public String title = "";
        public String xLabel = "";
        public String yLabel = "";
        public String zLabel = "";
    }

    /**
     * Overrides keyed by class; entries are added only through getOrCreateStyle.
     */
    private final Map<String, SeriesStyle> classStyles = new HashMap<>();
    /**
     * Label texts keyed by class key; labelsFor creates an entry on the first request.
     */
    private final Map<String, LabelText> labels = new HashMap<>();
    /**
     * Listeners run in registration order; one added twice runs twice per change.
     */
    private final List<Runnable> listeners = new ArrayList<>();

    private double size = 8.0;
    /**
     * Default opacity; setOpacity keeps it within 0..1.
     */
    private double opacity = 0.85;
    private MarkerShape shape = MarkerShape.CIRCLE;
    private Color fillColor = Color.web("#4F46E5");
    private double strokeWidth = 1.0;
    private Color strokeColor = Color.web("#1E293B");
    private ColorMode colorMode = ColorMode.BY_CLASS;
    private String palette = "Viridis";
    private double lineWidth = 2.0;
    private LineStyle lineStyle = LineStyle.SOLID;
    private boolean showGrid = true;
    private double axisFontSize = 12.0;
    private String fontFamily = "Inter";
    private boolean showLabels = true;
    private boolean showMinorTicks = false;
    private boolean showLegend = true;
    private Side legendSide = Side.RIGHT;
    private double legendFontSize = 12.0;
    private boolean showPointLabels = false;
    private Theme theme = Theme.LIGHT;
    private double titleSize = 14.0;
    private double tickFontSize = 11.0;
    private double xTickRotation = 0;
    private double yTickRotation = 0;
    private int tickDecimals = -1;

    public void addListener(Runnable listener) {
        // Null listeners are ignored, so notification never meets a null entry.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(Runnable listener) {
        // Removes one matching registration; a listener added twice stays registered once.
        listeners.remove(listener);
    }

    private void notifyListeners() {
        // Iterates over a copy, so a listener can add or remove listeners while being notified
        // without a ConcurrentModificationException. Such changes take effect from the next
        // notification.
        for (Runnable r : new ArrayList<>(listeners)) {
            r.run();
        }
    }

    public double getSize() { return size; }

    public void setSize(double value) { this.size = value; notifyListeners(); }

    public double getOpacity() { return opacity; }

    /**
     * Clamped: 1.4 stores 1 and -0.2 stores 0. The other numeric setters store values as given.
     */
    public void setOpacity(double value) { this.opacity = clamp(value); notifyListeners(); }

    public MarkerShape getShape() { return shape; }

    public void setShape(MarkerShape shape) { this.shape = shape; notifyListeners(); }

    public Color getFillColor() { return fillColor; }

    public void setFillColor(Color color) { this.fillColor = color; notifyListeners(); }

    public double getStrokeWidth() { return strokeWidth; }

    public void setStrokeWidth(double value) { this.strokeWidth = value; notifyListeners(); }

    public Color getStrokeColor() { return strokeColor; }

    public void setStrokeColor(Color color) { this.strokeColor = color; notifyListeners(); }

    public ColorMode getColorMode() { return colorMode; }

    public void setColorMode(ColorMode mode) { this.colorMode = mode; notifyListeners(); }

    public String getPalette() { return palette; }

    public void setPalette(String palette) { this.palette = palette; notifyListeners(); }

    public double getLineWidth() { return lineWidth; }

    public void setLineWidth(double value) { this.lineWidth = value; notifyListeners(); }

    public LineStyle getLineStyle() { return lineStyle; }

    public void setLineStyle(LineStyle style) { this.lineStyle = style; notifyListeners(); }

    /**
     * Dash and gap lengths for a JavaFX stroke dash array; SOLID returns an empty array, which
     * means an unbroken line.
     */
    public Double[] getDashArray() {
        return switch (lineStyle) {
            case SOLID -> new Double[0];
            case DASHED -> new Double[]{8.0, 6.0};
            case DOTTED -> new Double[]{2.0, 4.0};
        };
    }

    public boolean isShowGrid() { return showGrid; }

    public void setShowGrid(boolean value) { this.showGrid = value; notifyListeners(); }

    public double getAxisFontSize() { return axisFontSize; }

    public void setAxisFontSize(double value) { this.axisFontSize = value; notifyListeners(); }

    public String getFontFamily() { return fontFamily; }

    public void setFontFamily(String family) { this.fontFamily = family; notifyListeners(); }

    public boolean isShowLabels() { return showLabels; }

    public void setShowLabels(boolean value) { this.showLabels = value; notifyListeners(); }

    public boolean isShowMinorTicks() { return showMinorTicks; }

    public void setShowMinorTicks(boolean value) { this.showMinorTicks = value; notifyListeners(); }

    public boolean isShowLegend() { return showLegend; }

    public void setShowLegend(boolean value) { this.showLegend = value; notifyListeners(); }

    public Side getLegendSide() { return legendSide; }

    public void setLegendSide(Side side) { this.legendSide = side; notifyListeners(); }

    public double getLegendFontSize() { return legendFontSize; }

    public void setLegendFontSize(double value) { this.legendFontSize = value; notifyListeners(); }

    public boolean isShowPointLabels() { return showPointLabels; }

    public void setShowPointLabels(boolean value) { this.showPointLabels = value; notifyListeners(); }

    /**
     * There is no theme getter; callers read the theme through isDark and the derived colours.
     */
    public void setTheme(Theme theme) { this.theme = theme; notifyListeners(); }

    public boolean isDark() { return theme == Theme.DARK; }

    public double getTitleSize() { return titleSize; }

    public void setTitleSize(double value) { this.titleSize = value; notifyListeners(); }

    public double getTickFontSize() { return tickFontSize; }

    public void setTickFontSize(double value) { this.tickFontSize = value; notifyListeners(); }

    public double getXTickRotation() { return xTickRotation; }

    public void setXTickRotation(double value) { this.xTickRotation = value; notifyListeners(); }

    public double getYTickRotation() { return yTickRotation; }

    public void setYTickRotation(double value) { this.yTickRotation = value; notifyListeners(); }

    public int getTickDecimals() { return tickDecimals; }

    public void setTickDecimals(int value) { this.tickDecimals = value; notifyListeners(); }

    public LabelText labelsFor(String classKey) {
        // Creates and stores an empty LabelText on the first request, so repeated calls return the
        // same mutable object; creating it does not notify listeners.
        return labels.computeIfAbsent(classKey, k -> new LabelText());
    }

    public SeriesStyle findStyle(String classKey) {
        // Returns null when no override exists, unlike getOrCreateStyle.
        return classStyles.get(classKey);
    }

    public SeriesStyle getOrCreateStyle(String classKey, Color defaultFill) {
        // A new override copies the current global shape, size, stroke colour, stroke width and
        // opacity, and later global changes do not alter it. If an entry already exists it is
        // returned unchanged and defaultFill is ignored.
        return classStyles.computeIfAbsent(classKey, k -> new SeriesStyle(
            defaultFill, shape, size, strokeColor, strokeWidth, opacity));
    }

    public void removeStyle(String classKey) {
        // Notifies only when an override was actually removed.
        if (classStyles.remove(classKey) != null) {
            notifyListeners();
        }
    }

    /**
     * Lets callers announce changes made directly to SeriesStyle or LabelText objects.
     */
    public void refresh() {
        notifyListeners();
    }

    /**
     * Each theme colour method returns one of two fixed colours chosen by isDark, parsing a new
     * Color on every call.
     */
    public Color getBackgroundColor() {
        return isDark() ? Color.web("#0F172A") : Color.web("#FFFFFF");
    }

    public Color getTextColor() {
        return isDark() ? Color.web("#E2E8F0") : Color.web("#0F172A");
    }

    public Color getGridColor() {
        return isDark() ? Color.web("#334155") : Color.web("#E2E8F0");
    }

    /**
     * Confines a value to the range 0..1.
     */
    private static double clamp(double value) {
        return value < 0 ? 0 : (value > 1 ? 1 : value);
    }
}
