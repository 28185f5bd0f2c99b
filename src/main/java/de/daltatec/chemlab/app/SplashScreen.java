/*
 * Draws a scripted start-up animation on a single canvas inside an undecorated, transparent stage
 * and hands control back through a callback when it ends. An AnimationTimer turns wall time into
 * animation time and calls drawFrame, which paints title, heatmap panel, data matrix, score plot
 * and footer from static tables built once at class load with a seeded generator, so every run
 * looks the same. The heatmap bitmap is synthesized lazily on first use and cached. The finishing
 * and closed flags sequence the shutdown: the final frame is drawn, the next pulse calls finish,
 * and onFinished then close run later on the FX thread.
 */
package de.daltatec.chemlab.app;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.effect.BlendMode;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Paint;
import javafx.scene.paint.RadialGradient;
import javafx.scene.paint.Stop;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * Animated splash screen drawn on a canvas: a synthetic GC-IMS heatmap whose peaks are collected
 * into a samples x features data matrix, whose rows then fly into a PLS-DA score plot.
 *
 * <p>A click or key press skips to the final frame; the splash closes as soon as any other
 * window is shown.
 */
public final class SplashScreen {

    // --- Stage geometry ---
    private static final double SW = 640, SH = 360;                 // splash internal size
    /**
     * Margin around the canvas inside the scene, leaving room for the drop shadow (radius 30,
     * offset 24) that falls outside the clipped canvas.
     */
    private static final double SHELL_PAD = 64;

    // --- Timeline (animation seconds; the clock runs 2.55x faster than wall time) ---
    private static final double MAIN_FADE_START = 7.05;              // content begins to fade out
    /**
     * The 0.6 fade length is also written as a literal in drawFrame's mainFade, so both must
     * change together.
     */
    private static final double MAIN_FADE_END = MAIN_FADE_START + 0.6;
    /**
     * 7.65 animation seconds; at 2.55x that is 3.0 wall-clock seconds.
     */
    private static final double DURATION = MAIN_FADE_END;            // total animation length

    // Heatmap panel moving into the data-matrix slot
    private static final double MAIN_SLIDE_START = 2.7;
    /**
     * layoutAt eases position and scale between these two times; after 3.3 the panel sits exactly
     * on the data matrix.
     */
    private static final double MAIN_SLIDE_END = 3.3;

    // Column markers and data matrix rows
    private static final double COL_SCAN_DELAY = 0.30;
    /**
     * Marker i leaves 0.03 s after marker i-1; the same step spaces the row slide-in times.
     */
    private static final double COL_SCAN_STEP = 0.030;
    private static final double COL_SCAN_DUR = 0.45;
    /**
     * Length of the white flash over a matrix row once its rowFlashTime is reached.
     */
    private static final double COL_FLASH_DUR = 0.30;

    // Scores panel
    private static final double SCORE_PANEL_DUR = 0.40;
    /**
     * Delay between successive rows' score dots; rowFlashTime uses it, so row flashes and dot
     * launches share one schedule.
     */
    private static final double DOT_SPAWN_STEP = 0.035;
    private static final double DOT_FLY_DUR = 0.55;
    private static final double ELLIPSE_GROW_DUR = 0.50;

    // --- Plot panel geometry ---
    private static final double HM_W = 340, HM_H = 170;                          // heatmap (panel-local)

    /**
     * Panel-local like the heatmap, so the bar moves and shrinks with it; x 347 leaves a 7 px gap
     * after the 340 px heatmap.
     */
    private static final double IB_X = 347, IB_W = 5;                            // intensity bar

    /**
     * Canvas coordinates; 272 x 136 is the heatmap's 340 x 170 at the 0.8 scale layoutAt reaches,
     * so the shrunken panel covers the matrix exactly.
     */
    private static final double DM_X = 56, DM_Y = 150, DM_W = 272, DM_H = 136;   // data matrix
    private static final int SAMPLES = 24;
    /**
     * 136 / 24, about 5.67 px per sample row.
     */
    private static final double CELL_H = DM_H / SAMPLES;

    private static final double PS_X = 372, PS_Y = 150, PS_W = 232, PS_H = 136; // scores panel

    /**
     * Data ranges mapped onto the panel: drift time across 0..HM_W, retention time from HM_H (low)
     * to 0 (high).
     */
    private static final double A_MIN = 0.95, A_MAX = 1.55;       // drift time range (x)
    private static final double B_MIN = 5.0, B_MAX = 10.0;        // retention time range (y)

    // --- Heatmap peak model ---
    private static final double[][] PEAKS = {
            // {driftTime, retentionTime, width, height}; width and height in heatmap pixels.
            {1.035, 5.62, 10.0, 8.0}, {1.060, 8.30, 18.0, 10.0},
            {1.075, 6.10, 12.0, 6.0}, {1.105, 6.10, 10.0, 6.0},
            {1.145, 6.38, 11.0, 9.0}, {1.135, 8.55, 8.0, 8.0},
            {1.190, 9.02, 9.0, 9.0}, {1.180, 7.60, 7.0, 6.0},
            {1.240, 7.02, 11.0, 8.0}, {1.290, 5.42, 7.0, 5.0},
            {1.330, 8.10, 7.0, 6.0}, {1.365, 6.70, 9.0, 8.0},
            {1.360, 5.30, 7.0, 4.0}, {1.420, 7.80, 7.0, 6.0},
            {1.470, 6.05, 6.0, 4.0}, {1.270, 9.40, 6.0, 5.0}
    };
    /**
     * Peak heights, one per PEAKS row; buildClusters copies them into each cluster's third
     * element, and buildHeatmap gives peaks above 0.7 (indices 1, 4 and 8) an extra link term.
     */
    private static final double[] PEAK_W = {
            0.62, 0.95, 0.50, 0.70, 0.78, 0.46, 0.66, 0.42,
            0.90, 0.42, 0.52, 0.60, 0.38, 0.47, 0.38, 0.42
    };
    /**
     * Static fields initialize in text order, so this must stay below PEAKS and PEAK_W, which
     * buildClusters reads.
     */
    private static final double[][] CLUSTERS = buildClusters();   // expanded Gaussian clusters
    /**
     * Twice the heatmap size in each direction; drawImage scales the 680 x 340 bitmap down into
     * HM_W x HM_H.
     */
    private static final int COL_N = 680, ROW_N = 340;             // rendered heatmap resolution

    /**
     * Filled by the first buildHeatmap call and returned unchanged for every later frame.
     */
    private static WritableImage HEAT_CACHE;
    private static final double[][] SCORE_BLOBS = {
            // {x, y, radius} of the glowing blobs in the 100x100 logo
            {52, 28, 10}, {70, 47, 12}, {47, 58, 8.5}
    };
    /**
     * {x, height} in the logo's 100 x 100 space; each bar rises from the baseline at y 86.
     */
    private static final double[][] BARS = {
            {44, 9}, {52, 17}, {60, 7}, {68, 22}, {76, 12}, {84, 5}
    };
    /**
     * One matrix column per main peak: 16 features.
     */
    private static final int PEAK_COUNT = PEAKS.length;
    /**
     * 272 / 16 = 17 px per column.
     */
    private static final double COLUMN_WIDTH = DM_W / PEAK_COUNT;
    /**
     * Class centres in score units, scaled by orbX and orbY; index i is class i for both ellipses
     * and dots.
     */
    private static final double[][] ORB_OFFSETS = {{-0.55, -0.15}, {0.08, 0.50}, {0.60, -0.30}};
    private static final int[][] ORB_COLORS = {{155, 107, 255}, {45, 212, 191}, {245, 158, 11}};
    /**
     * Must follow PEAK_COUNT, which it reads during static initialization.
     */
    private static final double[][] INTENSITY_GRID = buildIntensityGrid();
    /**
     * Reads ORB_OFFSETS, so it must stay below it.
     */
    private static final double[][] ORB_PARAMS = buildOrbParams();

    private static final Paint BACKGROUND = backgroundPaint();
    /**
     * Keyed by "weight/size"; filled on first use by font.
     */
    private static final Map<String, Font> FONT_CACHE = new HashMap<>();
    /**
     * Keyed by text, font name and size; filled on first use by textWidth.
     */
    private static final Map<String, Double> WIDTH_CACHE = new HashMap<>();

    /**
     * Holds every frame; the constructor paints frame 0 on it so content exists before the stage
     * shows.
     */
    private final Canvas canvas;
    private final Runnable onFinished;
    /**
     * stage, timer and windowListener stay null until buildStage assigns them, so each use checks
     * for null.
     */
    private Stage stage;
    private AnimationTimer timer;
    private ListChangeListener<Window> windowListener;
    /**
     * Set when the final frame has been drawn or on dispose; the next update then calls finish
     * instead of drawing.
     */
    private boolean finishing;
    /**
     * Guards finish so onFinished is scheduled at most once; dispose also sets it so a failed
     * start never schedules it.
     */
    private boolean closed;

    /**
     * At time 0 barLevel is 5 and the revealed strip is empty, so this first frame does not yet
     * build the heatmap bitmap.
     */
    SplashScreen(Runnable onFinished) {
        this.canvas = new Canvas(SW, SH);
        this.onFinished = onFinished;
        drawFrame(canvas.getGraphicsContext2D(), 0);
    }

    /**
     * Only the value "false", in any case and with surrounding blanks ignored, turns the splash
     * off; a missing property counts as "true".
     */
    public static boolean isSplashEnabled() {
        return !"false".equalsIgnoreCase(System.getProperty("ezims.splash", "true").trim());
    }

    /**
     * Any RuntimeException or Error during construction or stage setup is printed, the partly
     * built splash is disposed, and onFinished runs directly so start-up continues; the result is
     * then null (constructor failed) or a disposed instance.
     */
    public static SplashScreen show(Runnable onFinished) {
        SplashScreen splash = null;
        try {
            splash = new SplashScreen(onFinished);
            splash.buildStage();
            return splash;
        } catch (RuntimeException | Error splashFailure) {
            splashFailure.printStackTrace();
            if (splash != null) {
                splash.dispose();
            }
            onFinished.run();
            return splash;
        }
    }

    /**
     * Shuts down without running onFinished: with closed and finishing set, later update, finish
     * and close calls schedule nothing.
     */
    private void dispose() {
        closed = true;
        finishing = true;
        if (timer != null) {
            timer.stop();
        }
        if (windowListener != null) {
            Window.getWindows().removeListener(windowListener);
            windowListener = null;
        }
        // A failure while hiding is printed and swallowed so the caller in show still reaches
        // onFinished.
        try {
            if (stage != null && stage.isShowing()) {
                stage.hide();
            }
        } catch (RuntimeException hideFailure) {
            hideFailure.printStackTrace();
        }
    }

    /**
     * The drop shadow is set on the Group around the clipped canvas, so it draws outside the
     * rounded 36 px corners.
     */
    private void buildStage() {
        Rectangle clip = new Rectangle(SW, SH);
        clip.setArcWidth(36);
        clip.setArcHeight(36);
        canvas.setClip(clip);
        Group content = new Group(canvas);
        content.setEffect(new DropShadow(BlurType.GAUSSIAN, Color.rgb(30, 20, 70, 0.35), 30, 0, 0, 24));
        StackPane root = new StackPane(content);
        root.setPadding(new Insets(SHELL_PAD));
        root.setStyle("-fx-background-color: transparent;");
        double totalH = SH + 2 * SHELL_PAD;
        // 768 x 488: the canvas plus SHELL_PAD on every side.
        Scene scene = new Scene(root, SW + 2 * SHELL_PAD, totalH, Color.TRANSPARENT);
        scene.setOnMousePressed(e -> onUserInput());
        scene.setOnKeyPressed(e -> onUserInput());
        stage = new Stage(StageStyle.TRANSPARENT);
        stage.setTitle("ezIMS PLS-DA");
        AppIcons.loadIcons(stage);
        stage.setScene(scene);
        ScreenLocator.centerStage(stage, SW + 2 * SHELL_PAD, totalH);
        // The splash's own stage also appears in Window.getWindows when shown, hence the identity
        // check; stage is assigned above so the check sees it.
        windowListener = change -> {
            while (change.next()) {
                for (Window window : change.getAddedSubList()) {
                    if (window != stage) {
                        // close runs on a later FX pulse, after this change notification has
                        // returned, and the return stops scanning further changes.
                        Platform.runLater(this::close);
                        return;
                    }
                }
            }
        };
        Window.getWindows().addListener(windowListener);
        timer = new AnimationTimer() {
            // Set from the first pulse's timestamp, so elapsed time starts at 0 when animation
            // begins rather than when the timer was created.
            private long startNanos = -1;
            @Override public void handle(long now) {
                if (startNanos < 0) {
                    startNanos = now;
                }
                update((now - startNanos) / 1_000_000_000.0);
            }
        };
        stage.show();
        timer.start();
    }

    /**
     * Called once per pulse. Example: 3.0 s elapsed gives 7.65 animation seconds, which reaches
     * DURATION and draws the final frame; the pulse after that sees finishing and calls finish.
     */
    void update(double elapsedSeconds) {
        if (finishing) {
            finish();
            return;
        }
        double animationTime = elapsedSeconds * 2.55;
        if (animationTime >= DURATION) {
            showFinalFrame();
            return;
        }
        drawFrame(canvas.getGraphicsContext2D(), animationTime);
    }

    /**
     * A click or key draws the final frame and leaves finish to the next timer pulse; with no
     * timer no pulse would come, so finish is called here.
     */
    void onUserInput() {
        if (!finishing) {
            showFinalFrame();
        }
        if (timer == null) {
            finish();
        }
    }

    /**
     * At DURATION mainFade is 0, so this frame shows only background, title and footer.
     */
    private void showFinalFrame() {
        finishing = true;
        drawFrame(canvas.getGraphicsContext2D(), DURATION);
    }

    /**
     * Stops the timer at once but defers onFinished and close to the FX thread; close runs in
     * finally even if onFinished throws, and since closed is already true it does not re-enter
     * finish.
     */
    private void finish() {
        if (closed) {
            return;
        }
        closed = true;
        if (timer != null) {
            timer.stop();
        }
        Platform.runLater(() -> {
            try {
                onFinished.run();
            } finally {
                close();
            }
        });
    }

    /**
     * Safe to repeat: the listener is removed and nulled once, the stage is only hidden while
     * showing, and finish is only called while closed is false, as when another window appears
     * before the animation ends.
     */
    public void close() {
        if (windowListener != null) {
            Window.getWindows().removeListener(windowListener);
            windowListener = null;
        }
        if (stage != null && stage.isShowing()) {
            stage.hide();
        }
        if (!closed) {
            finishing = true;
            finish();
        }
    }

    // ----------------------------------------------------------------------------------------
    //  Frame
    // ----------------------------------------------------------------------------------------

    static void drawFrame(GraphicsContext g, double time) {
        // The outer save and the restore at the end keep each frame's state changes from leaking;
        // alpha, blend mode and text alignment are reset explicitly because frames draw on the
        // same context.
        g.save();
        g.setGlobalAlpha(1);
        g.setGlobalBlendMode(BlendMode.SRC_OVER);
        g.setTextBaseline(VPos.BASELINE);
        g.setTextAlign(TextAlignment.LEFT);
        g.setFill(BACKGROUND);
        g.fillRect(0, 0, SW, SH);

        drawTitle(g, time);

        // 1 until 7.05, 0 from 7.65; it dims the heatmap panel, pulsing frames and the whole plot,
        // but not the title.
        double mainFade = 1 - smoothstep((time - MAIN_FADE_START) / 0.6);
        double[] layout = layoutAt(time);
        double barLevel = barLevel(time);

        // The heatmap panel fades out between 3.4 and 3.9, after it has slid onto the matrix at
        // 3.3.
        double plotFade = 1 - smoothstep((time - 3.0 - 0.4) / 0.5);

        // ---- Heatmap panel ----
        g.save();
        // Panel fades in from 0.1 to 0.5 animation seconds.
        g.setGlobalAlpha(smoothstep((time - 0.1) / 0.4) * mainFade * plotFade);
        // Panel-local coordinates: origin (150, 132) at scale 1 before 2.7, (56, 150) at scale 0.8
        // after 3.3.
        g.translate(layout[0], layout[1]);
        g.scale(layout[2], layout[2]);

        g.setFill(Color.rgb(0, 0, 128));
        g.fillRoundRect(0, 0, HM_W, HM_H, 12, 12);

        // ---- Heatmap content, revealed from the bottom up ----
        g.save();
        // Content is clipped with a 6 px radius inside the 12 px-rounded navy backing.
        roundedRectPath(g, 0, 0, HM_W, HM_H, 6);
        g.clip();
        // Top edge of the revealed strip. Example at time 1.1: smoothstep(0.5) = 0.5, barLevel =
        // 7.5, y = 85, so the lower half is visible.
        double outroClip = retentionTimeToY(barLevel);
        if (outroClip < HM_H) {
            g.save();
            g.beginPath();
            g.rect(0, outroClip, HM_W, HM_H - outroClip);
            g.clip();
            // The first call, once the reveal starts after 0.3, builds and caches the bitmap.
            g.drawImage(buildHeatmap(), 0, 0, HM_W, HM_H);
            g.restore();
        }

        // scan line on the top edge of the revealed part
        double sweep = time - 1.90;
        // smoothstep is 0 before 1.9, so the line stays fully bright while the reveal runs and
        // fades out from 1.9 to 2.2.
        double scanFade = 1 - smoothstep(sweep / 0.30);
        if (scanFade > 0 && time > 0.30) {
            g.setFill(rgba(255, 255, 255, 0.80 * scanFade));
            // A 1.2 px line centred on the reveal edge.
            g.fillRect(0, outroClip - .6, HM_W, 1.2);
        }
        g.restore();

        // ---- Intensity colour bar (blue -> red) ----
        Stop[] rampStops = new Stop[9];
        // Nine stops sampled from valueToRgb; the gradient runs from y = HM_H up to 0, so low
        // values sit at the bottom.
        for (int i = 0; i <= 8; i++) {
            int[] c = valueToRgb(i / 8.0);
            rampStops[i] = new Stop(i / 8.0, Color.rgb(c[0], c[1], c[2]));
        }
        g.setFill(new LinearGradient(0, HM_H, 0, 0, false, CycleMethod.NO_CYCLE, rampStops));
        g.fillRect(IB_X, 0, IB_W, HM_H);

        // ---- Axis ticks/labels ----
        g.setFont(font(600, 9));
        g.setFill(Color.web("#8e88ad"));
        g.setTextAlign(TextAlignment.CENTER);
        for (double t : new double[]{1.0, 1.1, 1.2, 1.3, 1.4, 1.5}) {
            // Locale.ROOT keeps the decimal point a dot whatever the default locale.
            g.fillText(String.format(Locale.ROOT, "%.1f", t), driftTimeToX(t), HM_H + 12);
        }
        g.setTextAlign(TextAlignment.RIGHT);
        g.fillText("5", -5, retentionTimeToY(5) + 3);
        g.fillText("7.5", -5, retentionTimeToY(7.5) + 3);
        g.fillText("10", -5, retentionTimeToY(10) + 3);
        g.setTextAlign(TextAlignment.LEFT);

        g.setFill(Color.web("#7d779c"));
        g.fillText("RT [min]", -2, -6);
        g.setTextAlign(TextAlignment.RIGHT);
        g.fillText("drift time (rel. RIP) \u2192", HM_W, HM_H + 24);
        g.setTextAlign(TextAlignment.LEFT);

        // ---- Pulsing frames around the main peaks ----
        double pinProps = 1 - smoothstep((time - 3.0) / 0.4);
        g.setStroke(Color.web("#cdb8ff"));
        // Divided by the panel scale so the stroke stays 1 canvas pixel wide while the panel
        // shrinks.
        g.setLineWidth(1 / layout[2]);
        for (int i = 0; i < PEAKS.length; i++) {
            // Start time of peak i's frame: 2.0 + 0.035 i animation seconds.
            double peakY = 2 + i * 0.035;
            double t = time - peakY;
            if (t < 0 || pinProps <= 0) {
                continue;
            }
            // Margin starts at 13 px and decays toward 3 px; at t = 0.1 it is 3 + 10 e^-0.7, about
            // 8 px.
            double pulse = 3 + 10 * Math.exp(-t * 7);
            double w = PEAKS[i][2], h = PEAKS[i][3];
            double px = driftTimeToX(PEAKS[i][0]), py = retentionTimeToY(PEAKS[i][1]);
            // Replaces the panel alpha for each frame; it ramps in over 1/6 s and drops with
            // pinProps and mainFade.
            g.setGlobalAlpha(Math.min(1, t * 6) * 0.75 * pinProps * mainFade);
            // Box of 0.6 times the peak's width and height plus the pulse margin on each side of
            // the peak centre.
            g.strokeRect(px - w * 0.6 - pulse, py - h * 0.6 - pulse,
                    (w * 0.6 + pulse) * 2, (h * 0.6 + pulse) * 2);
        }
        g.restore();

        drawPlot(g, time, mainFade);
        drawFooter(g);

        g.restore();
    }

    // ----------------------------------------------------------------------------------------
    //  Title
    // ----------------------------------------------------------------------------------------

    private static void drawTitle(GraphicsContext g, double time) {
        // Fades in over 0.7; ty drops from 90 to 80 while it does.
        double op = smoothstep(time / 0.7);
        Font big = font(800, 56), mid = font(600, 24);
        double ez = textWidth("ez", big), ims = textWidth("IMS", big);
        double forVocal = textWidth("for VOCal", mid);
        double logoSize = 70;

        double gap = 14;

        // Left edge that centres the row of logo slot, "ez", "IMS", gap and "for VOCal" in the 640
        // px canvas.
        double gx = (SW - logoSize - ez - ims - gap - forVocal) / 2;
        double ty = 80 + (1 - op) * 10;
        double ezX = gx + logoSize;

        g.save();
        g.setGlobalAlpha(op);

        // The logo is drawn 54 px wide in its 70 px slot, leaving 16 px before the text.
        drawLogo(g, gx, ty - 47, logoSize - 16, time);
        g.setFont(mid);
        g.setFill(Color.web("#cfc9ea"));
        g.fillText("for VOCal", ezX + ez + ims + gap, ty);
        g.setFont(big);
        // Gradient spans only the "ez" width.
        g.setFill(new LinearGradient(ezX, 0, ezX + ez, 0, false, CycleMethod.NO_CYCLE,
                new Stop(0, Color.web("#7c4dff")), new Stop(1, Color.web("#b18cff"))));
        g.fillText("ez", ezX, ty);
        g.setFill(Color.WHITE);
        g.fillText("IMS", ezX + ez, ty);

        // sheen sweeping once over logo and wordmark
        double shineT = (time - 5.80) / 0.80;
        // Sweeps once between 5.8 and 6.6 animation seconds.
        if (shineT > 0 && shineT < 1) {
            // Row width plus 160, so the 80 px band starts 80 px left of the logo and ends 80 px
            // past the text.
            double travel = ezX - gx + ez + ims + gap + forVocal + 160;
            double shineX = gx - 80 + shineT * travel;
            LinearGradient shine = new LinearGradient(shineX - 40, 0, shineX + 40, 0, false, CycleMethod.NO_CYCLE,
                    new Stop(0, rgba(255, 255, 255, 0)), new Stop(.5, rgba(255, 255, 255, .85)),
                    new Stop(1, rgba(255, 255, 255, 0)));
            g.setFill(shine);
            // Matches the logo's backing rectangle at scale 54 / 100: pad 2 becomes 1.08, side 96
            // becomes 51.84, arc 44 becomes 23.76.
            g.fillRoundRect(gx + 1.08, ty - 47 + 1.08, 51.839999999999996, 51.839999999999996, 23.76, 23.76);
            g.fillText("ez", ezX, ty);
            g.fillText("IMS", ezX + ez, ty);
            g.setFont(mid);
            g.fillText("for VOCal", ezX + ez + ims + gap, ty);
        }

        // split("") yields single characters, so the tag gets one space between letters and three
        // where a space was.
        String tag = String.join(" ", "INTELLIGENT GC-IMS CHEMOMETRICS".split(""));

        drawLabel(g, tag, SW / 2, 106, "#8e88ad", TextAlignment.CENTER, 600, 10.5);

        g.restore();
    }

    /**
     * All coordinates below are in a 100 x 100 box scaled to size.
     */
    private static void drawLogo(GraphicsContext g, double x, double y, double size, double time) {
        g.save();
        double pad = 2;
        g.translate(x,y);
        g.scale(size/100, size/100);

        g.setFill(new LinearGradient(0, 0, 100, 100, false, CycleMethod.NO_CYCLE,
                new Stop(0, Color.web("#1a1f6b")), new Stop(1, Color.web("#070a2e"))));
        g.fillRoundRect(pad, pad, 100 - pad * 2, 100 - pad * 2, 44, 44);
        g.setFill(new RadialGradient(0, 0, 30, 20, 80, false, CycleMethod.NO_CYCLE,
                new Stop(0, rgba(155, 107, 255, 0.35)), new Stop(1, rgba(155, 107, 255, 0))));
        g.fillRoundRect(pad, pad, 100 - pad * 2, 100 - pad * 2, 44, 44);
        g.setStroke(rgba(155, 107, 255, 0.45));
        g.setLineWidth(1.5);
        // Inset by 0.75, half the 1.5 line width, so the outline falls inside the filled shape.
        g.strokeRoundRect(pad + 0.75, pad + 0.75, 100 - (pad + 0.75) * 2, 100 - (pad + 0.75) * 2, 42.5, 42.5);
        // Stops at 0.2 and 0.8 fade the vertical bar out at both ends.
        g.setFill(new LinearGradient(0, 12, 0, 88, false, CycleMethod.NO_CYCLE,
                new Stop(0, rgba(191, 216, 255, 0)), new Stop(.2, rgba(191, 216, 255, 1)),
                new Stop(.8, rgba(191, 216, 255, 1)), new Stop(1, rgba(191, 216, 255, 0))));
        g.fillRoundRect(25, 12, 3.2, 76, 3.2, 3.2);

        for (double[] blob : SCORE_BLOBS) {
            g.save();
            // Each blue halo is the unit glow stretched into an ellipse: for blob {52, 28, 10} its
            // centre is (43, 28) with radii 16 x 5.5.
            g.translate(blob[0] - (blob[2] * .9), blob[1]);
            g.scale(blob[2] * 1.6, blob[2] * .55);
            drawGlow(g, 0, 0, 1, new Stop(0, rgba(46, 91, 255, .6)), new Stop(1, rgba(46, 91, 255, 0)));
            g.restore();
        }
        for (int i = 0; i < SCORE_BLOBS.length; i++) {
            double[] blob = SCORE_BLOBS[i];
            // Core size pulses by plus or minus 6 percent, each blob 2.1 rad out of phase with the
            // previous.
            double pulse = 1 + .06 * Math.sin(time * 2.4 + i * 2.1);
            drawGlow(g, blob[0], blob[1], blob[2] * pulse,
                    new Stop(0, Color.web("#fffbd0")), new Stop(.3, Color.web("#ffd43b")),
                    new Stop(.6, rgba(255, 90, 31, .9)), new Stop(1, rgba(176, 18, 60, 0)));
        }
        for (double[] bar : BARS) {
            g.setFill(new LinearGradient(0, 86 - bar[1], 0, 86, false, CycleMethod.NO_CYCLE,
                    new Stop(0, Color.web("#c9b0ff")), new Stop(1, Color.web("#642ada"))));
            // Bars are 3.2 wide, centred on x, standing on the line drawn at y 86.
            g.fillRoundRect(bar[0] - 1.6, 86 - bar[1], 3.2, bar[1], 2, 2);
        }
        g.setFill(rgba(155, 107, 255, .6));
        g.fillRoundRect(38, 86, 52, 1.4, 1.4, 1.4);
        g.restore();
    }

    // ----------------------------------------------------------------------------------------
    //  Plot: peak markers -> data matrix -> score dots -> class ellipses
    // ----------------------------------------------------------------------------------------

    private static void drawPlot(GraphicsContext g, double time, double fade) {
        // Nothing in the plot starts before 3.0.
        if (time < 3.0) {
            return;
        }
        double dataStart = 3.0;

        // ---- Data matrix ----
        double matrixFade = smoothstep((time - dataStart - 0.30) / 0.30) * fade;
        if (matrixFade > 0) {
            g.save();
            g.setGlobalAlpha(matrixFade);
            g.setFill(rgba(11, 15, 69, 0.55));
            g.setStroke(rgba(160, 150, 210, 0.30));
            g.setLineWidth(1);
            g.fillRoundRect(DM_X, DM_Y, DM_W, DM_H, 8, 8);
            g.strokeRoundRect(DM_X, DM_Y, DM_W, DM_H, 8, 8);
            drawLabel(g, "X \u00b7 " + SAMPLES + " SAMPLES \u00d7 " + PEAK_COUNT + " FEATURES", DM_X, DM_Y - 8, "#cdb8ff", TextAlignment.LEFT, 700, 9.5);
            drawLabel(g, "columns = features \u2192", DM_X + DM_W, DM_Y + DM_H + 13, "#8e88ad", TextAlignment.RIGHT, 600, 9);
            drawLabel(g, "rows = samples \u2193", DM_X, DM_Y + DM_H + 13, "#8e88ad", TextAlignment.LEFT, 600, 9);
            g.restore();
        }

        // ---- Markers flying from each peak to its matrix column ----
        g.save();
        g.setGlobalAlpha(fade);
        for (int i = 0; i < PEAK_COUNT; i++) {
            // Marker i leaves at 3.3 + 0.03 i and lands 0.45 later, so the last one lands at 4.2.
            // All markers vanish at rowFlashTime(0), which is 4.8.
            double scanTime = dataStart + COL_SCAN_DELAY + i * COL_SCAN_STEP;
            double t = time - scanTime;
            // A marker is skipped before its departure and from 4.8 on.
            if (t < 0 || time >= rowFlashTime(0)) {
                continue;
            }
            double p = smoothstep(t / COL_SCAN_DUR);
            // Centre of column i in the first row; for i = 0 that is x 64.5.
            double markerX = DM_X + (i + 0.5) * COLUMN_WIDTH;
            double markerY = DM_Y + CELL_H / 2;
            if (p < 1) {
                // scanTime is at least 3.3, after the slide ends, so this is the panel's final
                // place and scale; the peak's panel-local point is converted to canvas
                // coordinates.
                double[] end = layoutAt(scanTime);
                double startX = end[0] + driftTimeToX(PEAKS[i][0]) * end[2];
                double startY = end[1] + retentionTimeToY(PEAKS[i][1]) * end[2];
                // Quadratic Bezier whose control point is midway across and 30 px above the higher
                // endpoint, so markers arc upward into their columns.
                double controlX = (startX + markerX) / 2;
                double controlY = Math.min(startY, markerY) - 30;
                double omt = 1 - p;
                double x = omt * omt * startX + 2 * omt * p * controlX + p * p * markerX;
                double y = omt * omt * startY + 2 * omt * p * controlY + p * p * markerY;
                drawGlow(g, x, y, 6, new Stop(0, rgba(255, 251, 208, 0.95)),
                        new Stop(0.4, rgba(255, 170, 60, 0.80)), new Stop(1, rgba(255, 90, 31, 0)));
            }
        }

        // ---- Matrix rows sliding in; the first row fills in column by column ----
        for (int s = 0; s < SAMPLES; s++) {
            double scanTime = rowFlashTime(s);
            double appear = 1, slide;
            // Row 0 is present from the start and fills tile by tile; the others slide in from 24
            // px left over 0.25, row s starting at rowSlideInTime(s).
            if (s > 0) {
                appear = smoothstep((time - rowSlideInTime(s)) / 0.25);
                if (appear <= 0) {
                    continue;
                }
                slide = -24 * (1 - appear);
            } else {
                slide = 0;
            }
            double scanFade = appear;
            if (time >= scanTime) {
                // After its rowFlashTime, a row dims toward 55% opacity.
                scanFade *= 0.55 + 0.45 * Math.exp(-(time - scanTime) * 4);
            }
            double y = DM_Y + s * CELL_H;
            for (int f = 0; f < PEAK_COUNT; f++) {
                // Tile f of row 0 appears when marker f lands, at 3.75 + 0.03 f; the last lands at
                // 4.2.
                if (s == 0 && time < dataStart + COL_SCAN_DELAY + f * COL_SCAN_STEP + COL_SCAN_DUR) {
                    continue;
                }
                int[] c = valueToRgb(INTENSITY_GRID[s][f]);
                double tileX = DM_X + f * COLUMN_WIDTH + slide;
                g.setFill(rgba(c[0], c[1], c[2], scanFade));
                // One pixel shorter in each direction, leaving a gap between tiles.
                g.fillRect(tileX, y + .5, COLUMN_WIDTH - 1, CELL_H - 1);
            }
            if (time >= scanTime && time < scanTime + COL_FLASH_DUR) {
                // Linear fade of the white overlay over COL_FLASH_DUR.
                double flash = 1 - (time - scanTime) / COL_FLASH_DUR;
                g.setFill(rgba(255, 255, 255, 0.55 * flash));
                g.fillRect(DM_X, y + .5, DM_W, CELL_H - 1);
            }
        }
        g.restore();

        // ---- Score panel & ellipses ----
        double panelFade = smoothstep((time - dataStart - 1.8 + 0.30) / SCORE_PANEL_DUR) * fade;
        if (panelFade > 0) {
            g.save();
            g.setGlobalAlpha(panelFade);
            g.setFill(rgba(255, 255, 255, 0.035));
            g.setStroke(rgba(160, 150, 210, 0.30));
            g.setLineWidth(1);
            g.fillRoundRect(PS_X, PS_Y, PS_W, PS_H, 12, 12);
            g.strokeRoundRect(PS_X, PS_Y, PS_W, PS_H, 12, 12);
            g.setLineDashes(3, 4);
            g.setStroke(rgba(160, 150, 210, 0.25));
            g.beginPath();
            g.moveTo(PS_X, PS_Y + PS_H / 2);
            g.lineTo(PS_X + PS_W, PS_Y + PS_H / 2);
            g.moveTo(PS_X + PS_W / 2, PS_Y);
            g.lineTo(PS_X + PS_W / 2, PS_Y + PS_H);
            g.stroke();
            g.setLineDashes((double[]) null);
            drawLabel(g, "PLS-DA \u00b7 SCORES", PS_X, PS_Y - 8, "#cdb8ff", TextAlignment.LEFT, 700, 9.5);
            drawLabel(g, "1 point = 1 sample", PS_X + PS_W, PS_Y - 8, "#8e88ad", TextAlignment.RIGHT, 600, 9);
            drawLabel(g, "LV 1 \u2192", PS_X + PS_W, PS_Y + PS_H + 13, "#8e88ad", TextAlignment.RIGHT, 600, 9);
            drawLabel(g, "LV 2 \u2191", PS_X - 5, PS_Y + 9, "#8e88ad", TextAlignment.RIGHT, 600, 9);

            // Ellipses grow from 5.9 to 6.4, after the last dot has landed at about 6.16.
            double orbsFade = smoothstep((time - dataStart - 2.90) / ELLIPSE_GROW_DUR);
            if (orbsFade > 0) {
                for (int i = 0; i < ORB_OFFSETS.length; i++) {
                    int[] c = ORB_COLORS[i];
                    double cx = orbX(ORB_OFFSETS[i][0]), cy = orbY(ORB_OFFSETS[i][1]);
                    // 0.336 of the 97.44 px x unit from orbX.
                    double rx = 32.73984;
                    // 0.312 of the 54.4 px y unit from orbY.
                    double ry = 16.972800000000003;
                    g.beginPath();
                    g.moveTo(cx, cy - ry);
                    // The arc length grows with orbsFade, so each outline is traced out from the
                    // top point the path moved to.
                    g.arc(cx, cy, rx, ry, 90, -360 * orbsFade);
                    g.setFill(rgba(c[0], c[1], c[2], .08 * orbsFade));
                    g.fill();
                    g.setLineDashes(4, 3);
                    g.setStroke(rgba(c[0], c[1], c[2], .85));
                    g.setLineWidth(1.3);
                    g.stroke();
                    g.setLineDashes((double[]) null);
                }
            }
            g.restore();
        }

        // ---- Score dots flying from the matrix rows ----
        g.save();
        g.setGlobalAlpha(fade);
        for (int s = 0; s < SAMPLES; s++) {
            // Dot s launches at rowFlashTime(s), 4.8 + 0.035 s, so the last (s = 23) leaves at
            // about 5.6.
            double spawn = time - rowFlashTime(s);
            if (spawn < 0) {
                continue;
            }
            // Class index stored as a double in ORB_PARAMS; it picks the colour matching the class
            // ellipse.
            int[] c = ORB_COLORS[(int) ORB_PARAMS[s][0]];
            double cx = orbX(ORB_PARAMS[s][1]), cy = orbY(ORB_PARAMS[s][2]);
            double p = smoothstep(spawn / DOT_FLY_DUR);
            // Dots start at the matrix's right edge on their row's centre line and arc 36 px above
            // the higher endpoint to their score position.
            double spawnX = DM_X + DM_W;
            double spawnY = DM_Y + (s + .5) * CELL_H;
            double controlX = (spawnX + cx) / 2;
            double controlY = Math.min(spawnY, cy) - 36;
            double omt = 1 - p;
            double x = omt * omt * spawnX + 2 * omt * p * controlX + p * p * cx;
            double y = omt * omt * spawnY + 2 * omt * p * controlY + p * p * cy;
            // Radius shrinks from 5.0 at launch to 3.4 on landing.
            double dotRadius = 3.4 + 1.6 * (1 - p);
            drawGlow(g, x, y, 9, new Stop(0, rgba(c[0], c[1], c[2], .50)), new Stop(1, rgba(c[0], c[1], c[2], 0)));
            g.setFill(Color.rgb(c[0], c[1], c[2]));
            g.fillOval(x - dotRadius, y - dotRadius, dotRadius * 2, dotRadius * 2);
        }
        g.restore();
    }

    private static void drawFooter(GraphicsContext g) {
        // Both labels sit on baseline 346, 24 px in from their edge.
        drawLabel(g, "Starting \u2026", 24, 346, "#8e88ad", TextAlignment.LEFT, 500, 11);
        drawLabel(g, "INVARI8", SW - 24, 346, "#6f6990", TextAlignment.RIGHT, 500, 11);
    }

    // ----------------------------------------------------------------------------------------
    //  Timeline helpers
    // ----------------------------------------------------------------------------------------

    static double smoothstep(double t) {
        // Clamps t to [0,1] and applies 3t^2 - 2t^3, so values before a step's start give 0 and
        // after its end 1; smoothstep(0.25) = 0.15625.
        return t < 0 ? 0 : t > 1 ? 1 : t * t * (3 - 2 * t);
    }

    /** Maps a drift time to an x position inside the heatmap panel. */
    private static double driftTimeToX(double driftTime) {
        // Example: drift time 1.25 gives 0.3 / 0.6 * 340 = 170.
        return (driftTime - A_MIN) / (A_MAX - A_MIN) * HM_W;
    }

    /** Maps a retention time to a y position inside the heatmap panel (higher values on top). */
    private static double retentionTimeToY(double retentionTime) {
        // Example: 7.5 gives 2.5 / 5 * 170 = 85; 10 maps to 0, 5 to HM_H.
        return (B_MAX - retentionTime) / (B_MAX - B_MIN) * HM_H;
    }

    /** Position (x, y) and scale of the heatmap panel; it moves and shrinks into the data-matrix slot. */
    static double[] layoutAt(double time) {
        // Returns {x, y, scale}.
        double ease = smoothstep((time - MAIN_SLIDE_START) / (MAIN_SLIDE_END - MAIN_SLIDE_START));
        return new double[]{150 + (DM_X - 150) * ease, 132 + (DM_Y - 132) * ease, 1 + (0.8 - 1) * ease};
    }

    /** Retention time up to which the heatmap has been revealed. */
    private static double barLevel(double time) {
        // Rises from 5 to 10 between 0.3 and 1.9.
        return B_MIN + (B_MAX - B_MIN) * smoothstep((time - 0.3) / (1.9 - 0.3));
    }

    /** Time at which matrix row {@code sample} starts sliding in. */
    private static double rowSlideInTime(int sample) {
        // Row 1 starts at 3.9, row 23 at 4.56; row 0 does not use this.
        return 3.9 + (sample - 1) * COL_SCAN_STEP;
    }

    /** Time at which matrix row {@code sample} flashes and its score dot starts to fly. */
    private static double rowFlashTime(int sample) {
        // Row 0 at 4.8, row 23 at 5.605.
        return 4.8 + sample * DOT_SPAWN_STEP;
    }

    private static double orbX(double ellipseX) {
        // Offset 1 sits 0.42 panel widths (97.44 px) right of the panel centre.
        return PS_X + PS_W / 2 + ellipseX * PS_W * .42;
    }

    private static double orbY(double ellipseY) {
        // Canvas y grows downward, so positive offsets are subtracted to place them above the
        // centre.
        return PS_Y + PS_H / 2 - ellipseY * PS_H * .4;
    }

    // ----------------------------------------------------------------------------------------
    //  Colour ramp, heatmap synthesis
    // ----------------------------------------------------------------------------------------

    /** Piecewise-linear colour ramp over {@code value} in [0,1]. */
    static int[] valueToRgb(double value) {
        // Three shifted triangles clamped to [0,1]: 0 gives (0, 0, 128), matching the heatmap's
        // navy backing, 0.5 gives (128, 255, 128), 1 gives (128, 0, 0).
        return new int[]{
                toByte(1.5 - Math.abs(4 * value - 3)),
                toByte(1.5 - Math.abs(4 * value - 2)),
                toByte(1.5 - Math.abs(4 * value - 1)),
        };
    }

    private static int toByte(double unit) {
        // Clamps to [0,1] before scaling to 0..255.
        return (int) Math.round(255 * Math.max(0, Math.min(1, unit)));
    }

    /**
     * Linear congruential generator modulo 2^32; the same seed always yields the same sequence, so
     * all synthesized data repeats from run to run.
     */
    static final class SeededRandom {
        private long value;
        SeededRandom(long seed) { value = seed & 0xffffffffL; }
        /**
         * Returns values in [0, 1).
         */
        double nextUniform() { value = (value * 1664525 + 1013904223) & 0xffffffffL; return value / 4294967296.0; }
        /**
         * Box-Muller using two uniforms per call; the 1e-9 keeps log away from 0.
         */
        double nextGaussian() { return Math.sqrt(-2 * Math.log(nextUniform() + 1e-9)) * Math.cos(2 * Math.PI * nextUniform()); }
    }

    /**
     * Heatmap clusters {driftTime, retentionTime, height, drift width, RT width}: the main peaks
     * followed by 80 seeded random minor peaks.
     */
    private static double[][] buildClusters() {
        double[][] clusters = new double[PEAKS.length + 80][];
        for (int i = 0; i < PEAKS.length; i++) {
            // Pixel sizes become data-unit widths; for peak 0: 10 / 340 * 0.6 * 0.27, about 0.0048
            // drift, and 8 / 170 * 5 * 0.3, about 0.071 RT.
            clusters[i] = new double[]{PEAKS[i][0], PEAKS[i][1], PEAK_W[i],
                PEAKS[i][2] / HM_W * (A_MAX - A_MIN) * 0.27,
                PEAKS[i][3] / HM_H * (B_MAX - B_MIN) * 0.3};
        }
        SeededRandom random = new SeededRandom(11);
        for (int i = PEAKS.length; i < clusters.length; i++) {
            // Raising to 2.5 crowds minor peaks toward low drift times within 1.015..1.495; the
            // height on the third draw is skewed low the same way.
            double a = 1.015 + Math.pow(random.nextUniform(), 2.5) * .48;
            double b = 5.15 + random.nextUniform() * 4.75;
            double w = .040 + Math.pow(random.nextUniform(), 2) * .220;
            double hs = .0025 + random.nextUniform() * .0025;
            double ds = .025 + random.nextUniform() * .040;
            clusters[i] = new double[]{a, b, w, hs, ds};
        }
        return clusters;
    }

    private static double aCenter(int column) {
        // Drift time at the centre of pixel column column.
        return A_MIN + (column + .5) / COL_N * (A_MAX - A_MIN);
    }

    private static double bCenter(int row) {
        // Row 0 is the top of the image, near B_MAX, matching retentionTimeToY.
        return B_MAX - (row + .5) / ROW_N * (B_MAX - B_MIN);
    }

    private static double[][] buildIntensityGrid() {
        SeededRandom random = new SeededRandom(21);
        double[] base = new double[PEAK_COUNT];
        for (int i = 0; i < PEAK_COUNT; i++) {
            // Per-feature base level in 0.25..0.75.
            base[i] = 0.25 + random.nextUniform() * 0.50;
        }
        double[][] classBoost = new double[3][PEAK_COUNT];
        // Sample s belongs to class s % 3, and these rows raise (or for class 2 lower) a few
        // features per class.
        classBoost[0][1] = 0.35; classBoost[0][4] = 0.30; classBoost[0][8] = 0.35;
        classBoost[1][6] = 0.40; classBoost[1][10] = 0.30; classBoost[1][15] = 0.35;
        classBoost[2][1] = -0.25; classBoost[2][11] = 0.40; classBoost[2][13] = 0.35;
        double[][] grid = new double[SAMPLES][PEAK_COUNT];
        for (int s = 0; s < SAMPLES; s++) {
            for (int f = 0; f < PEAK_COUNT; f++) {
                // All draws come from one sequence, 16 uniforms then row-major Gaussians, so
                // changing any loop order changes every value.
                grid[s][f] = Math.max(0.02, Math.min(1.0,
                    base[f] + classBoost[s % 3][f] + random.nextGaussian() * 0.07));
            }
        }
        return grid;
    }

    private static double[][] buildOrbParams() {
        SeededRandom random = new SeededRandom(5);
        double[][] params = new double[SAMPLES][];
        for (int s = 0; s < SAMPLES; s++) {
            double[] offset = ORB_OFFSETS[s % 3];
            // Each entry is {class, score x, score y}: the class centre plus Gaussian jitter.
            params[s] = new double[]{s % 3, offset[0] + random.nextGaussian() * 0.14, offset[1] + random.nextGaussian() * 0.13};
        }
        return params;
    }

    static WritableImage buildHeatmap() {
        if (HEAT_CACHE != null) {
            return HEAT_CACHE;
        }
        // Row-major field of raw intensities, clamped only when converted to colour.
        double[] field = new double[COL_N * ROW_N];
        SeededRandom random = new SeededRandom(3);
        for (int row = 0; row < ROW_N; row++) {
            double drift = bCenter(row);
            double clusterSum = 0, linkSum = 0;
            // Only the first PEAK_COUNT clusters, the main peaks, enter this RT-only sum, with
            // widths narrowed to 0.9.
            for (int cluster = 0; cluster < PEAK_COUNT; cluster++) {
                double[] c = CLUSTERS[cluster];
                double ds = c[4] * .90;
                double gaussian = Math.exp(-(drift - c[1]) * (drift - c[1]) / (2 * ds * ds));
                clusterSum += c[2] * gaussian;
                // Only main peaks taller than 0.7 (indices 1, 4 and 8) add to linkSum.
                if (c[2] > .7) {
                    linkSum += 0.035 * c[2] * gaussian;
                }
            }
            // One noisy baseline per row, plus per-pixel noise below.
            double eventDensity = 0.20 + random.nextGaussian() * .006;
            for (int column = 0; column < COL_N; column++) {
                // offset from the reactant ion peak at drift time 1.0
                double offset = aCenter(column) - 1.0;
                double noise = eventDensity + random.nextGaussian() * .007;
                // A narrow band (sigma about 0.0032) at offset 0, dimmed by 0.6 per unit of
                // clusterSum in rows holding main peaks.
                double value = noise + (1.25 - .60 * clusterSum) * Math.exp(-offset * offset / 2.048e-05);
                if (offset > 0.0) {
                    // Tail to the right of the band that rises over about 0.006 and decays over
                    // 0.028.
                    value += 0.22 * Math.exp(-offset / 0.028) * (1 - Math.exp(-offset / 0.006));
                }
                // Small bump centred 0.016 left of the band, sigma 0.007.
                value += 0.08 * Math.exp(-(offset + 0.016) * (offset + 0.016) / 9.800000000000001e-05);
                if (offset > 0.012) {
                    value += linkSum;
                }
                field[row * COL_N + column] = value;
            }
        }
        // Each cluster adds a 2D Gaussian that is wider above its RT (1.8x) and to the right in
        // drift (1.3x).
        for (double[] c : CLUSTERS) {
            double ca = c[0], cb = c[1], w = c[2], ks = c[3], ds = c[4];
            // Bounding box is 4 widths left and 6 right, 8 above and 4 below in RT, clamped to the
            // image; pixels outside get nothing.
            int firstColumn = Math.max(0, (int) Math.floor((ca - 4 * ks - A_MIN) / (A_MAX - A_MIN) * COL_N));
            int lastColumn = Math.min(COL_N - 1, (int) Math.ceil((ca + 6 * ks - A_MIN) / (A_MAX - A_MIN) * COL_N));
            int firstRow = Math.max(0, (int) Math.floor((B_MAX - cb - 8 * ds) / (B_MAX - B_MIN) * ROW_N));
            int lastRow = Math.min(ROW_N - 1, (int) Math.ceil((B_MAX - cb + 4 * ds) / (B_MAX - B_MIN) * ROW_N));
            for (int row = firstRow; row <= lastRow; row++) {
                double dza = bCenter(row) - cb;
                double useDs = dza > 0 ? ds * 1.8 : ds;
                double gA = w * Math.exp(-dza * dza / (2 * useDs * useDs));
                for (int column = firstColumn; column <= lastColumn; column++) {
                    double dca = aCenter(column) - ca;
                    double useKs = dca > 0 ? ks * 1.3 : ks;
                    field[row * COL_N + column] += gA * Math.exp(-dca * dca / (2 * useKs * useKs));
                }
            }
        }
        WritableImage img = new WritableImage(COL_N, ROW_N);
        PixelWriter pw = img.getPixelWriter();
        for (int row = 0; row < ROW_N; row++) {
            for (int column = 0; column < COL_N; column++) {
                // Clamped to [0,1], coloured by the ramp and written fully opaque.
                int[] c = valueToRgb(Math.max(0, Math.min(1, field[row * COL_N + column])));
                pw.setArgb(column, row, 0xFF000000 | (c[0] << 16) | (c[1] << 8) | c[2]);
            }
        }
        return HEAT_CACHE = img;
    }

    // ----------------------------------------------------------------------------------------
    //  Text / drawing primitives
    // ----------------------------------------------------------------------------------------

    private static void drawGlow(GraphicsContext g, double cx, double cy, double radius, Stop... stops) {
        // Radial gradient in absolute coordinates, filled in the circumscribing oval; under a
        // scaled transform it becomes an ellipse.
        g.setFill(new RadialGradient(0, 0, cx, cy, radius, false, CycleMethod.NO_CYCLE, stops));
        g.fillOval(cx - radius, cy - radius, radius * 2, radius * 2);
    }

    private static void drawLabel(GraphicsContext g, String text, double x, double y, String color,
                                  TextAlignment align, int weight, double size) {
        g.setFont(font(weight, size));
        g.setFill(Color.web(color));
        g.setTextAlign(align);
        g.fillText(text, x, y);
        // Alignment is reset to LEFT, but font and fill are left as set here.
        g.setTextAlign(TextAlignment.LEFT);
    }

    private static void roundedRectPath(GraphicsContext g, double x, double y, double w, double h, double r) {
        g.beginPath();
        // Starts just past the top-left corner and rounds each corner with arcTo before closing.
        g.moveTo(x + r, y);
        g.arcTo(x + w, y, x + w, y + h, r);
        g.arcTo(x + w, y + h, x, y + h, r);
        g.arcTo(x, y + h, x, y, r);
        g.arcTo(x, y, x + w, y, r);
        g.closePath();
    }

    private static Color rgba(int r, int g, int b, double a) {
        // Opacity is clamped because Color.rgb rejects values outside [0,1].
        return Color.rgb(r, g, b, Math.max(0, Math.min(1, a)));
    }

    /** Cached font lookup: Montserrat at the given weight, Segoe UI if Montserrat is not available. */
    static Font font(int weight, double size) {
        // FontLoader.loadFonts is called on each cache miss, before the family lookup.
        return FONT_CACHE.computeIfAbsent(weight + "/" + size, key -> {
            FontLoader.loadFonts();
            String family = weight >= 700 ? "Montserrat"
                : weight >= 600 ? "Montserrat SemiBold" : weight >= 500 ? "Montserrat Medium" : "Montserrat";
            Font font = Font.font(family, weight >= 700 ? FontWeight.BOLD : FontWeight.NORMAL, size);
            // If the family that comes back is not Montserrat, Segoe UI is used with the matching
            // FontWeight.
            if (!font.getFamily().startsWith("Montserrat")) {
                font = Font.font("Segoe UI", FontWeight.findByWeight(weight), size);
            }
            return font;
        });
    }

    /** Cached layout width of {@code text} in {@code font}. */
    private static double textWidth(String text, Font font) {
        // Measures the width from a Text node's layout bounds.
        return WIDTH_CACHE.computeIfAbsent(text + "/" + font.getName() + "/" + font.getSize(), key -> {
            Text node = new Text(text);
            node.setFont(font);
            return node.getLayoutBounds().getWidth();
        });
    }

    private static Paint backgroundPaint() {
        double cx = 320, cy = 180, radius = 480;
        double dx = 396.8 - cx, dy = 108 - cy;
        // Focus lies up and right of centre: angle atan2(-72, 76.8), about -43 degrees, at about
        // 105 / 480, roughly 0.22 of the radius.
        double angle = Math.toDegrees(Math.atan2(dy, dx)), focus = Math.hypot(dx, dy) / radius;
        return new RadialGradient(angle, focus, cx, cy, radius, false, CycleMethod.NO_CYCLE,
            new Stop(0, Color.web("#221c3d")), new Stop(1, Color.web("#0d0b17")));
    }
}
