package de.daltatec.chemlab.data;

/**
 * How a categorical column becomes numeric model input when it is used as a feature.
 */
public enum FeatureEncoding {
    /** One 0/1 column per level. */
    ONE_HOT,
    /** One column holding the level index, levels in order of first appearance. */
    LABEL,
    /** One column holding the level index, levels in their natural (or given) order. */
    ORDINAL
}
