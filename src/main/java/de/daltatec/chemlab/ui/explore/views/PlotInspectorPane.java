package de.daltatec.chemlab.ui.explore.views;

import de.daltatec.chemlab.ui.layout.FillLayout;
import de.daltatec.chemlab.ui.layout.LookupScrollPane;
import de.daltatec.chemlab.ui.plot.ClassStyleEditor;
import de.daltatec.chemlab.ui.plot.PlotModel;
import de.daltatec.chemlab.ui.plot.PlotPane;
import de.daltatec.chemlab.ui.plot.StyleControls;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Control;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * Layout for an analysis view's plots: a style section and an optional class style
 * editor above the content, or, in inspector mode, behind a "Customize" toggle that
 * shows them beside or below the chart.
 *
 * <p>Register each plot with {@link #registerPlot}, then pass them to {@link #setPlots};
 * plots replaced by a later {@link #setPlots} call are released.
 */
public final class PlotInspectorPane {

    /**
     * Holds the plots and notices passed to setPlots.
     */
    private final VBox contentBox = new VBox(8);

    private final VBox rootBox = new VBox(12);

    private final ClassStyleEditor classStyleEditor;

    private final TitledPane styleSection;

    /** Whether this panel is laid out as an inspector beside the chart. */
    private final boolean inspectorMode;

    /** Flat "Customize" toggle for the host's action bar (inspector mode). */
    private ToggleButton customizeToggle;

    /** Fallback strip holding the toggle when the host offers no natural row. */
    private HBox toolbar;

    /** Content of the customization inspector. */
    private VBox inspectorContent;

    /** Host for the customization inspector beside the chart. */
    private LookupScrollPane inspectorScroll;

    /** Below-the-chart inspector shown when the view is too narrow for a column. */
    private VBox sidebar;

    /** The chart's own action bar found by the last {@link #setPlots} call, else null. */
    private Pane customizeHost;

    /** Whether the toggle has been switched on before. */
    private boolean sectionOpened;

    /** Whether the inspector caps its preferred height at the content's. */
    private boolean capHeight;

    /**
     * Plots currently shown; each one is reset when the next setPlots call replaces it.
     */
    private List<PlotPane> shownPlots = new ArrayList<>();

    /**
     * Plots registered since the last setPlots; they become the current set on the next call.
     */
    private List<PlotPane> nextPlots = new ArrayList<>();

    /**
     * Plain layout; class sections are offered only when classProvider is non-null.
     */
    public PlotInspectorPane(PlotModel plotModel, String styleKey, java.util.function.Supplier<List<String>> classProvider) {
        this(plotModel, styleKey, classProvider,
                StyleControls.defaultSections(classProvider != null), null);
    }

    /**
     * @param classProvider         names of the classes to style, or null
     * @param sections              which style sections to offer
     * @param styleNote          an optional note for the style section, or null
     */
    public PlotInspectorPane(PlotModel plotModel, String styleKey,
                      java.util.function.Supplier<List<String>> classProvider,
                      java.util.Set<StyleControls.Section> sections, String styleNote) {
        this(plotModel, styleKey, classProvider, sections, styleNote, false);
    }

    /**
     * Inspector variant: the style sections live behind a "Customize" toggle that opens
     * a scrollable inspector beside the chart, or below it when the panel is too narrow.
     * The toggle joins the chart's own action bar when that fits.
     */
    public static PlotInspectorPane forInspector(PlotModel plotModel, String styleKey,
                                          java.util.function.Supplier<List<String>> classProvider,
                                          java.util.Set<StyleControls.Section> sections, String styleNote) {
        return new PlotInspectorPane(plotModel, styleKey, classProvider, sections, styleNote, true);
    }

    private PlotInspectorPane(PlotModel plotModel, String styleKey,
                       java.util.function.Supplier<List<String>> classProvider,
                       java.util.Set<StyleControls.Section> sections, String styleNote,
                       boolean inspector) {
        this.inspectorMode = inspector;
        rootBox.setFillWidth(true);
        styleSection = StyleControls.buildStylePaneWithNote(plotModel.getStyle(), sections, styleKey, styleNote);
        classStyleEditor = classProvider != null ? new ClassStyleEditor(plotModel, classProvider) : null;
        contentBox.setFillWidth(true);
        VBox.setVgrow(contentBox, Priority.ALWAYS);
        // Plain layout, top to bottom: style section, class editor if any, then content.
        if (!inspector) {
            rootBox.getChildren().add(styleSection);
            if (classStyleEditor != null) {
                rootBox.getChildren().add(classStyleEditor.getNode());
            }
            rootBox.getChildren().add(contentBox);
            return;
        }

        inspectorContent = new VBox(10, styleSection);
        if (classStyleEditor != null) {
            inspectorContent.getChildren().add(classStyleEditor.getNode());
        }
        inspectorContent.setFillWidth(true);
        // Once limitHeight() was called, the preferred height is capped at the content's.
        inspectorScroll = new LookupScrollPane(inspectorContent) {
            @Override
            protected double computePrefHeight(double width) {
                double natural = super.computePrefHeight(width);
                if (!capHeight) {
                    return natural;
                }
                // Uses the content's real width once it is laid out, and -1 (no constraint) before
                // that.
                double contentHeight = contentBox.prefHeight(
                        contentBox.getWidth() > 0 ? contentBox.getWidth() : -1);
                return Math.min(natural, contentHeight);
            }
        };
        inspectorScroll.setFitToWidth(true);
        inspectorScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        inspectorScroll.getStyleClass().add("plot-inspector");
        // Fixed width of 320; updateLayout and fitsInspector subtract the same 320 plus the row's
        // 8 px spacing, so all of them must change together.
        inspectorScroll.setMinWidth(320);
        inspectorScroll.setPrefWidth(320);
        inspectorScroll.setMaxWidth(320);

        sidebar = new VBox();
        sidebar.setFillWidth(true);

        customizeToggle = new ToggleButton("Customize ▸");
        customizeToggle.getStyleClass().addAll("plot-tool", "customize-toggle");
        customizeToggle.setTooltip(new Tooltip(
                "Plot customization — colours, markers, lines, legend, fonts, titles and axis labels, beside the chart"));
        customizeToggle.setMinWidth(Region.USE_PREF_SIZE);
        // Only opening runs onCustomizeOpened; both opening and closing redo the layout.
        customizeToggle.selectedProperty().addListener((obs, was, on) -> {
            customizeToggle.setText(on ? "Customize ◂" : "Customize ▸");
            if (on) {
                onCustomizeOpened();
            }
            updateLayout();
        });
        toolbar = new HBox();
        toolbar.setAlignment(Pos.CENTER_RIGHT);
        // Hidden and unmanaged, so the fallback strip takes no space until the toggle has to live
        // there.
        toolbar.setVisible(false);
        toolbar.setManaged(false);

        HBox plotRow = new HBox(8, contentBox, inspectorScroll);
        HBox.setHgrow(contentBox, Priority.ALWAYS);
        // A minimum width of 0 lets the chart shrink, so the fixed-width inspector keeps its 320
        // px.
        contentBox.setMinWidth(0);
        VBox.setVgrow(plotRow, Priority.ALWAYS);
        rootBox.getChildren().addAll(toolbar, sidebar, plotRow);
        // Width changes can move the inspector between the column and the sidebar, and move the
        // toggle.
        rootBox.widthProperty().addListener((obs, was, now) -> updateLayout());
        updateLayout();
    }

    /**
     * The first opening expands the style section; later openings re-apply the
     * expanded state of the open panes.
     */
    private void onCustomizeOpened() {
        if (!sectionOpened) {
            sectionOpened = true;
            styleSection.setExpanded(true);
            return;
        }
        refreshExpansion(styleSection);
        if (classStyleEditor != null && classStyleEditor.getNode() instanceof TitledPane classesPane) {
            refreshExpansion(classesPane);
        }
    }

    /** Re-applies an expanded pane's expanded state. */
    private static void refreshExpansion(TitledPane pane) {
        if (pane.isExpanded()) {
            // Collapsing and re-expanding fires both changes; a collapsed pane is left as it is.
            pane.setExpanded(false);
            pane.setExpanded(true);
        }
    }

    /** Chooses between the side-by-side inspector column and the below-the-chart sidebar. */
    private void updateLayout() {
        if (!inspectorMode) {
            return;
        }
        double width = rootBox.getWidth();
        boolean open = customizeToggle.isSelected();
        // Open and wide enough gives the column; open but too narrow gives the sidebar; closed
        // gives neither.
        boolean column = open && fitsInspector(width);
        boolean panel = open && !column;
        if (panel) {
            // The inspector content is detached from the scroll pane before it joins the sidebar,
            // so it is held in one place at a time.
            if (inspectorContent.getParent() != sidebar) {
                inspectorScroll.setContent(null);
                sidebar.getChildren().setAll(inspectorContent);
            }
        } else if (inspectorScroll.getContent() != inspectorContent) {
            // When closed or in column mode, the content returns to the scroll pane.
            sidebar.getChildren().clear();
            inspectorScroll.setContent(inspectorContent);
        }
        inspectorScroll.setVisible(column);
        inspectorScroll.setManaged(column);
        sidebar.setVisible(panel);
        sidebar.setManaged(panel);
        // In column mode the chart side gets the width less 320 + 8; for example, 900 px leaves
        // 572 px.
        placeToggle(column ? width - 320 - 8 : width);
    }

    /** Whether the chart keeps its 360 px minimum and the host's toolbar its minimum width. */
    private boolean fitsInspector(double width) {
        // Before the first layout the width is 0, and the column is assumed to fit.
        if (width <= 0) {
            return true; // not laid out yet
        }
        // For example, 800 px leaves 472 ≥ 360 and fits, given a narrower toolbar; 600 px leaves
        // 272 and falls back to the sidebar.
        return width - 320 - 8 >= Math.max(360, minToolbarWidth());
    }

    /**
     * Minimum width of the host's action bar, plus the toggle and a gap while the
     * toggle is not in it.
     */
    private double minToolbarWidth() {
        if (customizeHost == null) {
            return 0;
        }
        double width = customizeHost.minWidth(-1);
        // Once the toggle sits in the host, the host's minimum width already includes it.
        if (customizeToggle.getParent() != customizeHost) {
            // An HBox uses its own spacing; any other pane an 8 px gap.
            double gap = customizeHost instanceof HBox box ? box.getSpacing() : 8;
            width += customizeToggle.prefWidth(-1) + gap;
        }
        return width;
    }

    private void placeToggle(double rootWidth) {
        // The toggle joins the chart's action bar when that bar's minimum width fits, or before
        // layout; otherwise it goes to the fallback strip.
        Pane target = customizeHost != null && (rootWidth <= 0 || minToolbarWidth() <= rootWidth)
                ? customizeHost : toolbar;
        // Removed from its old pane first, so it never has two parents.
        if (customizeToggle.getParent() instanceof Pane formerHost && formerHost != target) {
            formerHost.getChildren().remove(customizeToggle);
        }
        // Guards against adding it twice when the target is unchanged.
        if (!target.getChildren().contains(customizeToggle)) {
            target.getChildren().add(customizeToggle);
        }
        boolean own = target == toolbar;
        toolbar.setVisible(own);
        toolbar.setManaged(own);
    }

    /** Caps the inspector's preferred height at the content's preferred height. */
    public PlotInspectorPane limitHeight() {
        this.capHeight = true;
        // Null outside inspector mode, where there is no scroll pane to re-lay out.
        if (inspectorScroll != null) {
            inspectorScroll.requestLayout();
        }
        return this;
    }

    public Node getNode() {
        return rootBox;
    }

    /** Passes a per-class colour resolver to the class style editor, if there is one. */
    public void applyColors(java.util.function.Function<String, Color> resolver) {
        if (classStyleEditor != null) {
            classStyleEditor.setColorResolver(resolver);
        }
    }

    /**
     * Registers a plot the host is about to show; it is released once a later
     * {@link #setPlots} call has replaced it. Returns the plot's node.
     */
    public Node registerPlot(PlotPane plot) {
        // Plots registered before a setPlots call become that call's current set and are reset by
        // the call after it.
        nextPlots.add(plot);
        return plot.getNode();
    }

    /** Appends a node to the content, after anything added before. */
    public void addNode(Node node) {
        contentBox.getChildren().add(node);
    }

    /** Replaces the content with the given nodes (charts, notices) and refreshes the styler. */
    public void setPlots(Node... plots) {
        // Release the plots the content is about to replace, then make the registered
        // ones the current set.
        for (PlotPane stale : shownPlots) {
            // Resets the previous batch before its nodes leave the content.
            stale.reset();
        }
        shownPlots = nextPlots;
        nextPlots = new ArrayList<>();
        contentBox.getChildren().setAll(plots);
        // Runs after the new children are in place, so it sees the current nodes.
        FillLayout.markFillTargets(contentBox);
        if (inspectorMode) {
            // Searched again on every call; null when the new nodes offer no action bar, which
            // sends the toggle to the fallback strip.
            customizeHost = findCustomizeHost(plots);
            updateLayout();
        }
        if (classStyleEditor != null) {
            classStyleEditor.refresh();
        }
    }

    /**
     * The plot's own action bar in the given nodes: a {@code customize-host} pane first,
     * else a {@code plot-toolbar} or {@code figure-export-bar} pane.
     */
    private static Pane findCustomizeHost(Node[] roots) {
        // A customize-host pane in any root wins over a plot-toolbar in an earlier root.
        for (Node root : roots) {
            Pane host = findPaneWithClass(root, "customize-host");
            if (host != null) {
                return host;
            }
        }
        for (Node root : roots) {
            Pane host = findPaneWithClass(root, "plot-toolbar");
            if (host == null) {
                // Within one root, plot-toolbar is preferred to figure-export-bar.
                host = findPaneWithClass(root, "figure-export-bar");
            }
            if (host != null) {
                return host;
            }
        }
        return null;
    }

    private static Pane findPaneWithClass(Node node, String styleClass) {
        if (node instanceof Pane pane && node.getStyleClass().contains(styleClass)) {
            return pane;
        }
        // A depth-first search that returns the first match and does not descend into controls.
        if (node instanceof Parent parent && !(node instanceof Control)) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                Pane found = findPaneWithClass(child, styleClass);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
