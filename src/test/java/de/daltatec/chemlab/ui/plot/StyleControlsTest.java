/*
 * Builds the plot style pane for the "scores" plot on the FX thread. It edits the pane's title and
 * axis-label fields and its Grid and Axis labels check boxes, then reads the results back through
 * PlotStyler. Edits travel through the shared PlotStyle, which notifies its listeners, and
 * PlotStyler reads the stored texts per plot kind or applies the flags to a chart. Nodes are found
 * by walking the pane's content and matching prompt text or check box text.
 */
package de.daltatec.chemlab.ui.plot;

import de.daltatec.chemlab.ui.steps.FxSteps;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StyleControlsTest {

    @Test
    void customTitleAndAxisLabelsReachThePlots() throws Exception {
        FxSteps.startToolkit();
        PlotStyle style = new PlotStyle();
        // A one-element array lets the listener lambda increment a counter it could not reassign.
        int[] refreshes = {0};
        style.addListener(() -> refreshes[0]++);
        FxSteps.onFx(() -> {
            TitledPane pane = StyleControls.buildStylePane(style, true, "scores");
            List<Node> nodes = new ArrayList<>();
            collectNodes(pane.getContent(), nodes);
            // The label fields are told apart from other text fields by their "automatic" prompt,
            // and the list keeps them in layout order.
            List<TextField> labels = nodes.stream()
                    .filter(n -> n instanceof TextField f && "automatic".equals(f.getPromptText()))
                    .map(TextField.class::cast).toList();
            // Title, X, Y and (for scores) Z.
            assertEquals(4, labels.size());
            labels.get(0).setText("My scores");
            labels.get(1).setText("t1");
            labels.get(2).setText("t2");
            labels.get(3).setText("t3");
            return null;
        });
        // Each getter returns the text typed for that plot kind, or the fallback argument when
        // none was set.
        assertEquals("My scores", PlotStyler.getTitleOr(style, "scores", "PCA Scores"));
        assertEquals("t1", PlotStyler.getXLabelOr(style, "scores", "PC1"));
        assertEquals("t2", PlotStyler.getYLabelOr(style, "scores", "PC2"));
        assertEquals("t3", PlotStyler.getZLabelOr(style, "scores", "PC3"));
        // Other plot kinds keep their automatic texts.
        assertEquals("Loadings", PlotStyler.getTitleOr(style, "loadings", "Loadings"));
        // Each of the four setText calls notified the style's listeners once.
        assertEquals(4, refreshes[0]);
    }

    @Test
    void theGridAndAxisLabelBoxesEachSwitchTheirOwnPart() throws Exception {
        FxSteps.startToolkit();
        PlotStyle style = new PlotStyle();
        FxSteps.onFx(() -> {
            List<Node> nodes = new ArrayList<>();
            collectNodes(StyleControls.buildStylePane(style, true, "scores").getContent(), nodes);
            NumberAxis x = new NumberAxis();
            x.setLabel("x");
            LineChart<Number, Number> chart = new LineChart<>(x, new NumberAxis());
            // Unchecking Grid stores the change in the style; it reaches the chart only when
            // applyStyle runs.
            checkBox(nodes, "Grid").setSelected(false);
            PlotStyler.applyStyle(chart, style);
            assertFalse(chart.isHorizontalGridLinesVisible());
            // Axis labels is still checked, so applyStyle keeps the label the axis already had.
            assertEquals("x", x.getLabel());
            checkBox(nodes, "Grid").setSelected(true);
            checkBox(nodes, "Axis labels").setSelected(false);
            PlotStyler.applyStyle(chart, style);
            // Re-checking Grid restores the grid lines even though the axis-label flag changed in
            // the same pass.
            assertTrue(chart.getVerticalGridLinesVisible());
            // With Axis labels unchecked, applyStyle clears the axis label to null.
            assertNull(x.getLabel());
            return null;
        });
    }

    /**
     * Returns the first check box whose text matches exactly, and throws if none does.
     */
    private static CheckBox checkBox(List<Node> nodes, String text) {
        return nodes.stream().filter(n -> n instanceof CheckBox box && text.equals(box.getText()))
                .map(CheckBox.class::cast).findFirst().orElseThrow();
    }

    /**
     * Collects the node and all its descendants depth first, parents before children.
     */
    private static void collectNodes(Node node, List<Node> out) {
        out.add(node);
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                collectNodes(child, out);
            }
        }
    }
}
