package app.pca;

import de.daltatec.chemlab.plugin.PluginLoader;
import de.daltatec.chemlab.regress.RegressorRegistry;

/** Creates the regressor registry for a session from the regressor plugins. */
public final class RegressionStepFactory {

    public static RegressorRegistry createRegistry(AnalysisSession session) {
        // Each regressor is paired with a check that its feature id is enabled.
        return new RegressorRegistry(
                PluginLoader.regressors(session), r -> LicenseManager.isFeatureEnabled(r.getConfigKey()));
    }
}
