package de.daltatec.chemlab.regress.methods;

import de.daltatec.chemlab.app.SampleData;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.regress.RegressorModel;
import de.daltatec.chemlab.regress.RegressorSpec;
import org.junit.jupiter.api.Test;

import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.assertTrue;

class RegressorCatalogTest {

    /** The sample table with a response that is a known linear function of two channels. */
    static Dataset linearTarget() {
        Dataset sample = SampleData.createSampleDataset();
        double[][] x = sample.getValues();
        String[] y = new String[x.length];
        for (int i = 0; i < x.length; i++) {
            y[i] = Double.toString(2.0 * x[i][0] - x[i][5] + 1.0);
        }
        return new Dataset(x, sample.getFeatureNames(), sample.getSampleNames(), y);
    }

    @Test
    void plsrFromTheCatalogFitsALinearRelation() throws Exception {
        Dataset data = linearTarget();
        RegressorSpec plsr = RegressorCatalog.allRegressors().stream()
                .filter(s -> s.getId().equals("plsr")).findFirst().orElseThrow();
        RegressorModel model = plsr.getTrainer().train(data, new HashMap<>(), null);

        double[][] x = data.getValues();
        double ssRes = 0, ssTot = 0, mean = 0;
        double[] y = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            y[i] = Double.parseDouble(data.getLabels()[i]);
            mean += y[i] / x.length;
        }
        for (int i = 0; i < x.length; i++) {
            double r = y[i] - model.predict(x[i]);
            ssRes += r * r;
            ssTot += (y[i] - mean) * (y[i] - mean);
        }
        assertTrue(1 - ssRes / ssTot > 0.95, "R² of PLSR on a linear target");
    }
}
