package de.daltatec.chemlab.classify;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The classifier catalog. {@link #find} reports every registered classifier;
 * a filter decides which ones {@link #accepts} lets through.
 */
public final class ClassifierCatalog {

    private final Map<String, Classifier> byId = new LinkedHashMap<>();
    private final Predicate<Classifier> filter;

    public ClassifierCatalog(List<Classifier> classifiers, Predicate<Classifier> filter) {
        this.filter = filter;
        for (Classifier classifier : classifiers) {
            // put returns the earlier entry, so a repeated id throws and no catalog is created.
            if (byId.put(classifier.getId(), classifier) != null) {
                throw new IllegalArgumentException("duplicate classifier id: " + classifier.getId());
            }
        }
    }

    /** Whether the filter accepts the classifier. */
    public boolean accepts(Classifier classifier) {
        return filter.test(classifier);
    }

    /** A registered classifier by id, regardless of the filter. */
    public Classifier find(String id) {
        // Returns null for an unknown id.
        return byId.get(id);
    }

    /** Registered classifiers of one family, in registration order. */
    public List<Classifier> byFamily(ClassifierFamily family) {
        // The filter is ignored here. Callers that want only allowed entries must apply accepts
        // themselves.
        return byId.values().stream()
                .filter(classifier -> classifier.getFamily() == family)
                .toList();
    }
}
