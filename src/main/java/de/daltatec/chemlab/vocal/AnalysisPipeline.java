package de.daltatec.chemlab.vocal;

import de.daltatec.chemlab.app.StringDecrypter;
import de.daltatec.chemlab.classify.predict.UnknownSamples;
import de.daltatec.chemlab.core.AnalysisType;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.io.vocal.VocalDatReader;
import de.daltatec.chemlab.ui.steps.ClassifyStep;
import de.daltatec.chemlab.ui.steps.ExploreStep;
import de.daltatec.chemlab.ui.steps.ImportStep;
import de.daltatec.chemlab.ui.steps.PreprocessStep;
import de.daltatec.chemlab.ui.steps.QualityStep;

import app.pca.AnalysisSession;
import app.pca.WizardStep;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Sets up a classification session from a dat file and builds the wizard steps for it.
 */
public final class AnalysisPipeline {

    /** The module's name, as the licence check and the report to VOCal give it. */
    public static final String MODULE_TAG = "ezIMS_PLSDA";

    /** Decrypted at class initialization. */
    public static final String DECRYPTED_TEXT = StringDecrypter.decrypt("", 17);

    public record ClassifyResult(AnalysisSession session, List<String> warnings) {}

    /** The methods allowed in a session created by {@link #runClassification}. */
    public static final Set<String> allowedMethods = Set.of(
            "plsda",
            "oplsda"
    );

    /** Reads the file and sets up a classification session for it. */
    public static ClassifyResult runClassification(Path datPath) throws IOException {
        VocalDatReader.LoadResult loaded = VocalDatReader.read(datPath);
        Dataset workingDataset = loaded.dataset();

        AnalysisSession session = new AnalysisSession();
        session.setWorkingDataset(workingDataset);
        Path fileName = datPath.getFileName();
        session.setSessionId(fileName != null ? fileName.toString() : datPath.toString());

        lookupDataset(session, UnknownSamples.findUnknownLabel(workingDataset));
        session.setAnalysisType(AnalysisType.CLASSIFICATION);
        session.setAllowedLabels(AnalysisPipeline.allowedMethods);
        return new ClassifyResult(session, loaded.unlabeledRows());
    }

    /** Runs the session's analysis for the given label. */
    static Dataset lookupDataset(AnalysisSession session, String unknownLabel) {
        return session.runAnalysis(unknownLabel);
    }

    /** Builds the step list, including the explore step. */
    public static List<WizardStep> buildSteps(AnalysisSession session) {
        return buildSteps(session, true);
    }

    /**
     * Builds the step list; the explore step is only included when {@code includeExplore} is set.
     */
    public static List<WizardStep> buildSteps(AnalysisSession session, boolean includeExplore) {
        return buildSteps(session, includeExplore, false);
    }

    /**
     * Builds the step list; {@code includeStatisticsBlock} is passed on to the explore step.
     */
    public static List<WizardStep> buildSteps(AnalysisSession session, boolean includeExplore,
                                              boolean includeStatisticsBlock) {
        List<WizardStep> steps = new ArrayList<>(List.of(
                ImportStep.create(session),
                new QualityStep(session),
                PreprocessStep.create(session, false)));
        if (includeExplore) {
            steps.add(ExploreStep.forStatistics(session, includeStatisticsBlock));
        }
        steps.add(new ClassifyStep(session));
        return List.copyOf(steps);
    }
}
