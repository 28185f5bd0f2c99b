package de.daltatec.chemlab.core;

/**
 * One sample's row in a results table — its values, summary numbers and a
 * pass/fail flag.
 *
 * @param label      label of the sample
 * @param sampleName display name of the sample
 * @param values     raw values
 * @param mean       mean value
 * @param deviation  deviation value
 * @param statistic  statistic value
 * @param valid      whether the sample passed the check
 */
public record ResultRecord(String label, String sampleName, double[] values,
                           double mean, double deviation, double statistic, boolean valid) {

    /** @return whether the sample passed the check */
    public boolean isValid() {
        // Returns the same component as the generated valid() accessor; the values array is held
        // as passed in, not copied.
        return valid;
    }
}
