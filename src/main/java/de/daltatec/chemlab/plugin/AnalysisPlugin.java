package de.daltatec.chemlab.plugin;

import de.daltatec.chemlab.classify.Classifier;
import de.daltatec.chemlab.explore.AnalysisMethod;
import de.daltatec.chemlab.regress.RegressorSpec;

import java.util.List;

import app.pca.AnalysisSession;

/**
 * Service contract for analysis plugins: a plugin contributes exploration methods,
 * classifiers, and regressors to the workbench.
 *
 * <p>Only the exploration methods are required; classifiers and regressors default
 * to empty lists.</p>
 */
public interface AnalysisPlugin {
    /** Plugin's display name — used in log messages and to drop a second plugin of the same name. */
    String name();

    /** Plugin API version. Plugins whose version doesn't match the host's are skipped. */
    int apiVersion();

    /** Exploration methods contributed by this plugin. May be empty. */
    List<AnalysisMethod> explorations(AnalysisSession session);

    /** Classifiers contributed by this plugin; none by default. */
    default List<Classifier> classifiers(AnalysisSession session) { return List.of(); }

    /** Regressors contributed by this plugin; none by default. */
    default List<RegressorSpec> regressors(AnalysisSession session) { return List.of(); }
}
