package de.daltatec.chemlab.core;

/**
 * One predicted sample's row in a results table: its class, the class probabilities, the
 * winning probability, its novelty score and whether it lies in the model's domain.
 *
 * @param label         predicted class of the sample
 * @param sampleName    display name of the sample
 * @param probabilities class probabilities
 * @param probability   probability of the predicted class
 * @param novelty       novelty score (distance to the training data)
 * @param statistic     statistic value
 * @param inDomain      whether the novelty score is within the model's limit
 */
public record ResultRecord(String label, String sampleName, double[] probabilities,
                           double probability, double novelty, double statistic, boolean inDomain) {

    /** @return whether the sample lies in the model's domain */
    public boolean isInDomain() {
        // Returns the same component as the generated inDomain() accessor; the probabilities
        // array is held as passed in, not copied.
        return inDomain;
    }
}
