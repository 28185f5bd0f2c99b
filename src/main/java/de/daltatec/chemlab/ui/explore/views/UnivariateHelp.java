/*
 * Holds the help of the Univariate Statistics page as fixed paragraphs for each Section and shows
 * them in a modal dialog. sectionText maps a Section to its paragraph strings and references
 * returns the literature list; showHelp turns each string into one wrapping Label inside a
 * scrolling VBox. helpButton wires a small "?" button to showHelp for one section. OVERVIEW is the
 * only section whose dialog also appends the other three sections under their titles, so it shows
 * the complete help. The dialog blocks the caller until it is closed, because it is opened with
 * showAndWait.
 */
package de.daltatec.chemlab.ui.explore.views;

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
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * Help texts for the Univariate Statistics page: how to read the tables
 * and which test belongs to which data, shown in a dialog per section.
 */
public final class UnivariateHelp {

    /** The sections of the help. */
    public enum Section {
        /**
         * Each constant's title is used as the dialog header, in the window title, as the tooltip
         * suffix and as a heading in the overview dialog; the OVERVIEW text also embeds POSTHOC's
         * title, so renaming that title changes that paragraph too.
         */
        OVERVIEW("What the univariate tests answer"),
        TESTS("Which test: parametric or rank-based"),
        POSTHOC("Pairwise comparisons (post-hoc tests)"),
        VALUES("Which values are tested");

        private final String title;
        Section(String title) { this.title = title; }
        public String title() { return title; }
    }

    // ── Content ──────────────────────────────────────────────────────────────

    public static List<String> sectionText(Section section) {
        // The switch expression has no default branch, so it must cover every constant, and adding
        // a Section without a case here fails to compile. Each List.of result is unmodifiable, and
        // every string in it becomes one paragraph label, in the order listed.
        return switch (section) {
            // Six paragraphs; the fifth builds its cross-reference from Section.POSTHOC.title(),
            // so the pointer always matches the heading the overview dialog shows for that
            // section.
            case OVERVIEW -> List.of(
                "Univariate Statistics asks one question per variable: do the classes "
                    + "differ in this variable by more than chance would explain? Each "
                    + "variable is tested on its own — unlike PLS-DA or OPLS-DA, which "
                    + "weigh all variables together — so the result is a ranked list of "
                    + "variables, each with a p-value and a q-value.",

                "Reading the Statistics table: one row per variable, the most "
                    + "significant first (click a column header to sort by it). The "
                    + "class means show the direction of a difference. The effect "
                    + "column shows its size: for two classes the log2 fold change of "
                    + "the second class listed over the first (or their mean "
                    + "difference, second minus first, when any class mean in the "
                    + "table is zero or negative); for three or more classes η², the "
                    + "share of the variable's variance that lies between the classes. "
                    + "Two tests follow side by side, a parametric one (t or F) and a "
                    + "rank-based one (U or H), each with its p-value and its q-value.",

                "The p-value is the probability of a difference at least this large "
                    + "if the classes did not differ at all. Among many variables "
                    + "some reach p ≤ 0.05 by chance alone — about 5 of every 100 "
                    + "variables that do not differ. The q-value (Benjamini–Hochberg "
                    + "false discovery rate, Benjamini & Hochberg 1995) corrects for "
                    + "this: when every variable with q ≤ 0.05 is flagged, on average "
                    + "at most 5 % of the flagged variables are false discoveries "
                    + "(strictly, for independent or positively correlated tests).",

                "'Significant' follows the Configure page: the test family chosen "
                    + "under 'Significance from', q or raw p ('Use FDR q-values'), "
                    + "and the level \u03b1. Both families are always computed. A variable "
                    + "flagged by only one of them deserves a look at its distribution: "
                    + "select its row, and Feature detail shows its box plot by class.",

                "With three or more classes, ANOVA and Kruskal\u2013Wallis only tell you "
                    + "that the classes are not all alike, not which classes differ. The "
                    + "Pairwise comparisons tab answers that \u2014 see '" + Section.POSTHOC.title() + "'.",

                "Significant is not the same as important: with many samples a tiny "
                    + "difference becomes significant, with few samples a large one may "
                    + "not. Read p together with the effect and the box plot. A list of "
                    + "significant variables is a screening result, not a model: a "
                    + "variable that separates the classes only weakly on its own can "
                    + "still matter in combination with others, which is what PLS-DA "
                    + "and OPLS-DA look at.");
            // Five paragraphs. They describe rules carried out by the statistics code, such as
            // when the Mann–Whitney p is exact and when a column switches to the approximation;
            // nothing here checks them, so the text has to be kept in step with that code by hand.
            // The three-against-three example follows from counting: C(6,3) = 20 rank
            // arrangements, of which only the two extremes are as far apart as possible, so the
            // smallest two-sided p is 2/20 = 0.1.
            case TESTS -> List.of(
                "Two classes. Welch's t-test (Welch 1947) compares the two class "
                    + "means. Unlike Student's t-test it does not assume that both "
                    + "classes have the same spread; its degrees of freedom are "
                    + "adjusted to the two variances. The Mann–Whitney U test (Mann "
                    + "& Whitney 1947, also called the Wilcoxon rank-sum test) "
                    + "replaces the values by their ranks and asks whether the values "
                    + "of one class tend to be larger than those of the other.",

                "Three or more classes. The one-way ANOVA (F test) asks whether all "
                    + "class means are equal. It is the classical ANOVA, which assumes "
                    + "that every class has the same variance. Kruskal–Wallis "
                    + "(Kruskal & Wallis 1952) is its rank-based counterpart. Both "
                    + "are omnibus tests: a small p says that at least one class "
                    + "differs from the others, not which one.",

                "When to prefer which. The parametric tests (t-test, ANOVA) are the "
                    + "most powerful when the values within each class are roughly "
                    + "normally distributed — symmetric, without strong outliers — "
                    + "which is often the case after a log transform. The rank-based "
                    + "tests (Mann–Whitney, Kruskal–Wallis) assume nothing about the "
                    + "shape of the distribution, are robust to outliers and skew, "
                    + "and lose little power; prefer them for skewed intensities, for "
                    + "small classes with outliers, or when in doubt. When both "
                    + "families agree the result is solid; when only one flags a "
                    + "variable, look at its box plot before trusting either.",

                "Exact or approximate Mann–Whitney p. With two classes of at most "
                    + "50 samples together and no tied values, the p-value is exact: "
                    + "it is computed from every possible arrangement of the ranks. "
                    + "Otherwise it comes from the normal approximation with tie and "
                    + "continuity corrections, which is accurate for moderate sample "
                    + "sizes. In the two-class table a single variable with ties "
                    + "switches the whole column to the approximation, so that the "
                    + "column is computed one way; the caption says which. In the "
                    + "pairwise table the rule applies to each test on its own (the "
                    + "exact/approx. column).",

                "Few samples. With fewer than about five samples per class no test "
                    + "has much power, and a rank test can reach only a few distinct "
                    + "p-values: with three against three samples the smallest "
                    + "possible two-sided exact p is 0.1, so nothing can reach 0.05. "
                    + "Treat the flags as screening in that case.");
            // Six paragraphs. The pair count k(k−1)/2 gives 4·3/2 = 6 pairs for 4 classes, so 200
            // variables hold 200 × 6 = 1,200 tests per family. The closing warning uses 0.05 ×
            // 1,000 = 50 chance hits among 1,000 comparisons without a real difference.
            case POSTHOC -> List.of(
                "With three or more classes, a significant ANOVA or Kruskal–Wallis "
                    + "only says that the classes are not all alike. The Pairwise "
                    + "comparisons tab tests every pair of classes in every "
                    + "variable: k classes form k(k−1)/2 pairs — 3 pairs for 3 "
                    + "classes, 6 for 4, 10 for 5 — so a table of m variables holds "
                    + "m × k(k−1)/2 tests per family.",

                "The tests. For each pair, Welch's t-test is the pairwise follow-up "
                    + "of the ANOVA. Note the difference: the ANOVA is the classical "
                    + "test that pools the class variances, while the pairwise Welch "
                    + "t-tests do not assume equal variances. The Mann–Whitney U test "
                    + "is the pairwise follow-up of Kruskal–Wallis; each pair is "
                    + "ranked on its own, using only the samples of those two "
                    + "classes. This is not Dunn's test, which reuses the ranks of "
                    + "all classes. The Mann–Whitney p is exact for a pair of at "
                    + "most 50 samples without ties in that variable, otherwise "
                    + "approximate (the exact/approx. column).",

                "Multiple testing. The q-values are Benjamini–Hochberg over all "
                    + "variable × pair tests of a family (Benjamini & Hochberg "
                    + "1995), so a q ≤ α flag controls the false-discovery rate over "
                    + "the whole table. R's pairwise.t.test and pairwise.wilcox.test "
                    + "adjust within one variable at a time, and the Volcano plot "
                    + "adjusts over the variables of the single pair it shows, so the "
                    + "same comparison can have a different q there, although its "
                    + "Welch p is the same when both run on the preprocessed values "
                    + "(the Volcano plot always does). With 'Use FDR q-values' "
                    + "switched off the flag uses the raw p without any multiplicity "
                    + "control: among 1,000 comparisons without a real difference, "
                    + "about 50 reach p ≤ 0.05 by chance.",

                "Direction. A comparison is written 'B vs A', for example "
                    + "'C2 vs C1'. Every signed number is B minus A: a positive t, "
                    + "mean difference or log2 fold change means that the variable is "
                    + "higher in B (here C2), a negative one that it is higher in A "
                    + "(C1). The 'Higher in' column names the class with the larger "
                    + "mean, so you never have to work out the sign. Classes are taken "
                    + "in the order they first appear in the data, and B is always the "
                    + "later of the two.",

                "From an overall result to the pairs that differ: 1. On the "
                    + "Statistics tab, tick 'Show only significant' to keep the "
                    + "variables that differ overall. 2. Select one of them: Feature "
                    + "detail shows its box plot and, below it, the result of every "
                    + "pair for that variable. 3. To list everything that separates "
                    + "two particular classes, choose that comparison on the Pairwise "
                    + "comparisons tab and tick 'Show only significant' there.",

                "A variable can be significant overall while no single pair passes "
                    + "the threshold — the pairwise family is larger, and each test "
                    + "uses only two classes — or a pair can pass while the overall "
                    + "test does not. Treat both as borderline, and look at the box "
                    + "plot.");
            // Four paragraphs. The option names quoted here, such as 'Values', 'As imported' and
            // 'As preprocessed', are plain literals and are not read from the Configure controls,
            // so renaming an option there leaves this text behind.
            case VALUES -> List.of(
                "The tests run either on the table as preprocessed — what the "
                    + "PLS-DA / OPLS-DA models see — or on the values as imported "
                    + "(Configure page, 'Values'). Both tables have the same samples "
                    + "and variables; the caption above each table says which one was "
                    + "tested.",

                "Column-wise centring and scaling (mean-centring, unit variance, "
                    + "Pareto, range scaling) do not change any test: every p-value, "
                    + "q-value and flag stays identical, because each variable is only "
                    + "shifted and multiplied by a constant. The effect column does "
                    + "change: a fold change is a ratio of means, and after centring "
                    + "a class mean is zero or negative, so the effect column switches "
                    + "to the mean difference, in scaled units.",

                "Normalising each sample (to its total or to a reference peak) and "
                    + "smoothing do change the tests, because they change each "
                    + "sample's values differently. A log or power transform changes "
                    + "the parametric tests but not the rank-based ones: it keeps the "
                    + "order of the values within a variable, and the rank tests only "
                    + "use that order.",

                "Which to choose: test 'As imported' to report differences in "
                    + "the measured intensities; test 'As preprocessed' to look at "
                    + "the variables the way the model sees them — for example after a "
                    + "log transform, which often makes intensities more symmetric and "
                    + "the t-test more appropriate. If the preprocessing contains only "
                    + "centring and scaling, both choices give the same tests.");
        };
    }

    /**
     * Every dialog lists these four entries at the end, in muted style; the author-and-year
     * citations inside sectionText refer to them, so an entry removed here leaves a citation
     * without its reference.
     */
    public static List<String> references() {
        return List.of(
            "Welch, B. L. (1947). The generalization of 'Student's' problem when "
                + "several different population variances are involved. Biometrika 34, "
                + "28–35.",
            "Mann, H. B. & Whitney, D. R. (1947). On a test of whether one of two "
                + "random variables is stochastically larger than the other. Annals of "
                + "Mathematical Statistics 18, 50–60.",
            "Kruskal, W. H. & Wallis, W. A. (1952). Use of ranks in one-criterion "
                + "variance analysis. Journal of the American Statistical Association "
                + "47, 583–621.",
            "Benjamini, Y. & Hochberg, Y. (1995). Controlling the false discovery "
                + "rate: a practical and powerful approach to multiple testing. "
                + "Journal of the Royal Statistical Society B 57, 289–300.");
    }

    // ── Dialog ───────────────────────────────────────────────────────────────

    /** Show the help for one section. */
    public static void showHelp(Window owner, Section section) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Univariate Statistics — " + section.title());
        dialog.setHeaderText(section.title());
        // With a null owner, as helpButton passes when it has no supplier, the dialog is shown
        // without an owner window.
        if (owner != null) dialog.initOwner(owner);
        // CLOSE is the only button, so the returned ButtonType carries no choice and showHelp
        // ignores it.
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        VBox content = new VBox(10);
        // The padding is 8 on the right and 0 on the left, which keeps wrapped text clear of the
        // vertical scroll bar.
        content.setPadding(new Insets(4, 8, 4, 0));
        // A null extra class leaves the section paragraphs in the default label style; only the
        // references get a second class.
        addParagraphs(content, sectionText(section), null);
        if (section == Section.OVERVIEW) {
            // The overview also lists the other sections, each under its title
            for (Section more : new Section[]
                    {Section.TESTS, Section.POSTHOC, Section.VALUES}) {
                Label heading = new Label(more.title());
                // The "card-title" class is shared by the section headings and the References
                // heading, so all of them look the same.
                heading.getStyleClass().add("card-title");
                content.getChildren().add(heading);
                addParagraphs(content, sectionText(more), null);
            }
        }
        Label refHeading = new Label("References");
        refHeading.getStyleClass().add("card-title");
        content.getChildren().add(refHeading);
        addParagraphs(content, references(), "text-muted");

        ScrollPane scroll = new ScrollPane(content);
        // Fitting the content to the viewport width lets the labels wrap within the visible width
        // instead of causing a horizontal scroll bar.
        scroll.setFitToWidth(true);
        // The overview dialog is taller (560 rather than 420) because it holds all four sections;
        // the dialog stays resizable either way.
        scroll.setPrefSize(640, section == Section.OVERVIEW ? 560 : 420);
        scroll.setStyle("-fx-background-color: transparent;");
        dialog.getDialogPane().setContent(scroll);
        dialog.setResizable(true);
        // The theme is applied after the content is set and before showing, so it covers the
        // finished pane.
        ThemeManager.applyThemeTo(dialog.getDialogPane());
        // Blocks until the dialog is closed, so a click on a help button does not return before
        // the dialog closes.
        dialog.showAndWait();
    }

    /**
     * Adds one wrapping Label per string, in list order. An empty list adds nothing, and a null
     * extraClass adds no style class.
     */
    private static void addParagraphs(VBox box, List<String> paragraphs,
                                      String extraClass) {
        for (String text : paragraphs) {
            Label label = new Label(text);
            label.setWrapText(true);
            // The 600 cap keeps each line shorter than the 640 preferred width of the scroll pane.
            label.setMaxWidth(600);
            if (extraClass != null) label.getStyleClass().add(extraClass);
            box.getChildren().add(label);
        }
    }

    /** A small "?" button opening one section's help. */
    public static Button helpButton(Supplier<Window> owner, Section section) {
        Button button = new Button("?");
        button.getStyleClass().add("btn-ghost");
        // A minimum width of 30 keeps the "?" from being squeezed or cut off in a crowded toolbar.
        button.setMinWidth(30);
        button.setTooltip(new Tooltip(
            "How to read this and which test to trust — " + section.title()));
        // The owner supplier is called on each click rather than when the button is built, so the
        // button can be created before it sits in a window; a null supplier opens the dialog with
        // no owner.
        button.setOnAction(e -> showHelp(
            owner != null ? owner.get() : null, section));
        return button;
    }
}
