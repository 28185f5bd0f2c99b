package de.daltatec.chemlab.preprocessing;

import de.daltatec.chemlab.core.Dataset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Preprocessing pipeline: an ordered, {@link Transformer#fit fitted} and {@link
 * Transformer#apply applied} chain of {@link Transformer}s.
 *
 * <p>Stages run in {@link #add insertion order}: the output of each is the
 * input of the next. {@link #fitApply} fits every stage on the evolving
 * data and returns it transformed; {@link #apply} transforms samples with the
 * stages as they are. The composite is itself a {@link Transformer}, so a
 * pipeline can stand in wherever a single transform is expected.
 */
public final class PreprocessingPipeline implements Transformer {

    /**
     * Run in this order. Each stage sees the previous stage's output.
     */
    private final List<Transformer> stages = new ArrayList<>();

    public PreprocessingPipeline() {
    }

    public PreprocessingPipeline(final Transformer... stages) {
        for (final Transformer stage : stages) {
            // A null element is rejected by add. Elements already added stay.
            add(stage);
        }
    }

    /** @return this pipeline, for chaining. */
    public PreprocessingPipeline add(final Transformer stage) {
        if (stage == null) {
            throw new IllegalArgumentException("stage must not be null");
        }
        stages.add(stage);
        return this;
    }

    public List<Transformer> stages() {
        // A read-only live view: it reflects later add calls.
        return Collections.unmodifiableList(stages);
    }

    public int size() {
        return stages.size();
    }

    /**
     * Fit {@code dataset} through every stage, fitting each on the evolving data and
     * returning the fully transformed data in one pass.
     */
    public Dataset fitApply(final Dataset dataset) {
        Dataset current = dataset;
        for (final Transformer stage : stages) {
            // Each stage is fitted on data already transformed by the earlier stages. Reordering
            // stages therefore changes what each one learns.
            current = stage.fit(current);
        }
        return current;
    }

    @Override
    public Dataset fit(final Dataset dataset) {
        return fitApply(dataset);
    }

    @Override
    public Dataset apply(final Dataset dataset) {
        // An empty pipeline returns the same Dataset instance.
        Dataset current = dataset;
        for (final Transformer stage : stages) {
            // Uses each stage's fitted state. Shown stages that have no fitted state fit on the
            // data they are given here.
            current = stage.apply(current);
        }
        return current;
    }

    @Override
    public String describe() {
        if (stages.isEmpty()) {
            return "Preprocessing: (none)";
        }
        final StringBuilder sb = new StringBuilder("Preprocessing: ");
        // Two stages give "Preprocessing: A -> B".
        for (int i = 0; i < stages.size(); i++) {
            if (i > 0) {
                sb.append(" -> ");
            }
            sb.append(stages.get(i).describe());
        }
        return sb.toString();
    }
}
