package app.pca;

import java.util.Set;

/**
 * Editions as <em>tiers with their own feature bits</em>. Every feature has
 * exactly one edition in which it is <em>introduced</em>; each higher edition
 * also allows all lower-tier features.
 */
public enum Edition {

    /**
     * Declaration order is the tier order that allows() relies on via ordinal(), so reordering
     * constants changes every grant. Set.of throws at class initialisation on duplicate keys
     * within one set. A key listed in two tiers would be attributed by fromKey to the lower one.
     */
    BASIC("Basic",
            Set.of("method.pca", "method.correlation", "method.distributions",
                    "method.volcano", "method.univariate",
                    "clf.plsda", "clf.logreg", "clf.lda", "clf.dtree",
                    "reg.linreg", "reg.plsr", "reg.ridge",
                    "opt.grid", "opt.random")),

    STANDARD("Standard",
            Set.of("method.kpca", "method.ica", "method.hca", "method.kmeans",
                    "clf.knn", "clf.gnb", "clf.rf", "clf.svm",
                    "clf.qda", "clf.ridge", "clf.sgd",
                    "reg.pcr", "reg.lasso", "reg.elasticnet", "reg.dtree_r",
                    "reg.rf_r", "reg.svr", "reg.knn_r")),

    PROFESSIONAL("Professional",
            Set.of("method.tsne", "method.umap", "method.dbscan",
                    "method.spectral", "method.gmm", "method.optics", "method.outliers",
                    "clf.oplsda", "clf.extratrees", "clf.gbm", "clf.adaboost",
                    "clf.mlp", "clf.voting", "clf.stacking", "clf.simca", "clf.pcalda",
                    "reg.gbr", "reg.adaboost_r", "reg.mlp_r",
                    "opt.tpe")),

    /**
     * Has no own keys. allows() grants everything to it directly.
     */
    ENTERPRISE("Enterprise / Research", Set.of());

    private final String displayName;
    private final Set<String> ownKeys;

    Edition(final String displayName, final Set<String> ownKeys) {
        this.displayName = displayName;
        this.ownKeys = ownKeys;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * Whether this edition grants a feature: directly, or via a lower tier.
     * {@code ENTERPRISE} grants every feature.
     *
     * @param featureKey key of the feature in question
     * @return {@code true}, if granted
     */
    public boolean allows(final String featureKey) {
        if (this == ENTERPRISE) {
            return true;
        }
        // values() iterates in declaration order. Example: STANDARD.allows("clf.lda") is true,
        // while STANDARD.allows("method.tsne") is false.
        for (final Edition tier : values()) {
            if (tier.ordinal() > this.ordinal()) {
                break;   // higher tiers do not count
            }
            if (tier.ownKeys.contains(featureKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves the edition that <em>introduces</em> a feature.
     *
     * @param featureKey key of the feature
     * @return the introducing edition, otherwise {@code ENTERPRISE}
     */
    public static Edition fromKey(final String featureKey) {
        for (final Edition tier : values()) {
            if (tier.ownKeys.contains(featureKey)) {
                return tier;
            }
        }
        // Unknown keys are treated like keys that only the top tier grants.
        return ENTERPRISE;
    }
}
