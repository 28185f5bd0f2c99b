/*
 * Builds a JavaFX wizard window around a list of steps: a menu bar on top, a sidebar with one rail
 * button per step and a progress readout, a header with the step number, title, side panel and
 * navigation buttons, and a content area that shows the current step's view. The Wizard navigator
 * owns the current and furthest index. A listener on its current index swaps the content, rebuilds
 * the header, and refreshes the rail and the navigation buttons. Density and sidebar mode come
 * from LayoutPrefs judged against screen bounds, which are cached in lastBounds by applyBounds.
 * The constructor must build the layout before it shows the first step, because the header labels
 * and rail buttons only exist afterwards.
 */
package app.pca;

import de.daltatec.chemlab.app.BuildStamp;
import de.daltatec.chemlab.app.LayoutPrefs;
import de.daltatec.chemlab.app.ScreenLocator;
import de.daltatec.chemlab.app.Theme;
import de.daltatec.chemlab.app.ThemeManager;
import de.daltatec.chemlab.app.WindowPlacement;
import de.daltatec.chemlab.legal.AgreementDialog;
import de.daltatec.chemlab.legal.Eula;
import de.daltatec.chemlab.legal.PrivacyDialog;
import de.daltatec.chemlab.ui.layout.LookupScrollPane;
import de.daltatec.chemlab.ui.steps.ClassifyStep;
import de.daltatec.chemlab.ui.steps.ExploreStep;
import de.daltatec.chemlab.ui.steps.ImportStep;
import de.daltatec.chemlab.ui.steps.PreprocessStep;
import de.daltatec.chemlab.ui.steps.QualityStep;
import de.daltatec.chemlab.ui.steps.RegressStep;
import de.daltatec.chemlab.ui.steps.ReportStep;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Assembles the wizard layout: menu bar, modern sidebar, step header and step
 * content area.
 */
public final class WizardShell {

    /**
     * Holds the current and furthest step index. Every step change reaches the shell through the
     * listener on its currentIndexProperty, installed in buildLayout.
     */
    private final Wizard navigator;

    private final BorderPane root = new BorderPane();
    /**
     * Holds one child, the wrapped view of the current step, which is replaced with setAll on each
     * step change.
     */
    private final StackPane contentArea = new StackPane();
    private final VBox stepRail = new VBox();
    /**
     * railItems, railSlots, railTips, completionMarks and railLabels are parallel lists indexed by
     * step position. createSidebar fills all five together, so refreshRail and applyLayout can use
     * one index across them.
     */
    private final List<Button> railItems = new ArrayList<>();
    private final List<StackPane> railSlots = new ArrayList<>();
    /**
     * Starts with a null entry per step; setRailTip creates and installs the tooltip the first
     * time a slot needs one.
     */
    private final List<Tooltip> railTips = new ArrayList<>();
    private final List<Node> completionMarks = new ArrayList<>();
    private final List<Label> railLabels = new ArrayList<>();

    // Step views whose own title row has already been hidden
    private final java.util.Map<Node, Boolean> initializedSteps
            = new java.util.IdentityHashMap<>();
    // Menu items per layout choice, so the check marks can follow the prefs
    private final java.util.Map<LayoutPrefs.Density, RadioMenuItem> densityItems
            = new java.util.EnumMap<>(LayoutPrefs.Density.class);
    private final java.util.Map<LayoutPrefs.Sidebar, RadioMenuItem> sidebarItems
            = new java.util.EnumMap<>(LayoutPrefs.Sidebar.class);
    /**
     * Assigned in createMenuBar, which runs from the constructor, so addHelpItem can be used once
     * the shell exists.
     */
    private Menu helpMenu;

    private Button backButton;
    private Button nextButton;
    private ProgressBar progressBar;
    private Label progressTitle;
    private Label progressCaption;
    private VBox sidebar;
    /**
     * The brand is shown in full sidebar mode and the logo in rail mode; applyLayout switches
     * between them.
     */
    private BrandLogo brand;
    private Node logo;
    /**
     * Stays null unless DemoFlag.isDemo() was true when the sidebar was built; applyLayout checks
     * for null before using it.
     */
    private Label demoBadge;
    private Button sidebarToggle;
    private HBox sidebarToggleRow;
    private HBox headerBar;
    private HBox titleRow;
    private StackPane titleSlot;
    /**
     * Side panel of the current step, or null. At any time it sits in titleSlot or in
     * accessoryBar, never in both.
     */
    private Node stepHeaderNode;
    private HBox accessoryBar;
    private Label stepNumber;
    private Label stepTitle;
    private Label stepSubtitle;
    /**
     * compact and railMode are written only by applyLayout; focus is written only by setFocus.
     */
    private boolean compact;
    private boolean railMode;
    private boolean focus;
    private ToggleButton focusToggle;

    private final String appTitle;

    private final String appSubtitle;

    /**
     * @param session the current session; the default steps are built for it
     *                and its datasets keep the reachable steps up to date.
     */
    public WizardShell(AnalysisSession session) {
        // licensedSteps throws IllegalStateException when isDemo() is true, before the delegated
        // constructor runs, so no layout is built in that case. The same session feeds both the
        // steps and the dataset listeners.
        this(licensedSteps(session), "Chemometrics Lab", "GC-IMS Wizard", session);
    }

    /**
     * Every way to reach the default step list funnels through this method,
     * so the launch requirement cannot be bypassed.
     */
    private static List<WizardStep> licensedSteps(AnalysisSession session) {
        // Called with an empty list only for its exception; the returned list is ignored and the
        // real steps come from defaultSteps.
        checkedSteps(List.of());
        return defaultSteps(session);
    }

    /** Throws when this build may not start the wizard; otherwise returns the given steps. */
    private static List<WizardStep> checkedSteps(List<WizardStep> defaultSteps) {
        // Both the build flag and the demo flag reach this check through isDemo, so either one
        // alone makes it throw.
        if (isDemo()) {
            throw new IllegalStateException(licenceMessage());
        }
        return defaultSteps;
    }

    /**
     * Whether this build refuses to start the default steps: either the build
     * flag is set or a demo licence is active.
     */
    public static boolean isDemo() {
        // True when BuildStamp.LICENSED is true or DemoFlag.isDemo() is true. For example,
        // LICENSED true with no demo licence still yields true.
        return or(BuildStamp.LICENSED, DemoFlag.isDemo());
    }

    /**
     * Both arguments are evaluated before the call, so DemoFlag.isDemo() always runs, unlike an
     * inline || that would stop at a true first operand.
     */
    static boolean or(boolean a, boolean b) {
        return a || b;
    }

    /**
     * The message shown when the wizard refuses to start, worded for demo and
     * licensed builds.
     */
    public static String licenceMessage() {
        // The wording depends only on DemoFlag.isDemo(). When isDemo() is true only because of the
        // build flag, the second text is returned.
        return DemoFlag.isDemo()
                ? "This is the evaluation (demo) build of the ezIMS PLS-DA module. It runs only as a VOCal module, "
                        + "started from VOCal, with the demo licence issued for this computer."
                : "This build of the ezIMS PLS-DA module runs only as a VOCal module, started from "
                        + "VOCal's Modules menu, with its licence.";
    }

    /**
     * Accepts any step list; a null session only skips the dataset listeners. The order matters:
     * buildLayout creates the header, rail and listeners that the following lines and the refresh
     * calls rely on.
     */
    public WizardShell(List<WizardStep> steps, String appTitle, String appSubtitle,
                       AnalysisSession session) {
        this.appTitle = appTitle;
        this.appSubtitle = appSubtitle;
        this.navigator = new Wizard(steps);
        buildLayout(steps);
        if (session != null) {
            bindDatasets(session);
        }

        // Initial step
        WizardStep first = navigator.getCurrentStep();
        Node firstView = first.getView();
        setNumber(firstView, 1);
        showNewStepView(first, firstView, 1);
        first.onEntered();
        contentArea.getChildren().setAll(wrapForScrolling(first, firstView));

        refreshRail();
        refreshNavigation();
        // Fit the current screen first, so the initial appearance already
        // uses the density that suits it.
        applyBounds(ScreenLocator.currentScreen().getVisualBounds());
        // Later refits follow the real window once the root is placed in a scene and shown.
        watchWindow();
    }

    public Parent getRoot() {
        // The theme is applied again on every call, not only the first.
        ThemeManager.applyThemeTo(root);
        return root;
    }

    /** Shows a permanent banner with the days left of the demo licence. */
    public void showDemoNotice(long daysLeft, LocalDate validUntil, String contactEmail) {
        // Chooses singular or plural from the count: 1 gives "1 day", and 0 or 3 give "0 days" or
        // "3 days". The printed end date is validUntil minus one day.
        showBanner("DEMO VERSION \u2014 " + daysLeft + " day" + (daysLeft == 1 ? "" : "s")
                + " left (ends " + validUntil.minusDays(1) + "). Contact us for a full license: "
                + contactEmail + ".");
    }

    /** Shows a permanent banner with the days left of the evaluation licence. */
    public void showEvaluationNotice(long daysLeft, LocalDate validUntil, String contactEmail) {
        showBanner("EVALUATION LICENSE \u2014 " + daysLeft + " day" + (daysLeft == 1 ? "" : "s")
                + " left (ends " + validUntil.minusDays(1) + "). Contact us for a permanent license: "
                + contactEmail + ".");
    }

    /**
     * Each call wraps whatever is currently on top in a new VBox and adds its banner below it. Two
     * calls therefore stack two banners under the menu bar, and none of them can be removed from
     * the UI.
     */
    private void showBanner(String text) {
        Label notice = new Label(text);
        notice.setWrapText(true);
        HBox.setHgrow(notice, Priority.ALWAYS);
        notice.setStyle("-fx-font-weight: bold; -fx-text-fill: #7A2E00;");
        HBox banner = new HBox(notice);
        banner.setId("shell-licence-banner");
        banner.setAlignment(Pos.CENTER_LEFT);
        banner.setPadding(new Insets(8, 16, 8, 16));
        banner.setStyle("-fx-background-color: #FFE9B8; -fx-border-color: #E0A030; -fx-border-width: 0 0 1 0;");
        // Below the existing top (the menu bar) — non-dismissible
        Node existingTop = root.getTop();
        VBox top = new VBox();
        if (existingTop != null) {
            top.getChildren().add(existingTop);
        }
        top.getChildren().add(banner);
        root.setTop(top);
    }

    /** Adds an entry at the end of the Help menu, after a separator. */
    public void addHelpItem(MenuItem item) {
        // Each call adds its own separator, so two calls add two separators and two items.
        helpMenu.getItems().addAll(new SeparatorMenuItem(), item);
    }

    /**
     * Fits the layout density and sidebar mode to the screen's usable size.
     * Called on every window move and again once the window is visible.
     */
    public void applyBounds(Rectangle2D bounds) {
        // A null argument leaves lastBounds and the layout unchanged, so a refit from a null
        // lastBounds does nothing.
        if (bounds == null) {
            return;
        }
        lastBounds = bounds;
        // LayoutPrefs turns the stored density and sidebar choices plus the bounds into two
        // booleans; applyLayout does the visual work.
        applyLayout(
                LayoutPrefs.isCompactFor(bounds, LayoutPrefs.getDensity()),
                LayoutPrefs.isIconsFor(bounds, LayoutPrefs.getSidebar()));
    }

    /** Collapses or restores the sidebar and subtitle for full attention. */
    public void setFocus(boolean on) {
        // When the state is unchanged, only the toggle's selection is re-set. This keeps the
        // button in line when it is called with the value it already holds.
        if (on == focus) {
            focusToggle.setSelected(on);
            return;
        }
        focus = on;
        focusToggle.setSelected(on);
        focusToggle.setText(on ? "⛶ Exit focus" : "⛶ Focus");
        // Hiding the sidebar with setShown also releases its width, which updateHeaderAccessory
        // then counts as available to the header.
        setShown(sidebar, !on);
        updateSubtitle();
        if (!on) {
            // Lay out again right away so the restored sidebar shows at once
            root.applyCss();
            root.layout();
        }
        // The current step is told the new focus state last, after the shell's own layout has
        // changed.
        navigator.getCurrentStep().onActiveChanged(on);
    }

    public boolean isFocus() {
        return focus;
    }

    /** Folds or expands the step list and refits (also Ctrl+B). */
    public void toggleSidebar() {
        // Writes an explicit FULL or ICONS preference derived from the current railMode, not from
        // the stored choice, so an AUTO preference becomes explicit after the first toggle.
        LayoutPrefs.setSidebar(railMode ? LayoutPrefs.Sidebar.FULL
                : LayoutPrefs.Sidebar.ICONS);
        applyBounds(lastBounds);
    }

    /** Clears the view-menu choices, exits focus and refits — now. */
    public void resetLayout() {
        // Clears the preferences first, so the refit at the end uses the defaults. Focus is left
        // before the window is placed back at its default.
        LayoutPrefs.reset();
        if (focus) {
            setFocus(false);
        }
        Window window = root.getScene() == null ? null : root.getScene().getWindow();
        if (window instanceof Stage stage) {
            WindowPlacement.resetToDefault(stage);
        }
        // Refit from the live screen, falling back to the cached bounds
        Rectangle2D trueBounds = window != null && window.isShowing()
                ? screenBoundsOf(window) : null;
        applyBounds(trueBounds != null ? trueBounds : lastBounds);
    }

    public boolean isCompact() {
        return compact;
    }

    public boolean isRailMode() {
        return railMode;
    }

    /** Applies density and sidebar mode. */
    private void applyLayout(boolean dense, boolean rail) {
        // The flags are set first because updateHeaderAccessory, updateSubtitle, refreshRail and
        // refreshNavigation all read them.
        compact = dense;
        railMode = rail;
        // The style class is removed before it is added conditionally, so repeated calls never
        // leave duplicate entries in the list.
        root.getStyleClass().remove("density-compact");
        if (compact) {
            root.getStyleClass().add("density-compact");
        }
        // Less padding in compact mode
        contentArea.setPadding(compact ? new Insets(4, 16, 12, 16)
                : new Insets(8, 24, 16, 24));
        // The header padding changes before updateHeaderAccessory runs, so its width estimate
        // already uses the new padding.
        headerBar.setPadding(compact ? new Insets(3, 16, 2, 16)
                : new Insets(14, 24, 8, 24));
        updateHeaderAccessory();
        updateSubtitle();
        sidebar.getStyleClass().remove("sidebar-rail");
        if (railMode) {
            sidebar.getStyleClass().add("sidebar-rail");
        }
        setShown(brand, !railMode);
        setShown(logo, railMode);
        setShown(progressTitle, !railMode);
        setShown(progressBar, !railMode);
        // The cast relies on createRailItem setting an HBox as each button's graphic.
        for (int i = 0; i < railItems.size(); i++) {
            setShown(railLabels.get(i), !railMode);
            railItems.get(i).setAlignment(railMode ? Pos.CENTER : Pos.CENTER_LEFT);
            ((HBox) railItems.get(i).getGraphic()).setAlignment(
                    railMode ? Pos.CENTER : Pos.CENTER_LEFT);
        }
        if (demoBadge != null) {
            demoBadge.setText(railMode ? "DEMO" : "DEMO VERSION");
            // The folded badge keeps the full text in its tooltip
            demoBadge.setTooltip(railMode ? new Tooltip("DEMO VERSION") : null);
        }
        sidebarToggle.setText(railMode ? "»" : "«");
        sidebarToggle.setTooltip(new Tooltip(railMode
                ? "Show the step names (Ctrl+B)"
                : "Fold the step list to icons (Ctrl+B)"));
        sidebarToggleRow.setAlignment(railMode ? Pos.CENTER : Pos.CENTER_RIGHT);
        // The check marks follow the stored preferences, which may differ from the applied mode
        // when AUTO is chosen.
        syncLayoutMenu();
        refreshRail();
        refreshNavigation();    // short progress caption in rail mode
    }

    /** Shows the subtitle only outside focus view and when it has text. */
    private void updateSubtitle() {
        String text = stepSubtitle.getText();
        // The subtitle is hidden in focus view and when it is null or blank. For example, "  "
        // hides it just as an empty string does.
        setShown(stepSubtitle, !focus && text != null && !text.isBlank());
    }

    /** Menu check marks follow the current layout prefs. */
    private void syncLayoutMenu() {
        // Selecting one item in a ToggleGroup clears the others. A preference with no menu item,
        // whose get would return null, leaves the marks as they are.
        RadioMenuItem density = densityItems.get(LayoutPrefs.getDensity());
        if (density != null) {
            density.setSelected(true);
        }
        RadioMenuItem sidebarMode = sidebarItems.get(LayoutPrefs.getSidebar());
        if (sidebarMode != null) {
            sidebarMode.setSelected(true);
        }
    }

    /**
     * Sets visible and managed together, so a hidden node takes no layout space. A null node is
     * ignored, which lets callers pass the optional brand, logo and labels directly.
     */
    private static void setShown(Node node, boolean shown) {
        if (node != null) {
            node.setVisible(shown);
            node.setManaged(shown);
        }
    }

    /** Rechecks how far the wizard can reach whenever a dataset changes. */
    private void bindDatasets(AnalysisSession session) {
        // Both dataset properties share one recheck, which passes the current index to
        // navigator.clampFurthest.
        Runnable recheck = () -> navigator.clampFurthest(
                navigator.currentIndexProperty().get());
        session.baseDatasetProperty().addListener(
                (o, a, b) -> recheck.run());
        session.selectedDatasetProperty().addListener(
                (o, a, b) -> recheck.run());
    }

    private static List<WizardStep> defaultSteps(AnalysisSession session) {
        // The list order fixes the step numbers: import is step 1 and report is step 7.
        return List.of(
                new ImportStep(session),
                new QualityStep(session),
                new PreprocessStep(session),
                new ExploreStep(session),
                new ClassifyStep(session),
                new RegressStep(session),
                new ReportStep(session));
    }

    private static void setNumber(Node view, int number) {
        // Only the first node with the step-badge class is looked up, and only when it is a Label.
        // Views that are not a Parent, or that have no such badge, are left unchanged.
        if (view instanceof Parent p
                && p.lookup(".step-badge") instanceof Label badge) {
            badge.setText(Integer.toString(number));
        }
    }

    /**
     * Fills the header with the new step and moves its in-view title and
     * subtitle in there.
     */
    private void showNewStepView(WizardStep step, Node view, int number) {
        stepNumber.setText(Integer.toString(number));
        Node panel = step.getSidePanel();
        // The contains check keeps the in-header class from being added again on each revisit.
        if (panel != null && !panel.getStyleClass().contains("in-header")) {
            panel.getStyleClass().add("in-header");
        }
        stepHeaderNode = panel;
        updateHeaderAccessory();

        // The step's own title/subtitle drive the header's
        Label stepTitleLabel = view instanceof Parent p
                && p.lookup(".step-title") instanceof Label l ? l : null;
        Label stepSubtitleLabel = view instanceof Parent p
                && p.lookup(".step-subtitle") instanceof Label lb ? lb : null;
        // A bound text property cannot be set with setText, so both are unbound first. The else
        // branches can then set plain text when the new view has no matching label.
        stepTitle.textProperty().unbind();
        stepSubtitle.textProperty().unbind();
        if (stepTitleLabel != null) {
            stepTitle.textProperty().bind(stepTitleLabel.textProperty());
        } else {
            stepTitle.setText(step.getTitle());
        }
        if (stepSubtitleLabel != null) {
            stepSubtitle.textProperty().bind(stepSubtitleLabel.textProperty());
        } else {
            stepSubtitle.setText("");
        }

        // Push the step's original title row out of sight, keeping the title
        // control bound and alive
        if (initializedSteps.containsKey(view)
                || !(view instanceof Parent viewParent)) {
            return;
        }
        initializedSteps.put(view, Boolean.TRUE);
        Node badge = viewParent.lookup(".step-badge");
        // The badge's parent is taken as the view's own title row.
        Parent titleRow = badge != null ? badge.getParent() : null;
        setShown(badge, false);
        // When the title label sits in another container than the badge, that whole container is
        // hidden. Otherwise the title and subtitle labels are hidden one by one. Hidden labels
        // stay bound, so the header keeps following their text.
        if (stepTitleLabel != null
                && stepTitleLabel.getParent() != titleRow) {
            setShown(stepTitleLabel.getParent(), false);
        } else {
            setShown(stepTitleLabel, false);
            setShown(stepSubtitleLabel, false);
        }
        // A title row left with nothing visible but spacers is hidden as well
        if (titleRow != null
                && titleRow.getChildrenUnmodifiable().stream().noneMatch(
                n -> n.isVisible() && n.isManaged()
                        && n.getClass() != Region.class)) {
            setShown(titleRow, false);
        }
    }

    /**
     * The order matters: createMenuBar sets helpMenu and the layout menu items, and createSidebar
     * sets the sidebar field that the width listener below reads.
     */
    private void buildLayout(List<WizardStep> steps) {
        root.getStyleClass().add("app-root");

        // Menu bar at top
        root.setTop(createMenuBar());

        // Sidebar on the left
        root.setLeft(createSidebar(steps));

        // Header bar
        headerBar = createHeader();

        // The row under the header bar that takes the step's panel when it
        // does not fit beside the title
        accessoryBar = new HBox();
        accessoryBar.setId("shell-header-accessory");
        accessoryBar.setAlignment(Pos.CENTER_LEFT);
        accessoryBar.setVisible(false);
        accessoryBar.setManaged(false);
        // Re-decide the panel's place on resizes and sidebar folds
        root.widthProperty().addListener((o, a, b) -> updateHeaderAccessory());
        sidebar.widthProperty().addListener((o, a, b) -> updateHeaderAccessory());

        StackPane.setAlignment(contentArea, Pos.TOP_LEFT);
        BorderPane contentColumn = new BorderPane();
        contentColumn.setTop(new VBox(headerBar, accessoryBar));
        contentColumn.setCenter(contentArea);
        root.setCenter(contentColumn);

        // Accelerators once the scene exists
        root.sceneProperty().addListener((o, oldScene, newScene) -> {
            if (newScene != null) {
                installShortcuts(newScene);
            }
        });

        navigator.currentIndexProperty().addListener(
                (o, oldIdx, newIdx) -> {
                    int oldIndex = oldIdx.intValue();
                    int newIndex = newIdx.intValue();
                    // The old index is range-checked before onExited, so an out-of-range old value
                    // skips the exit call instead of failing.
                    if (oldIndex >= 0
                            && oldIndex < navigator.getStepCount()) {
                        navigator.getSteps().get(oldIndex).onExited();
                    }
                    // Changing steps leaves focus view
                    if (focus) {
                        setFocus(false);
                    }
                    WizardStep next = navigator.getSteps().get(newIndex);
                    Node view = next.getView();
                    // The step is entered in the same order as in the constructor: number, header,
                    // onEntered, then content and the two refreshes.
                    setNumber(view, newIndex + 1);
                    showNewStepView(next, view, newIndex + 1);
                    next.onEntered();
                    contentArea.getChildren().setAll(wrapForScrolling(next, view));
                    refreshRail();
                    refreshNavigation();
                });

        // A change in the furthest index changes which rail buttons are reachable.
        navigator.furthestIndexProperty().addListener(
                (o, a, b) -> refreshRail());

        for (WizardStep step : steps) {
            // A change in completion affects rail marks for any step, but the navigation buttons
            // only depend on the current step's state.
            step.completeProperty().addListener((o, a, b) -> {
                refreshRail();
                if (navigator.getCurrentStep() == step) {
                    refreshNavigation();
                }
            });
            // Applicability changes can alter rail styling and the titles chosen for Back and
            // Next, which skip steps that do not apply.
            step.applicableProperty().addListener((o, a, b) -> {
                refreshRail();
                refreshNavigation();
            });
        }
    }

    private HBox createHeader() {
        stepNumber = new Label();
        stepNumber.getStyleClass().add("step-badge");
        // USE_PREF_SIZE keeps the number badge, and the buttons below, from shrinking under their
        // preferred width when the header is narrow.
        stepNumber.setMinWidth(Region.USE_PREF_SIZE);

        // Wraps, but never narrower than its widest word
        stepTitle = new Label() {
            @Override
            protected double computeMinWidth(double height) {
                return measureLabelWidth(this);
            }
        };
        stepTitle.setId("shell-step-title");
        stepTitle.getStyleClass().add("step-title");
        stepTitle.setWrapText(true);

        stepSubtitle = new Label();
        stepSubtitle.setId("shell-step-subtitle");
        stepSubtitle.getStyleClass().add("step-subtitle");
        stepSubtitle.setWrapText(true);
        stepSubtitle.setMaxWidth(Double.MAX_VALUE);
        stepSubtitle.setMinHeight(Region.USE_PREF_SIZE);
        // The subtitle text is usually bound to a step's label, so its visibility is re-decided
        // whenever that text changes.
        stepSubtitle.textProperty().addListener((o, a, b) -> updateSubtitle());

        backButton = new Button("← Back");
        backButton.setId("shell-back");
        backButton.getStyleClass().add("btn-ghost");
        // Mnemonic parsing is off, so underscores in step titles shown on the button stay literal.
        backButton.setMnemonicParsing(false);
        backButton.setMinWidth(Region.USE_PREF_SIZE);
        backButton.setTooltip(new Tooltip("Previous step (Alt+Left)"));
        backButton.setOnAction(e -> navigator.previous());

        nextButton = new Button("Next →");
        nextButton.setId("shell-next");
        nextButton.getStyleClass().add("btn-primary");
        nextButton.setMnemonicParsing(false);
        nextButton.setMinWidth(Region.USE_PREF_SIZE);
        nextButton.setTooltip(new Tooltip("Next step (Alt+Right)"));
        // On the last step the button asks to close the window; on any other step it advances the
        // navigator.
        nextButton.setOnAction(e -> {
            if (isLastStep()) {
                confirmClose();
            } else {
                navigator.next();
            }
        });

        // Holds the step's panel when it fits beside the title
        titleSlot = new StackPane();
        titleSlot.setAlignment(Pos.CENTER_LEFT);
        // The minimum width starts at 0 so the slot can collapse; updateHeaderAccessory raises it
        // to the panel's minimum while the panel sits here.
        titleSlot.setMinWidth(0);
        HBox.setHgrow(titleSlot, Priority.SOMETIMES);

        Region headerSpacer = new Region();
        HBox.setHgrow(headerSpacer, Priority.ALWAYS);

        focusToggle = new ToggleButton("⛶ Focus");
        focusToggle.setId("shell-focus");
        focusToggle.getStyleClass().add("btn-ghost");
        focusToggle.setMinWidth(Region.USE_PREF_SIZE);
        focusToggle.setTooltip(new Tooltip(
                "Focus view (F11): fold the step list and the side columns so the figure gets the whole window "
                        + "— Esc or F11 brings everything back"));
        focusToggle.setOnAction(e -> setFocus(focusToggle.isSelected()));

        // Six children with spacing 12. updateHeaderAccessory counts spacing × (children − 1),
        // here 60 pixels, in the width it needs.
        titleRow = new HBox(12, stepTitle, titleSlot, headerSpacer,
                focusToggle, backButton, nextButton);
        titleRow.setAlignment(Pos.CENTER_LEFT);

        VBox stepTitles = new VBox(0, titleRow, stepSubtitle);
        stepTitles.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(stepTitles, Priority.ALWAYS);

        // Every layout pass re-decides whether the panel fits beside the title
        HBox headerLine = new HBox(12, stepNumber, stepTitles) {
            @Override
            protected void layoutChildren() {
                updateHeaderAccessory();
                super.layoutChildren();
            }
        };
        headerLine.setId("shell-header");
        headerLine.setAlignment(Pos.CENTER_LEFT);
        headerLine.getStyleClass().add("step-header-bar");
        return headerLine;
    }

    /**
     * Minimum width of a wrapping label: its widest word, measured with the
     * label's font, plus its insets.
     */
    static double measureLabelWidth(Labeled label) {
        // The text is trimmed and split on whitespace. For example, words 47.3 and 61.8 pixels
        // wide with insets of 4 and 4 give ceil(61.8) + 2 + 8 = 72. Null or blank text gives 2
        // plus the insets.
        String text = label.getText();
        double longestWord = 0;
        if (text != null && !text.isBlank()) {
            // A detached Text node with the label's font measures each word's layout width without
            // touching the scene.
            Text measurer = new Text();
            measurer.setFont(label.getFont());
            for (String word : text.trim().split("\\s+")) {
                measurer.setText(word);
                double width = measurer.getLayoutBounds().getWidth();
                longestWord = Math.max(longestWord, width);
            }
        }
        return Math.ceil(longestWord)
                + 2 + label.snappedLeftInset() + label.snappedRightInset();
    }

    /**
     * Puts the step's panel beside the title when the width allows it, else
     * into the row below the header.
     */
    private void updateHeaderAccessory() {
        // This early return covers calls from listeners and applyLayout that may come before
        // buildLayout has assigned headerBar and accessoryBar.
        if (headerBar == null || accessoryBar == null) {
            // Called while the header is still being built
            return;
        }
        // With no side panel, both places are emptied and the lower row takes no space.
        if (stepHeaderNode == null) {
            titleSlot.getChildren().clear();
            titleSlot.setMinWidth(0);
            accessoryBar.getChildren().clear();
            accessoryBar.setVisible(false);
            accessoryBar.setManaged(false);
            return;
        }
        // Width the header needs besides the panel
        double panelMin = stepHeaderNode.minWidth(-1);
        Insets pad = headerBar.getPadding();
        // Sums what the header needs without the panel. For example, padding 24 + 24, spacing 12,
        // number 30, title-row spacing 60, title 200, focus 90, Back 120 and Next 130 give 690.
        double required = pad.getLeft() + pad.getRight() + headerBar.getSpacing()
                + stepNumber.prefWidth(-1)
                + titleRow.getSpacing() * (titleRow.getChildren().size() - 1)
                + stepTitle.prefWidth(-1)
                + focusToggle.prefWidth(-1)
                + backButton.prefWidth(-1)
                + nextButton.prefWidth(-1);
        // A visible sidebar takes its width away from the header
        double sidebarWidth = sidebar != null && sidebar.isManaged() && sidebar.isVisible()
                ? sidebar.getWidth() : 0;
        // Continuing the example: root 1400 with a 240-pixel sidebar leaves 1160, and 1160 − 690 =
        // 470, so a panel whose minimum width is 400 or less fits beside the title.
        double availableWidth = root.getWidth() - sidebarWidth;
        boolean fitsBeside = root.getWidth() <= 0 // not laid out yet
                || availableWidth - required >= panelMin;
        if (fitsBeside) {
            // Release the panel from the row below first: a node has one parent
            if (accessoryBar.getChildren().contains(stepHeaderNode)) {
                accessoryBar.getChildren().clear();
            }
            accessoryBar.setVisible(false);
            accessoryBar.setManaged(false);
            if (!titleSlot.getChildren().contains(stepHeaderNode)) {
                titleSlot.getChildren().setAll(stepHeaderNode);
            }
            // The slot's minimum is raised so the HBox cannot squeeze the panel below its own
            // minimum width.
            titleSlot.setMinWidth(panelMin);
        } else {
            titleSlot.getChildren().clear();
            titleSlot.setMinWidth(0);
            if (!accessoryBar.getChildren().contains(stepHeaderNode)) {
                accessoryBar.getChildren().setAll(stepHeaderNode);
            }
            // Aligned with the header's padding, with two pixels extra below
            Insets stripPad = headerBar.getPadding();
            accessoryBar.setPadding(new Insets(0, stripPad.getRight(),
                    stripPad.getBottom() + 2, stripPad.getLeft()));
            accessoryBar.setVisible(true);
            accessoryBar.setManaged(true);
        }
    }

    private void installShortcuts(Scene scene) {
        // Alt+Left only fires the button when it is enabled, so the shortcut obeys the same rule
        // as a click.
        scene.getAccelerators().put(
                new KeyCodeCombination(KeyCode.LEFT, KeyCombination.ALT_DOWN),
                () -> {
                    if (!backButton.isDisabled()) {
                        backButton.fire();
                    }
                });
        scene.getAccelerators().put(
                new KeyCodeCombination(KeyCode.RIGHT, KeyCombination.ALT_DOWN),
                () -> {
                    // Alt+Right also stops on the last step, so the shortcut never opens the close
                    // dialog; only a click on Finish does.
                    if (!nextButton.isDisabled() && !isLastStep()) {
                        nextButton.fire();
                    }
                });
        // SHORTCUT_DOWN maps to Ctrl on most platforms and to Cmd on macOS.
        scene.getAccelerators().put(
                new KeyCodeCombination(KeyCode.B, KeyCombination.SHORTCUT_DOWN),
                this::toggleSidebar);
        // Esc leaves focus view, but not while a text field has the keyboard
        scene.addEventHandler(KeyEvent.KEY_PRESSED, e -> {
            // Esc is skipped while a text input owns the keyboard and is consumed only when it
            // actually leaves focus view.
            if (focus && e.getCode() == KeyCode.ESCAPE
                    && !(scene.getFocusOwner() instanceof TextInputControl)) {
                setFocus(false);
                e.consume();
            }
        });
    }

    private void watchWindow() {
        // Each time the root enters a scene, the shell starts watching that scene's window. It
        // also follows later window changes through windowProperty.
        root.sceneProperty().addListener((o, oldScene, newScene) -> {
            if (newScene == null) {
                return;
            }
            newScene.windowProperty().addListener(
                    (wo, ow, w) -> trackWindow(w));
            trackWindow(newScene.getWindow());
        });
    }

    /**
     * The bounds last passed to applyBounds. Menu actions and toggleSidebar refit against them,
     * and trackWindow compares against them to skip needless refits.
     */
    private Rectangle2D lastBounds;

    /** Refits when the window is shown and whenever it moves to another screen. */
    private void trackWindow(Window window) {
        if (window == null) {
            return;
        }
        // Refits only while the window is showing, and only when the screen's visual bounds differ
        // from lastBounds. Moving within one screen therefore does not re-run applyLayout.
        Runnable refit = () -> {
            if (!window.isShowing()) {
                return;
            }
            Rectangle2D bounds = screenBoundsOf(window);
            if (bounds != null && !bounds.equals(lastBounds)) {
                applyBounds(bounds);
            }
        };
        // Showing, x and y changes all lead to the same check. The direct run covers a window that
        // is already showing when it is tracked.
        window.showingProperty().addListener((o, a, b) -> refit.run());
        window.xProperty().addListener((o, a, b) -> refit.run());
        window.yProperty().addListener((o, a, b) -> refit.run());
        refit.run();
    }

    private static Rectangle2D screenBoundsOf(Window window) {
        // The screen under a point near the top centre of the window
        List<Screen> screens = Screen.getScreensForRectangle(
                window.getX() + window.getWidth() / 2,
                window.getY() + Math.min(40, window.getHeight() / 2),
                1, 1);
        // When several screens match, the first one's visual bounds are used; null means no screen
        // lies under the point.
        return screens.isEmpty() ? null : screens.get(0).getVisualBounds();
    }

    /**
     * Wraps a step view so that content that is too large can still be
     * scrolled.
     */
    private Node wrapForScrolling(WizardStep step, Node view) {
        // Some steps fit their view to the available height; the others
        // scroll vertically
        if (step.isSkippable()) {
            return fitScroll(view);
        }
        ScrollPane scroll = scrollView(view);
        return scroll;
    }

    private ScrollPane fitScroll(Node view) {
        // Fitting both width and height sizes the view to the viewport, so it only scrolls when
        // the view's minimum size is larger than the viewport.
        ScrollPane scroll = new LookupScrollPane(view);
        scroll.setId("shell-fit-scroll");
        scroll.setFitToWidth(true);
        scroll.setFitToHeight(true);
        return scroll;
    }

    private ScrollPane scrollView(Node view) {
        // Fit to width, scroll vertically only
        ScrollPane scroll = new ScrollPane(view);
        scroll.setId("shell-scroll");
        scroll.setFitToWidth(true);
        // The horizontal bar is disabled, so the view is always sized to the viewport width and
        // only scrolls vertically.
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.getStyleClass().add("edge-to-edge");
        scroll.setStyle("-fx-background-color: transparent;");
        return scroll;
    }

    private Node createMenuBar() {
        // Appearance menu
        Menu appearanceMenu = new Menu("Appearance");
        ToggleGroup group = new ToggleGroup();

        // One radio item per Theme constant, in enum order, with the active theme checked and each
        // item setting its theme when chosen.
        for (Theme theme : Theme.values()) {
            RadioMenuItem item = new RadioMenuItem(theme.displayName());
            item.setToggleGroup(group);
            item.setSelected(ThemeManager.getTheme() == theme);
            item.setOnAction(e -> ThemeManager.setTheme(theme));
            appearanceMenu.getItems().add(item);
        }

        // Keep the checked state in sync if the theme is toggled elsewhere
        ThemeManager.themeProperty().addListener((obs, oldT, newT) -> {
            // The items do not keep their Theme, so the check follows a match between the item
            // text and the new theme's display name.
            for (MenuItem mi : appearanceMenu.getItems()) {
                if (mi instanceof RadioMenuItem rmi) {
                    rmi.setSelected(rmi.getText().equals(newT.displayName()));
                }
            }
        });

        // Help menu
        Menu helpMenu = new Menu("Help");
        MenuItem aboutItem = new MenuItem("About " + appTitle);
        aboutItem.setOnAction(e -> showAbout());
        MenuItem eulaItem = new MenuItem("License Agreement…");
        // The legal dialogs are owned by the shell's window, or by none while the root has no
        // scene.
        eulaItem.setOnAction(e -> AgreementDialog.showViewer(ownerWindow()));
        MenuItem privacyItem = new MenuItem("Privacy Notice…");
        privacyItem.setOnAction(e -> PrivacyDialog.show(ownerWindow()));
        MenuItem thirdPartyItem = new MenuItem("Third-Party Licenses");
        thirdPartyItem.setOnAction(e -> showTextDialog("Third-Party Licenses",
                "/legal/THIRD-PARTY-LICENSES.txt"));
        MenuItem noticeItem = new MenuItem("Notices");
        noticeItem.setOnAction(e -> showTextDialog("Notices", "/legal/NOTICE.txt"));
        helpMenu.getItems().addAll(aboutItem, new SeparatorMenuItem(),
                eulaItem, privacyItem, new SeparatorMenuItem(),
                thirdPartyItem, noticeItem);
        this.helpMenu = helpMenu;

        MenuBar menuBar = new MenuBar(appearanceMenu, createViewMenu(), helpMenu);
        menuBar.getStyleClass().add("app-menubar");
        return menuBar;
    }

    /** View menu: layout density, sidebar mode, focus view and layout reset. */
    private Menu createViewMenu() {
        Menu density = new Menu("Layout density");
        ToggleGroup densityGroup = new ToggleGroup();
        // Each display choice is paired with an enum constant name. valueOf would throw
        // IllegalArgumentException while the menu is being built if a name did not match a
        // constant.
        for (String[] choice : new String[][]{
            {"AUTO", "Auto (from the screen)"},
            {"COMPACT", "Compact"},
            {"COMFORTABLE", "Comfortable"}}) {
            RadioMenuItem item = new RadioMenuItem(choice[1]);
            item.setToggleGroup(densityGroup);
            LayoutPrefs.Density value = LayoutPrefs.Density.valueOf(choice[0]);
            // Choosing an item stores the preference and refits against lastBounds at once.
            item.setOnAction(e -> {
                LayoutPrefs.setDensity(value);
                applyBounds(lastBounds);
            });
            // Stored per enum value, so syncLayoutMenu can check the item that matches the stored
            // preference.
            densityItems.put(value, item);
            density.getItems().add(item);
        }

        Menu sidebarMenu = new Menu("Sidebar");
        ToggleGroup sidebarGroup = new ToggleGroup();
        for (String[] choice : new String[][]{
            {"AUTO", "Automatic (icons on small screens)"},
            {"FULL", "Full (with step names)"},
            {"ICONS", "Icons only"}}) {
            RadioMenuItem item = new RadioMenuItem(choice[1]);
            item.setToggleGroup(sidebarGroup);
            LayoutPrefs.Sidebar value = LayoutPrefs.Sidebar.valueOf(choice[0]);
            item.setOnAction(e -> {
                LayoutPrefs.setSidebar(value);
                applyBounds(lastBounds);
            });
            sidebarItems.put(value, item);
            sidebarMenu.getItems().add(item);
        }

        MenuItem focusItem = new MenuItem("Focus view");
        // The F11 accelerator is attached to this menu item, which toggles focus both ways.
        focusItem.setAccelerator(new KeyCodeCombination(KeyCode.F11));
        focusItem.setOnAction(e -> setFocus(!focus));

        MenuItem reset = new MenuItem("Reset layout");
        reset.setOnAction(e -> resetLayout());

        return new Menu("View", null, density, sidebarMenu,
                new SeparatorMenuItem(), focusItem,
                new SeparatorMenuItem(), reset);
    }

    /** The About dialog's version line, with the release date when known. */
    static String versionString() {
        // LocalDate.MIN stands for an unknown release date, which drops the parenthesised date
        // part.
        return "Version 1.11.2"
                + (BuildStamp.RELEASE_DATE.equals(java.time.LocalDate.MIN)
                        ? ""
                        : " (released " + BuildStamp.RELEASE_DATE + ")");
    }

    private void showAbout() {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("About " + appTitle);
        alert.setHeaderText(appTitle + " — " + appSubtitle);
        alert.setContentText(aboutText(
                DemoFlag.isDemo(), Eula.aboutText()));
        // USE_PREF_SIZE as the minimum height lets the dialog grow to the full text instead of
        // cutting off the long body.
        alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
        ownAlert(alert);
        alert.showAndWait();
    }

    /**
     * The About dialog's body; demo builds lead with the demo notice.
     */
    static String aboutText(boolean demo, String eulaText) {
        // The result is built in this order: the optional demo notice, the fixed product lines
        // with the version, the agreement text when it is neither null nor blank, then the fixed
        // legal footer.
        String notice = demo
                ? "DEMO VERSION — a time-limited, per-computer evaluation build. "
                        + "Saving and exporting are disabled and it is not for commercial use.\n\n"
                : "";
        return notice
                + "ezIMS PLS-DA analytics module.\n"
                + versionString() + "\n"
                + "For Research Use Only. Not for use in diagnostic procedures. Not a medical device.\n\n"
                + (eulaText == null || eulaText.isBlank() ? ""
                        : eulaText + "\n\n")
                + "© 2026 Example Analytics. All rights reserved.\n\n"
                + "SIMCA, OPLS and OPLS-DA are trademarks or registered trademarks of Sartorius Stedim Data Analytics AB; "
                + "RANDOM FORESTS is a trademark of Minitab, LLC. ezIMS PLS-DA is not affiliated with or endorsed by these companies. "
                + "VOCal is a product of Example Instruments; ezIMS PLS-DA is a separate product of Example Analytics.\n\n"
                + "This product includes third-party open-source software.\n"
                + "See Help → Third-Party Licenses and Help → Notices.";
    }

    private Window ownerWindow() {
        // Null while the root is not in a scene; callers pass this value on as a dialog owner.
        return root.getScene() == null ? null : root.getScene().getWindow();
    }

    /** Shows a bundled text file in a resizable dialog. */
    private void showTextDialog(String title, String resource) {
        // A missing or unreadable resource shows readResource's message text in the dialog instead
        // of failing.
        TextArea area = new TextArea(readResource(resource));
        area.setEditable(false);
        // Wrapping is off and the font is monospaced, so column-aligned license text keeps its
        // layout, scrolling sideways where needed.
        area.setWrapText(false);
        area.setStyle("-fx-font-family: 'Consolas','Menlo','monospace'; -fx-font-size: 11px;");
        area.setPrefSize(780, 560);

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle(title);
        dialog.getDialogPane().setContent(area);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        dialog.setResizable(true);
        if (root.getScene() != null) {
            dialog.initOwner(root.getScene().getWindow());
        }
        dialog.showAndWait();
    }

    /** Makes the shell's window the owner of the alert, if there is one. */
    private void ownAlert(Alert alert) {
        if (root.getScene() != null) {
            alert.initOwner(root.getScene().getWindow());
        }
    }

    private static String readResource(String path) {
        // The leading slash makes the path absolute from the classpath root. The stream is closed
        // by try-with-resources, and the bytes are decoded as UTF-8.
        try (java.io.InputStream in = WizardShell.class.getResourceAsStream(path)) {
            if (in == null) {
                return "Not found: " + path;
            }
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "Could not load " + path + ": " + e.getMessage();
        }
    }

    private Node createSidebar(List<WizardStep> steps) {
        // Full mode: brand. Rail mode: just the logo
        brand = new BrandLogo();
        Tooltip.install(brand, new Tooltip(appTitle + " — " + appSubtitle));
        logo = createLogo();

        stepRail.getStyleClass().add("rail");
        // The index is copied into a final local so each button's handler navigates to its own
        // step.
        for (int i = 0; i < steps.size(); i++) {
            final int index = i;
            WizardStep step = steps.get(i);
            RailItem item = createRailItem(step.getId(), i + 1, step.getTitle());
            Button button = item.button();
            button.setOnAction(e -> navigator.goTo(index));

            // The tooltip goes on a slot around the button, so it also shows
            // while the button is disabled
            StackPane slot = new StackPane(button);
            slot.getStyleClass().add("rail-slot");
            slot.setMaxWidth(Double.MAX_VALUE);

            railItems.add(button);
            railSlots.add(slot);
            // A null placeholder keeps railTips aligned with the other parallel lists until
            // setRailTip fills it.
            railTips.add(null);
            completionMarks.add(item.checkPane());
            railLabels.add(item.label());
            stepRail.getChildren().add(slot);
        }

        Region grow = new Region();
        VBox.setVgrow(grow, Priority.ALWAYS);

        progressTitle = new Label("Wizard Progress");
        progressTitle.getStyleClass().add("card-subtitle");
        progressBar = new ProgressBar(0);
        progressBar.getStyleClass().add("wizard-progress");
        progressBar.setMaxWidth(Double.MAX_VALUE);
        progressCaption = new Label();
        progressCaption.getStyleClass().add("progress-caption");

        // Fold command at the top of the sidebar
        sidebarToggle = new Button("«");
        sidebarToggle.setId("shell-sidebar-toggle");
        sidebarToggle.getStyleClass().addAll("btn-ghost", "btn-compact", "sidebar-toggle");
        sidebarToggle.setOnAction(e -> toggleSidebar());
        sidebarToggleRow = new HBox(sidebarToggle);
        sidebarToggleRow.setAlignment(Pos.CENTER_RIGHT);

        // Children, top to bottom: toggle row, brand, hidden logo, optional demo badge row, a
        // 16-pixel gap, step rail, a growing spacer, then the progress title, bar and caption at
        // the bottom.
        sidebar = new VBox(6);
        sidebar.getChildren().addAll(sidebarToggleRow, brand, logo);

        // Demo builds show a badge below the brand
        if (DemoFlag.isDemo()) {
            demoBadge = new Label("DEMO VERSION");
            demoBadge.setStyle("-fx-background-color: #E0A030; -fx-text-fill: #3A1D00; "
                    + "-fx-font-weight: bold; -fx-font-size: 11px; "
                    + "-fx-padding: 3 10 3 10; -fx-background-radius: 10;");
            HBox badgeRow = new HBox(demoBadge);
            badgeRow.setAlignment(Pos.CENTER_LEFT);
            sidebar.getChildren().add(badgeRow);
        }
        sidebar.getChildren().addAll(new Region() {
            {
                setMinHeight(16);
            }
        }, stepRail, grow, progressTitle, progressBar, progressCaption);
        sidebar.getStyleClass().add("sidebar");
        sidebar.setId("shell-sidebar");
        return sidebar;
    }

    /**
     * Builds a rail button: the step icon (or its number when there is no
     * icon) with a hidden completion check in the corner, and the step title.
     */
    static RailItem createRailItem(String stepId, int number, String title) {
        // A step with no icon gets its number as text instead.
        Node numberMark = StepIcons.stepIcon(stepId);
        if (numberMark == null) {
            Label numberLabel = new Label(Integer.toString(number));
            numberLabel.getStyleClass().add("rail-icon-number");
            numberLabel.setMinWidth(Region.USE_PREF_SIZE);
            numberMark = numberLabel;
        }

        // The completion mark sits on its own small layer over the icon
        StackPane done = new StackPane(StepIcons.railCheckMark());
        done.getStyleClass().add("rail-check");
        done.setVisible(false);
        StackPane.setAlignment(done, Pos.BOTTOM_RIGHT);
        done.setTranslateX(3);
        done.setTranslateY(3);

        StackPane iconBlock = new StackPane(numberMark, done);
        iconBlock.getStyleClass().add("rail-icon");

        Label textLabel = new Label(title);
        // This HBox graphic is what applyLayout casts and re-aligns when switching between rail
        // and full mode.
        HBox graphic = new HBox(10, iconBlock, textLabel);
        graphic.setAlignment(Pos.CENTER_LEFT);

        Button button = new Button();
        button.setGraphic(graphic);
        button.getStyleClass().add("rail-item");
        button.setMaxWidth(Double.MAX_VALUE);
        button.setAlignment(Pos.CENTER_LEFT);
        return new RailItem(button, iconBlock, done, textLabel);
    }

    /** The parts of a rail button the shell updates later. */
    record RailItem(Button button, StackPane iconPane,
            Node checkPane, Label label) {
    }

    private Node createLogo() {
        Node mark;
        try (java.io.InputStream in
                = WizardShell.class.getResourceAsStream("/branding/app-icon-32.png")) {
            if (in != null) {
                ImageView iv = new ImageView(new Image(in));
                iv.setFitWidth(32);
                iv.setFitHeight(32);
                iv.setPreserveRatio(true);
                iv.setSmooth(true);
                mark = iv;
            } else {
                mark = new Label("ez");
            }
        } catch (Exception e) {
            mark = new Label("ez");
        }
        StackPane box = new StackPane(mark);
        box.setAlignment(Pos.CENTER);
        box.setPadding(new Insets(2, 0, 2, 0));
        // The logo alone still names the application in its tooltip
        Tooltip.install(box, new Tooltip(appTitle + " — " + appSubtitle));
        // The logo starts hidden and unmanaged; applyLayout shows it only in rail mode.
        box.setVisible(false);
        box.setManaged(false);
        return box;
    }

    private void refreshRail() {
        int current = navigator.currentIndexProperty().get();
        for (int i = 0; i < railItems.size(); i++) {
            Button item = railItems.get(i);
            // All three state classes are removed first, so each button ends up with at most one
            // of them.
            item.getStyleClass().removeAll("rail-item-active", "rail-item-done",
                    "rail-item-na");
            WizardStep step = navigator.getSteps().get(i);
            boolean applicable = step.isApplicable();
            // Done requires the step to be applicable and complete and not current. The current
            // step shows as active even when it is complete.
            boolean done = applicable && step.isComplete() && i != current;
            // The first matching state wins: active, then not applicable, then done.
            if (i == current) {
                item.getStyleClass().add("rail-item-active");
            } else if (!applicable) {
                item.getStyleClass().add("rail-item-na");
            } else if (done) {
                item.getStyleClass().add("rail-item-done");
            }

            completionMarks.get(i).setVisible(done);
            // Applicable steps that are not yet reachable are locked
            item.setDisable(applicable && i != current
                    && !navigator.isReachable(i));
            // A non-applicable step also tells why in its tooltip
            String reason = applicable ? "" : step.getHint();
            setRailTip(i, (i + 1) + "  " + step.getTitle()
                    + (reason.isEmpty() ? "" : "\n" + reason));
        }
    }

    private void setRailTip(int index, String text) {
        StackPane slot = railSlots.get(index);
        Tooltip existing = railTips.get(index);
        // A null text removes the installed tooltip. refreshRail always passes text, so in this
        // code tooltips are only created or updated.
        if (text == null) {
            if (existing != null) {
                Tooltip.uninstall(slot, existing);
                railTips.set(index, null);
            }
            return;
        }
        // The tooltip is created lazily on first use, and later calls only change its text.
        if (existing == null) {
            existing = new Tooltip();
            existing.setId("shell-rail-tip-" + (index + 1));
            Tooltip.install(slot, existing);
            railTips.set(index, existing);
        }
        existing.setText(text);
    }

    private boolean isLastStep() {
        // Compares the current index with the last position; in a seven-step list that is index 6.
        return navigator.currentIndexProperty().get() == navigator.getStepCount() - 1;
    }

    /** Asks before closing the module's window from the last step. */
    private void confirmClose() {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Close module");
        confirm.setHeaderText(null);
        confirm.setContentText("Close the module? Unsaved notes will be lost.");
        ButtonType finish = new ButtonType("Close module", ButtonBar.ButtonData.OK_DONE);
        ButtonType stay = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
        confirm.getButtonTypes().setAll(finish, stay);
        ownAlert(confirm);
        // The window is hidden only for the Close choice. Cancel, or closing the dialog without a
        // choice, does nothing.
        confirm.showAndWait().ifPresent(choice -> {
            if (choice == finish) {
                Scene scene = nextButton.getScene();
                if (scene != null && scene.getWindow() != null) {
                    scene.getWindow().hide();
                }
            }
        });
    }

    /** Index of the nearest applicable step before the current one, or -1. */
    private int previousApplicableIndex() {
        // Walks backwards from the step before the current one. For example, with current index 4,
        // step 3 not applicable and step 2 applicable, the result is 2.
        for (int i = navigator.currentIndexProperty().get() - 1; i >= 0; i--) {
            if (navigator.getSteps().get(i).isApplicable()) {
                return i;
            }
        }
        return -1;
    }

    private void refreshNavigation() {
        List<WizardStep> steps = navigator.getSteps();
        int prev = previousApplicableIndex();
        String prevTitle = prev >= 0 ? steps.get(prev).getTitle() : null;
        // Back names the nearest earlier applicable step, but whether it is enabled comes from
        // navigator.hasPrevious.
        backButton.setText(prevTitle != null ? "← " + prevTitle : "← Back");
        backButton.getTooltip().setText(prevTitle != null
                ? "Go to: " + prevTitle + " (Alt+Left)" : "Previous step (Alt+Left)");
        backButton.setDisable(!navigator.hasPrevious());

        boolean last = isLastStep();
        int nextApplicable = navigator.findNextApplicable(
                navigator.currentIndexProperty().get());
        // Next names the step that navigator.findNextApplicable picks; it falls back to the plain
        // label when there is none and switches to Finish on the last step.
        String nextTitle = last || nextApplicable < 0
                ? null : steps.get(nextApplicable).getTitle();
        nextButton.setText(last ? "Finish ✓"
                : nextTitle != null ? nextTitle + " →" : "Next →");
        nextButton.getTooltip().setText(last ? "Close the module"
                : nextTitle != null ? "Go to: " + nextTitle + " (Alt+Right)" : "Next step (Alt+Right)");
        // On the last step the button stays enabled whatever canAdvance says, so Finish can always
        // open the close dialog.
        nextButton.setDisable(!navigator.canAdvance() && !last);

        double progress = navigator.getProgress();
        int step = navigator.currentIndexProperty().get() + 1;
        // For example, index 2 of 7 with progress 0.4286 gives "Step 3 of 7 — 43%", and in rail
        // mode "3/7".
        String caption = String.format("Step %d of %d — %d%%", step, navigator.getStepCount(),
                Math.round(progress * 100));
        progressBar.setProgress(progress);
        // The rail shows the short form; its tooltip carries the full caption
        progressCaption.setText(railMode
                ? (step + "/" + navigator.getStepCount()) : caption);
        // The full caption is a tooltip only in rail mode; in full mode the tooltip is cleared
        // because the caption already shows the full text.
        progressCaption.setTooltip(railMode ? new Tooltip(caption) : null);
    }
}
