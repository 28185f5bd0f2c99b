package de.daltatec.chemlab.ui.plot;

import de.daltatec.chemlab.ui.steps.FxSteps;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class StyleControlsTest {

    @Test
    void customTitleAndAxisLabelsReachThePlots() throws Exception {
        FxSteps.startToolkit();
        PlotStyle style = new PlotStyle();
        int[] refreshes = {0};
        style.addListener(() -> refreshes[0]++);
        FxSteps.onFx(() -> {
            TitledPane pane = StyleControls.buildStylePane(style, true, "scores");
            List<TextField> fields = new ArrayList<>();
            collectTextFields(pane.getContent(), fields);
            List<TextField> labels = fields.stream()
                    .filter(f -> "automatic".equals(f.getPromptText())).toList();
            // Title, X, Y and (for scores) Z.
            assertEquals(4, labels.size());
            labels.get(0).setText("My scores");
            labels.get(1).setText("t1");
            labels.get(2).setText("t2");
            labels.get(3).setText("t3");
            return null;
        });
        assertEquals("My scores", PlotStyler.getTitleOr(style, "scores", "PCA Scores"));
        assertEquals("t1", PlotStyler.getXLabelOr(style, "scores", "PC1"));
        assertEquals("t2", PlotStyler.getYLabelOr(style, "scores", "PC2"));
        assertEquals("t3", PlotStyler.getZLabelOr(style, "scores", "PC3"));
        // Other plot kinds keep their automatic texts.
        assertEquals("Loadings", PlotStyler.getTitleOr(style, "loadings", "Loadings"));
        assertEquals(4, refreshes[0]);
    }

    private static void collectTextFields(Node node, List<TextField> out) {
        if (node instanceof TextField field) {
            out.add(field);
        } else if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                collectTextFields(child, out);
            }
        }
    }
}
