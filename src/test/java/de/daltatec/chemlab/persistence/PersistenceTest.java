/*
 * Saves and reloads the persistence formats in a temporary directory. A trained model file must
 * predict exactly as the in-memory pipeline did and must refuse a file with one bit changed. The
 * runs file must be stored sealed but still read older plain JSON. A pipeline file must keep step
 * parameters and drop, with a warning, any step whose method is unknown.
 */
package de.daltatec.chemlab.persistence;

import de.daltatec.chemlab.app.SampleData;
import de.daltatec.chemlab.classify.ClassifierModel;
import de.daltatec.chemlab.classify.methods.LdaFactory;
import de.daltatec.chemlab.classify.predict.PredictionResult;
import de.daltatec.chemlab.classify.predict.TrainedPipeline;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.core.ResultRecord;
import de.daltatec.chemlab.engine.CancellableProgress;
import de.daltatec.chemlab.preprocessing.PipelineStep;
import de.daltatec.chemlab.preprocessing.PreprocessingCatalog;
import de.daltatec.chemlab.preprocessing.Transformer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Model, runs and pipeline files written and read back. */
class PersistenceTest {

    @TempDir
    Path dir;

    /**
     * Builds a step from its catalogue id; orElseThrow fails the test at once if the id is
     * unknown.
     */
    private static PipelineStep step(String id) {
        return new PipelineStep(PreprocessingCatalog.findById(id).orElseThrow());
    }

    @Test
    void savedModelPredictsAsBeforeAndATamperedFileIsRefused() throws Exception {
        Dataset data = SampleData.createSampleDataset();
        Transformer snv = step("snv").buildTransformer();
        // SNV is fitted on the full data first, so LDA trains on the transformed values. The
        // TrainedPipeline below gets the same fitted transformer to replay before the model.
        Dataset prepared = snv.fit(data);
        ClassifierModel model = LdaFactory.create().getTrainer().train(prepared, Map.of(), CancellableProgress.NONE);
        TrainedPipeline pipeline = new TrainedPipeline(data.getFeatureNames(), List.of(snv), null, model);
        Path file = dir.resolve("model.clab");
        // The saved record carries the fitted transformer list and the trained model itself. On
        // load, toPipeline rebuilds a pipeline from them.
        ModelFiles.save(file, new SavedModel("1.0", 0L, "lda", "LDA", data.getFeatureNames(), List.of(snv),
                snv.describe(), model, model.classNames(), "", Map.of(), Map.of(), "4-fold"));

        PredictionResult before = pipeline.predict(data);
        PredictionResult after = ModelFiles.load(file).toPipeline().predict(data);
        // Each sample must keep its name, label and probability to within 1e-12. That holds only
        // if the file keeps the fitted state, not just the settings.
        for (int i = 0; i < data.sampleCount(); i++) {
            ResultRecord a = before.predictions().get(i);
            ResultRecord b = after.predictions().get(i);
            assertEquals(data.getSampleNames()[i], b.sampleName());
            assertEquals(a.label(), b.label());
            assertEquals(a.probability(), b.probability(), 1e-12);
        }
        // Also checks that the first training sample is predicted as its own label.
        assertEquals(data.getLabels()[0], after.predictions().get(0).label());

        byte[] bytes = Files.readAllBytes(file);
        // One bit is flipped in the middle of the file. Loading must detect it as a
        // PersistenceException rather than return a changed model.
        bytes[bytes.length / 2] ^= 0x10;
        Files.write(file, bytes);
        assertThrows(PersistenceException.class, () -> ModelFiles.load(file));
    }

    @Test
    void runsFileIsSealedAndStillReadsLegacyPlainJson() throws Exception {
        Path sealed = dir.resolve("runs.clab");
        // The non-ASCII note checks that the text survives a UTF-8 round trip.
        String json = "{\"version\":1,\"runs\":[{\"note\":\"Grüße\"}]}";
        RunsFile.save(sealed, json);
        RunsFile.LoadedRuns loaded = RunsFile.load(sealed);
        assertEquals(json, loaded.text());
        assertFalse(loaded.plain());
        // The word "runs" from the JSON must not appear in the saved bytes, so the content is not
        // stored as readable text.
        assertFalse(new String(Files.readAllBytes(sealed), StandardCharsets.UTF_8).contains("runs"));

        Path legacy = dir.resolve("legacy.json");
        // A legacy file that starts with a byte order mark still loads. The mark is stripped and
        // the file is reported as plain.
        Files.writeString(legacy, "\uFEFF" + json);
        assertTrue(RunsFile.load(legacy).plain());
        assertEquals(json, RunsFile.load(legacy).text());

        Path other = dir.resolve("other.txt");
        // Text that is neither sealed nor JSON is refused.
        Files.writeString(other, "name;value");
        assertThrows(PersistenceException.class, () -> RunsFile.load(other));
    }

    @Test
    void pipelineFileKeepsStepsAndParametersAndSkipsUnknownMethods() throws Exception {
        PipelineStep smoothing = step("savgol");
        // The window is moved off its default, so the reloaded value shows that the parameter was
        // written and not just re-defaulted.
        smoothing.setParameter("window", 11);
        Path file = dir.resolve("pipeline.json");
        PipelineIo.save(file.toFile(), "My pipeline", List.of(step("snv"), smoothing));

        PipelineIo.LoadedPipeline loaded = PipelineIo.load(file.toFile());
        assertEquals("My pipeline", loaded.name());
        assertEquals(List.of("snv", "savgol"), loaded.steps().stream().map(s -> s.getMethod().getName()).toList());
        assertEquals(11, loaded.steps().get(1).getParameter("window"));
        assertTrue(loaded.warnings().isEmpty());

        // Swapping the snv id for an unknown one leaves one loadable step and one warning; the
        // whole load does not fail.
        Files.writeString(file, Files.readString(file).replace("\"snv\"", "\"no_such_method\""));
        PipelineIo.LoadedPipeline partial = PipelineIo.load(file.toFile());
        assertEquals(1, partial.steps().size());
        assertEquals(1, partial.warnings().size());
    }
}
