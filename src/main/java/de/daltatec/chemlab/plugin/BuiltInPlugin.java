/*
 * Offers the program's own methods through the plugin interface: a fixed display name, API version
 * 1, and three method lists built on each call. Sixteen explorations and twenty classifiers are
 * gathered with List.of from each method's static factory, and the regressors come straight from
 * RegressorCatalog. Of all the factories, only PcaAnalysis.definition receives the session; the
 * others take no arguments. Lists from List.of are unmodifiable and throw NullPointerException on
 * a null element, so every factory listed must return a value.
 */
package de.daltatec.chemlab.plugin;

import de.daltatec.chemlab.classify.Classifier;
import de.daltatec.chemlab.classify.methods.AdaBoostClassifier;
import de.daltatec.chemlab.classify.methods.DecisionTreeClassifier;
import de.daltatec.chemlab.classify.methods.ExtraTreesClassifier;
import de.daltatec.chemlab.classify.methods.GaussianNbTrainer;
import de.daltatec.chemlab.classify.methods.GradientBoostingFactory;
import de.daltatec.chemlab.classify.methods.KnnFactory;
import de.daltatec.chemlab.classify.methods.LdaFactory;
import de.daltatec.chemlab.classify.methods.LogisticRegressionFactory;
import de.daltatec.chemlab.classify.methods.MlpTrainer;
import de.daltatec.chemlab.classify.methods.PcaLdaTrainer;
import de.daltatec.chemlab.classify.methods.PlsDaMethods;
import de.daltatec.chemlab.classify.methods.QdaFactory;
import de.daltatec.chemlab.classify.methods.RandomForestMethods;
import de.daltatec.chemlab.classify.methods.RidgeFactory;
import de.daltatec.chemlab.classify.methods.SgdLogisticMethods;
import de.daltatec.chemlab.classify.methods.SimcaMethods;
import de.daltatec.chemlab.classify.methods.StackingEnsembleClassifier;
import de.daltatec.chemlab.classify.methods.SvmMethods;
import de.daltatec.chemlab.classify.methods.VotingEnsembleClassifier;
import de.daltatec.chemlab.explore.AnalysisMethod;
import de.daltatec.chemlab.regress.RegressorSpec;
import de.daltatec.chemlab.regress.methods.RegressorCatalog;
import de.daltatec.chemlab.ui.explore.views.CorrelationView;
import de.daltatec.chemlab.ui.explore.views.DbscanView;
import de.daltatec.chemlab.ui.explore.views.DistributionView;
import de.daltatec.chemlab.ui.explore.views.GaussianMixtureAnalysis;
import de.daltatec.chemlab.ui.explore.views.HcaAnalysis;
import de.daltatec.chemlab.ui.explore.views.IcaAnalysis;
import de.daltatec.chemlab.ui.explore.views.KMeansAnalysis;
import de.daltatec.chemlab.ui.explore.views.KernelPcaAnalysis;
import de.daltatec.chemlab.ui.explore.views.OpticsAnalysis;
import de.daltatec.chemlab.ui.explore.views.OutlierAnalysis;
import de.daltatec.chemlab.ui.explore.views.SpectralClusteringView;
import de.daltatec.chemlab.ui.explore.views.TsneAnalysis;
import de.daltatec.chemlab.ui.explore.views.UmapAnalysis;
import de.daltatec.chemlab.ui.explore.views.UnivariateStatsView;
import de.daltatec.chemlab.ui.explore.views.VolcanoAnalysis;

import java.util.List;

import app.pca.AnalysisSession;
import app.pca.PcaAnalysis;

/**
 * The program's own methods as a plugin, so the catalogs, which take methods only from
 * {@link PluginLoader}, offer them: the sixteen explorations, every classifier the editions license
 * and every regressor of {@link RegressorCatalog}. Registered in {@code META-INF/services}.
 */
public final class BuiltInPlugin implements AnalysisPlugin {

    @Override
    public String name() {
        // The name the plugin reports for itself; it describes the entries below.
        return "Built-in methods";
    }

    @Override
    public int apiVersion() {
        // A constant 1 for the plugin API version this plugin is written against.
        return 1;
    }

    @Override
    public List<AnalysisMethod> explorations(AnalysisSession session) {
        // Entries keep the order written here, from the PCA family through clustering to
        // univariate views. PCA is the only exploration built with the session; the other fifteen
        // come from argument-free factories, so adding one means adding a line here.
        return List.of(
                PcaAnalysis.definition(session),
                KernelPcaAnalysis.define(),
                IcaAnalysis.buildDefinition(),
                TsneAnalysis.definition(),
                UmapAnalysis.definition(),
                HcaAnalysis.buildDefinition(),
                KMeansAnalysis.define(),
                DbscanView.buildAnalysis(),
                OpticsAnalysis.createAnalysis(),
                GaussianMixtureAnalysis.buildDefinition(),
                SpectralClusteringView.spectralDescriptor(),
                OutlierAnalysis.createAnalysis(),
                CorrelationView.buildAnalysis(),
                DistributionView.buildDefinition(),
                UnivariateStatsView.analysisDefinition(),
                VolcanoAnalysis.definition());
    }

    @Override
    public List<Classifier> classifiers(AnalysisSession session) {
        // Twenty entries, with PlsDaMethods supplying both the PLS-DA and OPLS-DA entries. The
        // session argument is accepted but not used in this method. The two ensemble classifiers
        // come last.
        return List.of(
                PlsDaMethods.plsDa(),
                PlsDaMethods.oplsDa(),
                PcaLdaTrainer.createClassifier(),
                SimcaMethods.create(),
                LdaFactory.create(),
                QdaFactory.create(),
                LogisticRegressionFactory.create(),
                SgdLogisticMethods.create(),
                RidgeFactory.create(),
                KnnFactory.create(),
                GaussianNbTrainer.createClassifier(),
                SvmMethods.create(),
                DecisionTreeClassifier.create(),
                RandomForestMethods.create(),
                ExtraTreesClassifier.create(),
                GradientBoostingFactory.create(),
                AdaBoostClassifier.create(),
                MlpTrainer.createClassifier(),
                VotingEnsembleClassifier.create(),
                StackingEnsembleClassifier.create());
    }

    @Override
    public List<RegressorSpec> regressors(AnalysisSession session) {
        // The session is ignored and the catalog's list is handed on unchanged, so which
        // regressors appear, and in what order, is decided by RegressorCatalog alone.
        return RegressorCatalog.allRegressors();
    }
}
