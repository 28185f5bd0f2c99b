package de.daltatec.chemlab.regress;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Registry of regressors by id in registration order, with an availability filter. Duplicate ids
 * are rejected.
 */
public final class RegressorRegistry {

    private final Map<String, RegressorSpec> regressorsById = new LinkedHashMap<>();
    private final Predicate<RegressorSpec> filter;

    public RegressorRegistry(List<RegressorSpec> specs, Predicate<RegressorSpec> filter) {
        // findById and byFamily ignore this filter. Callers test availability separately through
        // accepts().
        this.filter = filter;
        for (RegressorSpec spec : specs) {
            // put returns the earlier spec for a repeated id. The exception then aborts
            // construction, so no partial registry exists.
            if (regressorsById.put(spec.getId(), spec) != null) {
                throw new IllegalArgumentException("duplicate regressor id: " + spec.getId());
            }
        }
    }

    /** Whether the filter accepts the regressor. */
    public boolean accepts(RegressorSpec spec) {
        return filter.test(spec);
    }

    /** Lookup by id, or {@code null} if unknown. */
    public RegressorSpec findById(String id) {
        return regressorsById.get(id);
    }

    /** All regressors of a family, in registration order. */
    public List<RegressorSpec> byFamily(RegressorFamily family) {
        // Linear scan in registration order. Stream.toList returns an unmodifiable list.
        return regressorsById.values().stream()
                .filter(s -> s.getFamily() == family)
                .toList();
    }
}
