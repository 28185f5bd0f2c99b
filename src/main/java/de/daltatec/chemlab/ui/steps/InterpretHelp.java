/*
 * Supplies the reading help for the model-interpretation views and shows it in a dialog. Section
 * names each view, and getSectionSummary and getSectionTexts map a section to a one-line summary
 * and to a list of paragraphs through switch expressions. showHelpDialog turns those paragraphs
 * into wrapped labels inside a scrolling dialog, and for the overview it appends every other
 * section under its own heading. createHelpButton wires a "?" button to that dialog and looks up
 * the owner window only when the button is clicked. No state is kept between calls, since every
 * method is static.
 */
package de.daltatec.chemlab.ui.steps;

import de.daltatec.chemlab.app.ThemeManager;

import java.util.List;
import java.util.function.Supplier;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Interpretation help for the VIP, S-plot and related views: one section per
 * view, explaining what the view shows, how to read it, and its pitfalls —
 * notably that VIP is pooled over all classes while the S-plot compares two
 * classes.
 */
public final class InterpretHelp {

    /** The help sections, one per view.*/
    public enum Section {
        /**
         * Declaration order matters: the overview dialog walks Section.values() and appends the
         * other sections in this order, skipping OVERVIEW itself.
         */
        OVERVIEW("Which view answers which question"),
        VIP("VIP (all classes)"),
        OPLS_VIP("VIPpred, VIPorth and VIPtot (OPLS-DA)"),
        PER_CLASS("Per-class VIP (three or more classes)"),
        COEFFICIENTS("Coefficients per class"),
        SPLOT("S-plot and pairwise S-plot"),
        COMPONENTS("How many components");

        /**
         * The title is shown in four places: the window title and header of the dialog, the
         * heading of the section inside the overview dialog, and the tooltip of the help button.
         */
        private final String title;

        Section(String title) {
            this.title = title;
        }

        public String title() {
            return title;
        }
    }

    /** Short purpose line of one section.*/
    public static String getSectionSummary(Section section) {
        // Neither switch expression has a default branch, so a new Section constant will not
        // compile until it has a case both here and in getSectionTexts.
        return switch (section) {
            case OVERVIEW -> "Which view answers which question.";
            case VIP -> "Importance for the model as a whole, pooled over every class; "
                    + "no sign, no class.";
            case OPLS_VIP -> "OPLS-DA: VIPpred for the class separation, VIPorth for "
                    + "class-unrelated variation, VIPtot overall.";
            case PER_CLASS -> "Each class's own importance, from a class-versus-rest model.";
            case COEFFICIENTS -> "Signed coefficients per class: what raises or lowers "
                    + "each class's score.";
            case SPLOT -> "Size (covariance) against reliability (correlation) of each "
                    + "variable for two classes.";
            case COMPONENTS -> "Why k \u2212 1 predictive components, and how to choose the rest.";
        };
    }

    /** The help text of one section as paragraphs. */
    public static List<String> getSectionTexts(Section section) {
        // Each returned string becomes one wrapped label in the dialog, so one string is one
        // paragraph. Bullet lines are plain text that starts with a bullet character, not a list
        // control. List.of gives an unmodifiable list, so callers cannot edit the help text
        // through it.
        return switch (section) {
            // The view and control names quoted in these texts are plain strings, and nothing ties
            // them to the real tabs or buttons, so renaming a view or a control leaves this
            // wording out of date until it is edited by hand.
            case OVERVIEW -> List.of(
                    "Each view on this page answers a different question. Pick the view by "
                            + "the question:",
                    "\u2022 \"Which variables matter for the model as a whole?\" \u2014 VIP "
                            + "(all classes). One value per variable, pooled over every class.",
                    "\u2022 \"Which variables mark one particular class?\" \u2014 Per-class VIP "
                            + "(three or more classes) and Coefficients (choose the class).",
                    "\u2022 \"Higher or lower in that class?\" \u2014 the colour strip of class "
                            + "means beside the bars, and the named legend of the S-plot. VIP itself "
                            + "has no direction, and a coefficient's sign is the model's partial "
                            + "effect, which can disagree with the class means for correlated "
                            + "variables.",
                    "\u2022 \"Which variables separate two particular classes?\" \u2014 the "
                            + "S-plot; with three or more classes, the pairwise S-plot for the two "
                            + "classes you choose.",
                    "\u2022 \"How is each component built?\" \u2014 Loadings (together with the "
                            + "Scores plot on the dashboard, which shows which classes a component "
                            + "separates).",
                    "With two classes the questions coincide: \"important for A\" and \"important "
                            + "for B\" both mean \"important for separating A from B\", so the single "
                            + "VIP is complete. With three or more classes the VIP is a summary over "
                            + "all classes, and the per-class views say which class a variable "
                            + "belongs to.");

            // The last paragraph quotes the button labels "Re-model with VIP >" and "VIPpred >".
            // They are only text here and have to be kept matching the real buttons by hand.
            case VIP -> List.of(
                    "VIP (variable importance in projection; Wold, Johansson & Cocchi 1993) "
                            + "summarises how much a variable contributes to the model's latent "
                            + "components, each component weighted by how much of the class "
                            + "membership it explains.",
                    "It is computed over ALL classes together: the class membership is coded as "
                            + "one 0/1 column per class, and the explained variance of every class "
                            + "column enters. It is never the VIP of the first class. Mathematically "
                            + "it is a weighted average of the classes' contributions, and a class "
                            + "weighs more the larger it is and the better the model separates it.",
                    "The squared VIP values average 1 over all variables, so \"VIP > 1\" means "
                            + "\"above-average importance\" (Chong & Jun 2005). It is a ranking rule "
                            + "of thumb, not a significance test.",
                    "VIP has no sign and names no class: it says how much, not in which class or "
                            + "in which direction. Use the colour strip beside the bars (class "
                            + "means) or the S-plot for the direction.",
                    "With three or more classes, markers of a small or weakly separated class can "
                            + "have a VIP below 1 even when they matter for that class. Check "
                            + "Per-class VIP before removing variables with \"Re-model with VIP >\" "
                            + "(\"VIPpred >\" for OPLS-DA), which uses this pooled VIP. The model "
                            + "also needs at least k \u2212 1 predictive components for k classes; with "
                            + "fewer, a class contrast is missing from the model and so are its "
                            + "markers.");

            // The second paragraph ends with a colon and introduces the three bullet paragraphs
            // that follow it, so these five strings have to stay in this order.
            case OPLS_VIP -> List.of(
                    "OPLS-DA splits the systematic variation of the data into a predictive "
                            + "part, related to the classes, and an orthogonal part, unrelated to "
                            + "them (for example a batch or day effect, instrument drift, or "
                            + "dilution).",
                    "Following Galindo-Prieto, Eriksson & Trygg (2014) there are three VIPs, each "
                            + "computed from the loadings weighted by the explained X and class "
                            + "variance. VIPpred and VIPorth are what ropls reports; SIMCA 15 "
                            + "reports all three:",
                    "\u2022 VIPpred \u2014 importance for the class separation. Use it to rank and "
                            + "select markers; \"Re-model with VIP >\" and \"Variables \u2192 VOCal\" "
                            + "use VIPpred.",
                    "\u2022 VIPorth \u2014 importance for the class-unrelated variation. A variable "
                            + "with high VIPorth and low VIPpred is dominated by structured noise.",
                    "\u2022 VIPtot \u2014 the variable's overall contribution to the whole "
                            + "model.",
                    "Each has squared values averaging 1, so VIP > 1 means above average. Like "
                            + "the PLS-DA VIP, all three are pooled over every class. (Up to "
                            + "version 1.3 the module showed the classic weight-based VIP for "
                            + "OPLS-DA; with one predictive component that ranked the variables by "
                            + "their univariate covariance with the class (the correlation under UV "
                            + "scaling) and did not reflect the orthogonal filter.)");

            // The text describes class-versus-rest models that are fitted elsewhere, including
            // their component counts for OPLS-DA and PLS-DA runs. Nothing in this class checks
            // that the wording still matches how those models are built.
            case PER_CLASS -> List.of(
                    "For every class the software fits the same method on \"this class versus "
                            + "all other classes\" \u2014 on the run's training samples, with the "
                            + "same scaling and variables \u2014 and shows that model's VIP. OPLS-DA "
                            + "runs use one predictive plus the run's orthogonal components; PLS-DA "
                            + "runs use the run's number of components.",
                    "Why separate models, and not the pooled VIP split by class: the components "
                            + "of one multi-class model are shared compromises between the classes, "
                            + "so such a split credits a variable to a class it does not distinguish "
                            + "\u2014 a variable that only separates B from C would look important "
                            + "for A. ropls likewise models each class column separately when there "
                            + "are several classes. To compare two particular classes, use the "
                            + "pairwise S-plot; pairwise models are the other common route (Forsgren "
                            + "et al. 2025).",
                    "Each class-versus-rest model shows its R\u00b2Y and cross-validated Q\u00b2. "
                            + "Trust a class's VIP only when that model predicts well (Q\u00b2 "
                            + "clearly above 0).",
                    "VIP has no direction: the colour strip shows whether the variable is higher "
                            + "or lower in that class. \"Rest\" mixes the other classes, so a marker "
                            + "of class B can legitimately be informative for \"A versus rest\" too.");

            case COEFFICIENTS -> List.of(
                    "The regression coefficients of the whole model, one column per class. A "
                            + "positive coefficient raises the predicted score of that class \u2014 a "
                            + "sample with a higher value looks more like that class; a negative one "
                            + "lowers it.",
                    "They are in units of the scaled data (after the Preprocess scaling; with "
                            + "unit-variance scaling they compare directly across variables). For "
                            + "OPLS-DA they include the orthogonal filter: they are exactly the "
                            + "coefficients the model applies to a new sample.",
                    "The sign is a partial effect \u2014 what raises the class score with the "
                            + "other variables held fixed. For correlated variables it can disagree "
                            + "with the class means: a variable that is higher in B can get a "
                            + "negative coefficient toward B. Take the direction from the class "
                            + "means (colour strip) or the S-plot.",
                    "Two classes: one column, \"toward\" the second class; the other class's "
                            + "column is its mirror image.",
                    "Three or more classes: for every variable the class columns sum to zero, "
                            + "so each column compares one class with the average of all classes. A "
                            + "large positive coefficient for B can therefore also come from the "
                            + "variable being low in the other classes \u2014 check the class means "
                            + "(colour strip, or click a point in the S-plot) before calling it "
                            + "\"higher in B\".",
                    "Correlated variables share their effect between them, so single "
                            + "coefficients can be unstable; read them together with VIP.");

            // The rule in the second paragraph, worked through: a PLS-DA run with A = 3 components
            // gives a pairwise OPLS-DA with 1 predictive and 3 − 1 = 2 orthogonal components.
            case SPLOT -> List.of(
                    "The S-plot (Wiklund et al. 2008) is read on one predictive component of an "
                            + "OPLS-DA class model, i.e. a two-class comparison (SIMCA offers it only "
                            + "there). Each point is a variable: x = p[1], its covariance with the "
                            + "predictive score (the size of its contribution); y = p(corr)[1], its "
                            + "correlation with that score (its reliability, between \u22121 and 1). "
                            + "Variables far out towards the upper-right and lower-left corners are "
                            + "the strongest and most reliable markers. The legend names the class "
                            + "each side points to (\"Higher in \u2026\").",
                    "With three or more classes the first component mixes several class "
                            + "contrasts, so an S-plot of it cannot be read as \"higher in one "
                            + "class\"; with more than one predictive component it would show only "
                            + "part of the model. The software then fits a two-class OPLS-DA (one "
                            + "predictive plus the run's orthogonal components; for a PLS-DA run with "
                            + "A components, A \u2212 1 orthogonal) on the training samples of two "
                            + "classes you choose: the pairwise S-plot.",
                    "p(corr) is taken against the scaled data before the orthogonal filter, as "
                            + "Wiklund et al. and ropls define it.",
                    "Scaling matters: with unit-variance (UV) scaling every variable has "
                            + "variance 1, covariance and correlation become proportional and the S "
                            + "flattens into a straight line. The S-plot is most informative with "
                            + "Pareto or centring (Preprocess \u2192 Scaling). The |p(corr)| > 0.5 "
                            + "grouping is a reading aid, not a significance test.");

            // The defaults stated here, worked through: with k = 2 classes OPLS-DA uses 1
            // predictive component and PLS-DA uses max(2, 1) = 2; with k = 4 both use 3.
            case COMPONENTS -> List.of(
                    "With k classes the class information has k \u2212 1 independent contrasts "
                            + "(the class columns, once centred, are linearly dependent), so at most "
                            + "k \u2212 1 predictive components are needed to carry it.",
                    "OPLS-DA: the default is k \u2212 1 predictive components \u2014 exactly 1 "
                            + "for two classes, as in SIMCA and ropls (SIMCA sets the number by "
                            + "cross-validation; it is usually the rank of the class matrix, "
                            + "k \u2212 1). Other systematic variation belongs in the orthogonal "
                            + "components; choose their number with the Optimize Model Complexity "
                            + "scan on the Configure tab, which scans the orthogonal count at the "
                            + "predictive count set in the Parameters card.",
                    "PLS-DA: the default is max(2, k \u2212 1). PLS-DA has no orthogonal filter, "
                            + "so it often needs a few more components than k \u2212 1 \u2014 use the "
                            + "Optimize Model Complexity scan on the Configure tab.",
                    "Too few predictive components leave a class contrast out of the model: "
                            + "that class is predicted poorly and its markers disappear from the VIP. "
                            + "Too many overfit: R\u00b2Y rises while Q\u00b2 does not (a large "
                            + "R\u00b2Y \u2212 Q\u00b2 gap).");
        };
    }

    /**
     * Shows the dialog for one section; the overview additionally lists every
     * other section under its own heading.
     */
    public static void showHelpDialog(Window ownerWindow, Section section) {
        // The dialog only informs and offers nothing but Close, so it produces no result value.
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("Interpret \u2014 " + section.title());
        dialog.setHeaderText(section.title());
        // With a null owner the dialog is not tied to any window. createHelpButton passes null
        // when it cannot find a window.
        if (ownerWindow != null) dialog.initOwner(ownerWindow);

        // A JavaFX Dialog without a cancel-type button cannot be closed from its window frame or
        // with Escape; CLOSE supplies that button.
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        // Ten pixels of spacing separate the paragraph labels. There is no left padding, so the
        // text lines up with the edge of the dialog pane.
        VBox content = new VBox(10);
        content.setPadding(new Insets(4, 8, 4, 0));
        // The requested section always comes first. For OVERVIEW this means the overview's own
        // paragraphs come first, and the other sections follow below them.
        addSectionLabels(content, section);

        if (section == Section.OVERVIEW) {
            for (Section other : Section.values()) {
                if (other == Section.OVERVIEW) continue;
                Label heading = new Label(other.title());
                // The card-title style class sets each appended section apart from its paragraphs,
                // which are unstyled labels.
                heading.getStyleClass().add("card-title");
                content.getChildren().add(heading);
                addSectionLabels(content, other);
            }
        }

        // fitToWidth makes the content follow the width of the viewport, so labels wrap instead of
        // scrolling sideways. Labels are at most 620 px wide, and with the 8 px right padding they
        // fit within the 660 px preferred width.
        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setPrefWidth(660);
        // The overview holds every section, so it starts taller, at 560 px instead of 400. Both
        // variants can be resized by the user.
        scroll.setPrefHeight(section == Section.OVERVIEW ? 560 : 400);
        scroll.setStyle("-fx-background-color: transparent;");

        dialog.getDialogPane().setContent(scroll);
        dialog.setResizable(true);
        // The theme is applied to the pane before the dialog is shown, so the first frame already
        // has the theme's styles.
        ThemeManager.applyThemeTo(dialog.getDialogPane());
        // showAndWait blocks the caller until the dialog is closed and has to run on the JavaFX
        // application thread. The button's action handler below runs on that thread.
        dialog.showAndWait();
    }

    private static void addSectionLabels(VBox content, Section section) {
        for (String paragraph : getSectionTexts(section)) {
            Label label = new Label(paragraph);
            label.setWrapText(true);
            // The 620 px cap keeps each line at a readable length even when the dialog is resized
            // wider.
            label.setMaxWidth(620);
            content.getChildren().add(label);
        }
    }

    /**
     * Creates a small "?" button for a view. The owner window is resolved when
     * clicked, so the button works once it is placed in the scene.
     */
    public static Button createHelpButton(Supplier<Window> windowSupplier, Section section) {
        Button button = new Button("?");
        button.getStyleClass().add("btn-ghost");
        // This stops the button from being squeezed below its preferred width in a crowded row,
        // where the "?" would be cut off to an ellipsis.
        button.setMinWidth(Region.USE_PREF_SIZE);
        button.setTooltip(new Tooltip("How to read this \u2014 " + section.title()));
        button.setOnAction(event -> {
            // The supplier is asked on every click rather than when the button is created, because
            // a button that is not yet in a scene has no window. A null supplier, or a supplier
            // that returns null, gives an unowned dialog.
            Window window = windowSupplier != null ? windowSupplier.get() : null;
            showHelpDialog(window, section);
        });
        return button;
    }
}
