/*
 * A background task that computes a learning-curve result from a regressor spec, the run's
 * parameters, a dataset and evaluation options. When the task runs, call executes on its worker
 * thread and hands the work to computeTuning. The references are fixed when the task is built, so
 * reassigning the step's fields afterwards does not change the inputs of a running task.
 */
package de.daltatec.chemlab.ui.steps;

import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.engine.CancellableProgress;
import de.daltatec.chemlab.regress.RegressionRun;
import de.daltatec.chemlab.regress.RegressorSpec;
import de.daltatec.chemlab.regress.tune.LearningCurves;

import javafx.concurrent.Task;

import app.pca.EvalOptions;

class RegressStep$6 extends Task
{
    final RegressorSpec spec;
    final RegressionRun run;
    final Dataset dataset;
    final EvalOptions options;

    RegressStep$6(RegressStep step, RegressorSpec spec, RegressionRun run, Dataset dataset, EvalOptions options)
    {
        this.spec = spec;
        this.run = run;
        this.dataset = dataset;
        this.options = options;
    }

    protected LearningCurves.LearningCurveResult computeTuning()
    {
        // The numeric arguments are constants, so every run of this task passes the same values
        // for them.
        return LearningCurves.learningCurve(this.spec, this.run.getParams(), this.dataset,
                this.options, 6, 42L, CancellableProgress.NONE);
    }

    @Override
    protected Object call() throws Exception
    {
        return this.computeTuning();
    }
}
