/*
 * Drives the Explore method registry the way the Explore step does. For each registered method it
 * takes parameter values from a ParameterPanel, runs the method on the sample dataset, builds a
 * RunRecord, and renders every view into a shown stage. The view must lay out at least one chart,
 * canvas or table. JavaFX work goes through onFx, while the runners are called directly on the
 * test thread. A second test gives k-means and GMM a progress listener that is cancelled from the
 * start and expects the run to end by throwing the cancellation exception.
 */
package de.daltatec.chemlab.ui.explore;

import app.pca.AnalysisSession;
import de.daltatec.chemlab.app.SampleData;
import de.daltatec.chemlab.core.Dataset;
import de.daltatec.chemlab.engine.ComputationCancelledException;
import de.daltatec.chemlab.explore.AnalysisMethod;
import de.daltatec.chemlab.explore.AnalysisOutput;
import de.daltatec.chemlab.explore.MethodRegistry;
import de.daltatec.chemlab.explore.ProgressListener;
import de.daltatec.chemlab.explore.ResultView;
import de.daltatec.chemlab.explore.RunRecord;
import de.daltatec.chemlab.ui.explore.views.UnivariateStatsView;
import de.daltatec.chemlab.ui.explore.views.VolcanoAnalysis;
import de.daltatec.chemlab.ui.steps.FxSteps;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.chart.Chart;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import static de.daltatec.chemlab.ui.steps.FxSteps.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The Explore registry as the step uses it: every method runs on the sample data and renders. */
class ExploreFactoryTest {

    @Test
    void everyRegisteredMethodRunsAndItsViewRenders() throws Exception {
        // The JavaFX toolkit must be running before onFx or any Stage is used.
        FxSteps.startToolkit();
        Dataset dataset = SampleData.createSampleDataset();
        AnalysisSession session = new AnalysisSession();
        // The registry is built from a session that already holds the dataset, since some methods
        // may read it when they are created.
        session.setBaseDataset(dataset);
        MethodRegistry registry = ExploreFactory.create(session);

        // The registered ids must match this set exactly, so adding or removing a method means
        // updating the list.
        assertEquals(Set.of("pca", "kpca", "ica", "tsne", "umap", "hca", "kmeans", "dbscan", "optics",
                        "gmm", "spectral", "outliers", "correlation", "distributions", "univariate", "volcano"),
                registry.all().stream().map(AnalysisMethod::getId).collect(Collectors.toSet()));

        // A shown stage of 1000 × 700 gives the views a real scene to lay out in, which the plot
        // count after layout depends on.
        Stage stage = onFx(() -> {
            Stage s = new Stage();
            s.setScene(new Scene(new VBox(), 1000, 700));
            s.show();
            return s;
        });
        for (AnalysisMethod method : registry.all()) {
            // The parameter panel supplies the values, typed as the step hands them to the runner.
            Map<String, Object> params = onFx(() ->
                    new ParameterPanel(method.buildParameters(dataset), (k, v) -> { }).getValues());
            // The runner is called off the FX thread with a listener that never cancels.
            List<AnalysisOutput> outputs = method.getRunner().run(dataset, params, ProgressListener.NONE);
            RunRecord run = new RunRecord(method.getId(), method.getName(), params, dataset,
                    LocalTime.now(), Duration.ZERO, outputs);
            // Every method must produce findings, even if empty, for a finished run.
            assertNotNull(method.findings(run), method.getId());

            // The Statistics step shows these two through their customisable presenters.
            List<Callable<ResultView>> views = switch (method.getId()) {
                case "univariate" -> List.of(method::createView, UnivariateStatsView::createPanel);
                case "volcano" -> List.of(method::createView, VolcanoAnalysis::createPresenter);
                default -> List.of(method::createView);
            };
            for (Callable<ResultView> viewFactory : views) {
                int drawn = onFx(() -> {
                    ResultView view = viewFactory.call();
                    VBox content = new VBox();
                    for (ResultView.Section section : view.sections()) {
                        content.getChildren().add(section.node());
                    }
                    // The Export tab's content, for views that have one.
                    Node export = view.buildNode();
                    if (export != null) {
                        content.getChildren().add(export);
                    }
                    // The content becomes the scene root before render, so the rendered nodes are
                    // in a scene when CSS and layout run.
                    stage.getScene().setRoot(content);
                    view.render(run);
                    // CSS and layout are forced so that skins, such as a TableView's, create their
                    // children before counting.
                    content.applyCss();
                    content.layout();
                    // The count runs on the FX thread inside the same call, so the tree cannot
                    // change while it is walked.
                    return countPlots(content);
                });
                assertTrue(drawn > 0, method.getId() + " rendered no chart, canvas or table");
            }
        }
        // The stage is closed on the FX thread; returning null satisfies the Callable that onFx
        // takes.
        onFx(() -> {
            stage.close();
            return null;
        });
    }

    @Test
    void aCancelledClusteringSweepEndsTheRunAsCancelled() throws Exception {
        FxSteps.startToolkit();
        Dataset dataset = SampleData.createSampleDataset();
        MethodRegistry registry = ExploreFactory.create(new AnalysisSession());
        // The listener reports cancelled from the first check and ignores messages and progress.
        ProgressListener cancelled = new ProgressListener() {
            @Override
            public void onMessage(String message) {
            }

            @Override
            public void onProgress(double done, double total) {
            }

            @Override
            public boolean isCancelled() {
                return true;
            }
        };
        // Both clustering methods must notice the cancelled listener and end by throwing instead
        // of returning outputs.
        for (String id : List.of("kmeans", "gmm")) {
            AnalysisMethod method = registry.byId(id);
            Map<String, Object> params = onFx(() ->
                    new ParameterPanel(method.buildParameters(dataset), (k, v) -> { }).getValues());
            assertThrows(ComputationCancelledException.class,
                    () -> method.getRunner().run(dataset, params, cancelled), id);
        }
    }

    /** Charts, canvases (heatmaps, dendrograms) and tables in the laid-out content. */
    private static int countPlots(Node node) {
        // Each node that is a chart, canvas or table counts once, and the recursion also counts
        // matches nested inside it.
        int count = node instanceof Chart || node instanceof Canvas || node instanceof TableView<?> ? 1 : 0;
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                count += countPlots(child);
            }
        }
        return count;
    }
}
