package app.pca;

import java.util.Set;

import de.daltatec.chemlab.classify.ClassifierCatalog;
import de.daltatec.chemlab.plugin.PluginLoader;

/**
 * Builds the classifier catalog from the plugin classifiers.
 */
public final class ClassifierFactory {

    /**
     * Catalog of the session's classifiers, limited to its allow-list when one is set.
     */
    public static ClassifierCatalog create(AnalysisSession session) {
        // A null allow-list lets every plugin classifier through, while an empty set lets none
        // through.
        Set<String> allowed = session.getAllowedLabels();
        var cs = PluginLoader.classifiers(session).stream()
                .filter(c -> allowed == null || allowed.contains(c.getId())).toList();
        // Each classifier's availability is decided by whether its license requirement is met.
        return new ClassifierCatalog(cs,
                c -> LicenseManager.isAvailable(c.getCacheKey()));
    }
}
