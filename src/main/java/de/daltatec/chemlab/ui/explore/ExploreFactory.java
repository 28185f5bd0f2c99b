package de.daltatec.chemlab.ui.explore;

import de.daltatec.chemlab.explore.MethodRegistry;
import de.daltatec.chemlab.plugin.PluginLoader;

import app.pca.AnalysisSession;
import app.pca.LicenseManager;

/**
 * Builds the Explore step's method registry from the plugin explorations (the built-in ones come
 * from the built-in plugin).
 */
public final class ExploreFactory {

    private ExploreFactory() {
    }

    /**
     * Every exploration stays listed; the filter marks those the current licence does not cover.
     * It asks the licence on each call, so an imported licence unlocks methods at once.
     */
    public static MethodRegistry create(AnalysisSession session) {
        return new MethodRegistry(PluginLoader.explorations(session),
                m -> LicenseManager.isAvailable(m.getKey()));
    }
}
