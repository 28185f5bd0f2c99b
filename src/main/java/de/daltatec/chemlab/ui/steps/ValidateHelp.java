/*
 * Supplies the help text for the three parts of the Validate & Tune page and shows it in modal
 * dialogs. The Section enum names a part and its title, sectionHelpTexts maps each Section to
 * fixed paragraphs, and showHelpDialog turns those paragraphs into wrapped labels inside a
 * scrollable dialog. createHelpButton wires a "?" button to showHelpDialog, and
 * describeTuningMethod gives a separate one-line text keyed by a tuning method string. Nothing is
 * stored between calls: every dialog and button is rebuilt from the constants on each call.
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
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 *   Contextual help for the Validate&Tune page — the three parts, their trade-offs and
 * the recommended order. Each section of the page carries a "?" button that opens the
 * matching text; texts state when a setting is useful <em>and</em> when it is harmful
 * (especially for small tables).
 */
public final class ValidateHelp {

  /** Which part of the page a "?" opens. OVERVIEW shows all sections plus the recipe. */
  public enum Section {
    OVERVIEW("How the three parts fit together"),
    STRATEGY("Validation strategy"),
    TUNING("Hyperparameter optimization"),
    EXTERNAL("External validation set");

    /**
     * The title appears in four places: the dialog's window title, the dialog's header, the
     * headings inside the OVERVIEW dialog and the "?" button's tooltip.
     */
    private final String title;

    Section(String title) {
      this.title = title;
    }

    public String title() {
      return title;
    }
  }

  /** The help paragraphs for one section (plain text, one paragraph per element). */
  public static List<String> sectionHelpTexts(Section section) {
    // The switch expression has no default, so the compiler insists that every constant of Section
    // is covered. Adding a constant without a case here stops the build. A null section throws a
    // NullPointerException at the switch. The lists come from List.of, so they cannot be modified.
    return switch (section) {
      // OVERVIEW holds only the summary and the recipe. The per-part texts are added by
      // showHelpDialog, which appends STRATEGY, TUNING and EXTERNAL after these paragraphs.
      case OVERVIEW -> List.of(
          "Every model on this page is judged on samples it has not seen. The three parts "
              + "answer three different questions and are applied in this order:",
          "1. External validation set (optional) — \"Which samples do I keep back entirely?\" "
              + "They are set aside first and take no part in anything below. Off by default.",
          "2. Hyperparameter optimization (optional) — \"Should the software search the "
              + "algorithm's settings for me?\" Each candidate setting is scored with the "
              + "validation strategy of part 3, on the modelling samples only. Off (Manual) by "
              + "default.",
          "3. Validation strategy — \"How is predictive ability estimated?\" The modelling "
              + "samples are split into training and test parts, repeatedly; every sample is "
              + "predicted by a model that never saw it. This produces the confusion matrix, "
              + "accuracy, Q² and the cross-validated predictions on the dashboard.",
          "Then the final model is fitted on all modelling samples, and, if part 1 is on, it "
              + "predicts the external samples once — the result closest to genuinely new data.",
          "A simple recipe: with a small table (under ~40 samples) use repeated stratified "
              + "k-fold or leave-one-out, keep tuning on Manual (use the Optimize Model "
              + "Complexity scan on the Configure tab for the number of components — for "
              + "OPLS-DA it scans the orthogonal count, the predictive count stays at the "
              + "Configure value, by default k − 1) and do not hold out an external set. With "
              + "a larger table use stratified 5- or 10-fold, tune only if the algorithm has "
              + "settings worth searching (SVM, random forest, kNN), and hold out 20–25 % as "
              + "an external set for the final, independent number.");
      // Each list element becomes one wrapped Label in the dialog, so splitting or merging strings
      // changes the paragraph breaks.
      case STRATEGY -> List.of(
          "The validation strategy decides how the modelling samples are split into training "
              + "and test parts. Every strategy predicts each test sample with a model that "
              + "never saw it; the pooled predictions give the confusion matrix, the accuracy "
              + "figures and, for PLS-DA / OPLS-DA, Q². The random seed fixes the split, so the "
              + "same seed reproduces the same result.",
          "Stratified k-fold (default, k = 5): the samples are divided into k groups with the "
              + "class proportions of the whole table; each group is the test set once. The "
              + "right choice for most tables of 20–200 samples. k = 5 or 10; larger k means "
              + "more refits and a slightly less pessimistic estimate.",
          "K-fold (not stratified): the same without keeping class proportions. Only when "
              + "classes are equally sized anyway — otherwise a small class can be missing from "
              + "a training part.",
          "Repeated stratified k-fold: repeats the k-fold split several times with different "
              + "shuffles and averages. With few samples one split can be lucky or unlucky; "
              + "3–5 repeats give a steadier estimate at the cost of more refits. Recommended "
              + "under ~40 samples.",
          "Leave-one-out (LOOCV): each sample is the test set alone, n refits. No randomness, "
              + "nearly unbiased, but the estimate varies a lot from table to table. Use it "
              + "for very small tables (under ~20 samples) where every training sample counts.",
          "Hold-out split: one single split (e.g. 20 % tested). Fast, but the estimate rests "
              + "on one partition. Only for large tables (over ~100 samples).",
          "Monte-Carlo: many random stratified hold-out splits, averaged. An alternative to "
              + "repeated k-fold; test samples may repeat between splits and some may never be "
              + "tested.",
          "Rule of thumb: under 20 samples → leave-one-out; 20–60 → repeated stratified "
              + "5-fold; 60–200 → stratified 5- or 10-fold; over 200 → a hold-out split is "
              + "acceptable. Change the seed once to see how much the result depends on the "
              + "split: a good model barely moves.");
      case TUNING -> List.of(
          "Hyperparameter optimization lets the software search the algorithm's settings "
              + "instead of you typing them on the Configure page. Each candidate setting is "
              + "trained and scored with the chosen validation strategy (the search never sees "
              + "an external validation set), and the winning values become the run's "
              + "parameters. The Search Trace view shows every trial.",
          "Manual (default): the Configure values are used as they are. For PLS-DA and "
              + "OPLS-DA this is usually right — the number of components is the one setting "
              + "that matters, and the Optimize Model Complexity scan on the Configure tab "
              + "shows the error for every component count directly. (OPLS-DA: the scan varies "
              + "the orthogonal count; the predictive count stays at the Configure value, by "
              + "default k − 1.)",
          "Grid search: tries every combination of a few values per setting. Predictable and "
              + "complete for one or two settings; the grid grows fast with more.",
          "Random search: tries a fixed budget of random settings. Better than a grid when "
              + "there are several settings (kNN, random forest, SVM); the budget bounds the time.",
          "Bayesian (TPE): learns from the trials done so far and concentrates on promising "
              + "regions. Best when each trial is slow or the search space is large.",
          "Caution with small tables: a search over many candidates on 20–40 samples will find "
              + "settings that fit the folds by luck (the 'winner's curse'), and the reported "
              + "accuracy is then optimistic. Keep the budget small, prefer Manual, and judge "
              + "the tuned model on an external validation set. The random seed, the "
              + "permutation flag and the VIP threshold are never searched.");
      case EXTERNAL -> List.of(
          "An external validation set is a group of samples set aside before any modelling: "
              + "they take no part in tuning, in the cross-validation folds or in the final "
              + "fit. The finished model predicts them once, and the result is reported "
              + "separately (External Validation view, its own confusion matrix, the Split "
              + "membership export). This is the closest the same table can come to genuinely "
              + "new data.",
          "Use it when: you want a final number that no modelling decision has touched (a "
              + "report, a publication, a customer); tuning or VIP re-modelling is on, so "
              + "cross-validation alone is slightly optimistic; the table is large enough to "
              + "spare samples (about 30 or more); or a natural separate group exists — "
              + "samples from another day, batch or instrument. For the last case choose "
              + "'Samples I mark' and mark that group: it then tests transfer to new "
              + "conditions, which a random draw cannot.",
          "Do not use it when the table is very small (under ~20 samples): every sample is "
              + "needed for training, and 3–4 external samples cannot tell you much. Rely on "
              + "repeated cross-validation or leave-one-out instead.",
          "How much: 20–25 % is the usual share; stratified, so each class is represented; "
              + "keep the seed so the same samples are held out when you re-train. A class "
              + "never gives up its last two training samples.",
          "Not the same as the Unknown class (Data Overview → Classes): unknown samples carry "
              + "no trusted label and are only predicted, on the Predict tab; external "
              + "validation samples keep their label, so the prediction is scored. Unknown "
              + "samples are never drawn into the external set, and marked samples are "
              + "remembered by name, so designating an Unknown class afterwards does not shift "
              + "them — a marked sample that becomes unknown is skipped and named in the "
              + "card's summary.",
          "Reading the result: an external accuracy close to the cross-validated accuracy "
              + "confirms the model; a clearly lower one means either the cross-validation was "
              + "optimistic (tuning, selection) or the held-out samples differ from the rest "
              + "(a batch effect). With few external samples the number is coarse — 1 wrong of "
              + "5 is 80 % — so treat it as a confirmation, not a precise figure.");
    };
  }

  /** A one-line description for the tuning method (shown directly under the control). */
  public static String describeTuningMethod(String method) {
    // A null method is treated as "manual". Matching is exact and case-sensitive: only "grid",
    // "random" and "tpe" get their own text, and any other string, such as "Grid" or "manual",
    // falls to the default Manual description.
    return switch (method == null ? "manual" : method) {
      case "grid" ->
          "Every combination of a few values per setting — complete for one or two settings.";
      case "random" ->
          "A fixed budget of random settings — better than a grid with several settings.";
      case "tpe" -> "Learns from earlier trials and concentrates on promising settings — for slow "
          + "models.";
      // The default branch covers both the explicit manual choice and every unrecognised value, so
      // a new method string shows the Manual text until a case is added for it.
      default -> "The Configure values are used as they are. For PLS-DA / OPLS-DA, use the "
          + "Optimize Model Complexity scan on the Configure tab to choose the number of "
          + "components.";
    };
  }

  /** Opens the help dialog for one section (OVERVIEW shows the complete recipe too). */
  public static void showHelpDialog(Window owner, Section section) {
    // The dialog yields no result value and has only a Close button, so showAndWait is used purely
    // to block until the user closes it.
    Dialog<Void> dialog = new Dialog<>();
    dialog.setTitle("Validate & Tune — " + section.title());
    dialog.setHeaderText(section.title());
    // With no owner the dialog is not tied to any window. initOwner has to run before the dialog
    // is first shown.
    if (owner != null) {
      dialog.initOwner(owner);
    }
    dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

    // The paragraphs are stacked with 10 px spacing. The padding is top 4, right 8, bottom 4, left
    // 0.
    VBox box = new VBox(10);
    box.setPadding(new Insets(4, 8, 4, 0));
    // For OVERVIEW this loop adds the summary paragraphs. For any other section it adds that
    // section's paragraphs and nothing else.
    for (String text : sectionHelpTexts(section)) {
      Label label = new Label(text);
      label.setWrapText(true);
      // Wrapping applies once a label reaches 600 px, which is below the 640 px preferred scroll
      // width, so text wraps before a horizontal scrollbar would be needed.
      label.setMaxWidth(600);
      box.getChildren().add(label);
    }
    // The OVERVIEW dialog shows the complete help. After the summary it appends each part under
    // its own heading, so the detailed texts live in one place and are reused here.
    if (section == Section.OVERVIEW) {
      // The array fixes the heading order as strategy, tuning, external, regardless of the order
      // in which the enum declares its constants.
      for (Section part :
          new Section[] {Section.STRATEGY, Section.TUNING, Section.EXTERNAL}) {
        Label heading = new Label(part.title());
        // "card-title" is a style class from the application's stylesheet. It only takes effect
        // once the theme is applied to the dialog pane below.
        heading.getStyleClass().add("card-title");
        box.getChildren().add(heading);
        for (String text : sectionHelpTexts(part)) {
          Label label = new Label(text);
          label.setWrapText(true);
          label.setMaxWidth(600);
          box.getChildren().add(label);
        }
      }
    }
    ScrollPane scroll = new ScrollPane(box);
    // Fit-to-width makes the VBox follow the viewport width, so resizing the dialog reflows the
    // wrapped labels instead of scrolling sideways.
    scroll.setFitToWidth(true);
    // The combined OVERVIEW text is much longer, so it gets 520 px of height against 380 px for a
    // single section. The width is 640 px in both cases.
    scroll.setPrefSize(640, section == Section.OVERVIEW ? 520 : 380);
    scroll.setStyle("-fx-background-color: transparent;");

    dialog.getDialogPane().setContent(scroll);
    dialog.setResizable(true);
    // The theme is applied after the content is set and before the dialog is shown, so the
    // stylesheet, including "card-title", is in place when the dialog first renders.
    ThemeManager.applyThemeTo(dialog.getDialogPane());
    // showAndWait blocks the caller until the dialog closes. Like any JavaFX dialog call, this
    // must run on the FX application thread.
    dialog.showAndWait();
  }

  /** Creates the small "?" button a section name bar carries. */
  public static Button createHelpButton(Supplier<Window> owner, Section section) {
    // "btn-ghost" and the 30 px minimum width keep the button small and readable next to the
    // section name.
    Button button = new Button("?");
    button.getStyleClass().add("btn-ghost");
    button.setMinWidth(30);
    button.setTooltip(new Tooltip("How and when to use this — " + section.title()));
    // The owner supplier is only called when the button is clicked, not when it is created. That
    // lets the button exist before it is placed in a scene, and the window it belongs to at click
    // time becomes the owner. A null supplier, or one that returns null, opens an unowned dialog.
    button.setOnAction(event -> showHelpDialog(owner != null ? owner.get() : null, section));
    return button;
  }
}
