package de.daltatec.chemlab.preprocessing;

import java.util.List;

/**
 * A resolved preprocessing plan: pipeline steps, one reason per step, the rationale for their
 * order and further notes. The lists are copied so the plan stays unmodifiable.
 */
public record PreprocessPlan(
        List<PipelineStep> steps,
        List<String> reasons,
        String rationale,
        List<String> notes) {

    /**
     * List.copyOf turns each list into an immutable copy and throws on a null list or a null
     * element. The rationale is kept as given.
     */
    public PreprocessPlan {
        steps = List.copyOf(steps);
        reasons = List.copyOf(reasons);
        notes = List.copyOf(notes);
    }
}
