package de.daltatec.chemlab.core;

/**
 * A cheap structural fingerprint of a dataset for staleness checks. It catches
 * a replaced dataset or a changed size without hashing every cell; two datasets
 * that differ only in their values are treated as the same here.
 * 
 */
public final class DatasetFingerprint {

    /**
     * Builds the fingerprint of a dataset: identity, sample and feature count.
     * A {@code null} dataset fingerprints as {@code "none"}.
     *
     * @param dataset the active dataset, or {@code null}
     * @return the fingerprint string
     */
    public static String fingerprint(final Dataset dataset) {
        // Example result: "12345:40x120". Identity hash codes can coincide, so another dataset of
        // the same shape may match; subsetRows and subsetColumns always return new objects.
        return dataset == null ? "none" : System.identityHashCode(dataset)
                + ":" + dataset.sampleCount() + "x" + dataset.featureCount();
    }


    /**
     * Whether a stored fingerprint no longer matches the active dataset.
     *
     * @param stored  the stored fingerprint, or {@code null}
     * @param current the currently active dataset
     * @return {@code true} when the fingerprint is stale
     */
    public static boolean isStale(final String stored, final Dataset current) {
        // A null stored fingerprint is never stale; a null current dataset is compared against
        // "none".
        return stored != null && !stored.equals(fingerprint(current));
    }

}
