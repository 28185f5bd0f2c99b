/*
 * Builds an id index once at construction and answers lookups from it; the stored filter is
 * applied only by matches, so all, byId and inCategory return unfiltered methods.
 */
package de.daltatec.chemlab.explore;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Holds the registered {@link AnalysisMethod}s, keyed by id in registration order, and a filter.
 *
 * <p>{@link #matches(AnalysisMethod)} tests a method against that filter.
 */
public final class MethodRegistry {

    private final Map<String, AnalysisMethod> methodsById = new LinkedHashMap<>();
    private final Predicate<AnalysisMethod> filter;

    public MethodRegistry(List<AnalysisMethod> methods, Predicate<AnalysisMethod> filter) {
        this.filter = filter;
        for (AnalysisMethod method : methods) {
            // A non-null return from put means the id was already present, so the constructor
            // throws and no registry with duplicate ids is built.
            if (methodsById.put(method.getId(), method) != null) {
                throw new IllegalArgumentException("duplicate method id: " + method.getId());
            }
        }
    }

    public boolean matches(AnalysisMethod method) {
        return filter.test(method);
    }

    public List<AnalysisMethod> all() {
        return List.copyOf(methodsById.values());
    }

    /**
     * Returns null when no method has this id.
     */
    public AnalysisMethod byId(String id) {
        return methodsById.get(id);
    }

    /**
     * Results keep registration order; an empty category gives an empty list.
     */
    public List<AnalysisMethod> inCategory(AnalysisCategory category) {
        return methodsById.values().stream()
                .filter(method -> method.getCategory() == category)
                .toList();
    }
}
