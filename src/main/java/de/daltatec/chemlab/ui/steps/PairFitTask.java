/*
 * Background JavaFX task that fits a two-class model for one pair of classes from a classifier run
 * and hands the result back to the owning step. call delegates to fitModel, which passes the run's
 * dataset, both class names, the options, the orthogonal component count and the row indices to
 * PairwiseDa.analyzePair. On success the result is cached in the owner's pairwiseFits under key.
 * The progress bar, the status label and the callback are touched only by the task that is still
 * the pending one.
 */
package de.daltatec.chemlab.ui.steps;

import de.daltatec.chemlab.classify.ClassifierRun;
import de.daltatec.chemlab.core.ModelOptions;
import de.daltatec.chemlab.engine.PairwiseDa;

import java.util.function.BiConsumer;

import javafx.concurrent.Task;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

class PairFitTask extends Task<PairwiseDa.PairResult> {
  final ClassifierRun run;
  final String classA;
  final String classB;
  final ModelOptions options;
  final int orthogonal;
  final int[] rows;
  final String key;
  final int index;
  final int[] pending;
  final boolean[] started;
  final ProgressBar progressBar;
  final Label statusLabel;
  final BiConsumer onDone;
  final ClassifyStep owner;

  PairFitTask(ClassifyStep step, ClassifierRun run, String firstClass, String secondClass, ModelOptions modelOptions, int orthogonalComponents, int[] rowIndices, String resultKey, int taskIndex, int[] pendingIndex, boolean[] startedFlag, ProgressBar bar, Label label, BiConsumer consumer) {
    this.owner = step;
    this.run = run;
    this.classA = firstClass;
    this.classB = secondClass;
    this.options = modelOptions;
    this.orthogonal = orthogonalComponents;
    this.rows = rowIndices;
    this.key = resultKey;
    this.index = taskIndex;
    // pending and started are shared holders. Only the task whose index equals pending[0] touches
    // the UI, and only once started[0] is set.
    this.pending = pendingIndex;
    this.started = startedFlag;
    this.progressBar = bar;
    this.statusLabel = label;
    this.onDone = consumer;
  }

  protected PairwiseDa.PairResult fitModel() {
    return PairwiseDa.analyzePair(this.run.getDataset(), this.classA, this.classB, this.options, this.orthogonal, this.rows);
  }

  @Override
  protected void succeeded() {
    // The result is cached only while the run is still in the run model, so a removed run leaves
    // no entry behind.
    if (this.owner.context.getRunModel().getRuns().contains(this.run)) {
      this.owner.pairwiseFits.put(this.key, (PairwiseDa.PairResult)this.getValue());
    }

    // A task whose index no longer equals pending[0] has been superseded, so it finishes without
    // touching the progress bar or label.
    if (this.index == this.pending[0] && this.started[0]) {
      this.progressBar.setVisible(false);
      this.statusLabel.setText("");
      // The callback also requires the run to still be the selected one.
      if (this.owner.context.getRunModel().getSelectedRun() == this.run) {
        this.onDone.accept(new String[]{this.classA, this.classB}, (PairwiseDa.PairResult)this.getValue());
      }
    }

  }

  @Override
  protected void failed() {
    // Same gate as in succeeded; a null exception or message yields "unknown error".
    if (this.index == this.pending[0] && this.started[0]) {
      this.progressBar.setVisible(false);
      Throwable error = this.getException();
      this.statusLabel.setText("The two-class model could not be fitted: " + (error != null && error.getMessage() != null ? error.getMessage() : "unknown error"));
    }

  }

  /**
   * call runs on whichever thread executes the task, while succeeded and failed run on the FX
   * application thread.
   */
  @Override
  protected PairwiseDa.PairResult call() throws Exception {
    return this.fitModel();
  }
}
