package de.daltatec.chemlab.preprocessing;

import java.util.List;

/**
 * A resolved preprocessing plan: pipeline steps, feature names, label and outputs. The lists are
 * copied so the plan stays unmodifiable.
 */
public record PreprocessPlan(
        List<PipelineStep> steps,
        List<String> features,
        String label,
        List<String> outputs) {

    /**
     * List.copyOf turns each list into an immutable copy and throws on a null list or a null
     * element. The label is kept as given.
     */
    public PreprocessPlan {
        steps = List.copyOf(steps);
        features = List.copyOf(features);
        outputs = List.copyOf(outputs);
    }
}
