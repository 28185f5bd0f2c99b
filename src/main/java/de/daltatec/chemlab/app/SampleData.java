package de.daltatec.chemlab.app;

import de.daltatec.chemlab.core.Dataset;

import java.util.Random;

/**
 * Synthetic three-class dataset (24 samples per class, 50 channels) in which
 * each class has a few channels raised above the baseline.
 */
public final class SampleData {

    public static Dataset createSampleDataset() {
        int samplesPerClass = 24;
        int classCount = 3;
        int channelCount = 50;
        int totalSamples = samplesPerClass * classCount;
        // The fixed seed gives the same dataset on every run; changing the draw order changes
        // every value.
        Random random = new Random(7);

        double[][] data = new double[totalSamples][channelCount];
        String[] sampleIds = new String[totalSamples];
        String[] labels = new String[totalSamples];

        // GC-MS-style channel names: m/z and retention time.
        String[] channelNames = new String[channelCount];
        for (int j = 0; j < channelCount; j++) {
            // j=0 gives "M/z 60.0 / 0.80 s", j=49 gives "M/z 241.3 / 0.92 s". Retention times
            // repeat every 12 channels. The default locale decides the decimal separator.
            channelNames[j] = String.format("M/z %.1f / %.2f s", 60 + 3.7 * j, 0.8 + 0.12 * (j % 12));
        }
        String[] classNames = {"Class 1", "Class 2", "Class 3"};
        for (int c = 0; c < classCount; c++) {
            for (int i = 0; i < samplesPerClass; i++) {
                // Rows are grouped by class: class 0 occupies rows 0-23, class 2 rows 48-71; ids
                // run from S1 to S72.
                int row = c * samplesPerClass + i;
                labels[row] = classNames[c];
                sampleIds[row] = "S" + (row + 1);
                for (int j = 0; j < channelCount; j++) {
                    data[row][j] = 5.0 + random.nextGaussian();
                }
                // Each class gets 4 "diagnostic" channels centered higher
                // than the baseline.
                for (int j = c * 4; j < c * 4 + 4; j++) {
                    data[row][j] += 6.0 + random.nextGaussian() * 0.8;
                }
                // Adds a smaller shift on channel 40, 41 or 42, depending on the class.
                data[row][40 + c] += 3.0 + random.nextGaussian() * 0.6;
            }
        }
        return new Dataset(data, channelNames, sampleIds, labels);
    }
}
