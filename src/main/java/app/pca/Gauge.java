package app.pca;

import de.daltatec.chemlab.assistant.TrafficLight;

import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.StrokeLineCap;

/**
 * A round score gauge (0–100) with the score and its grade in the middle, as used for a model's
 * overall quality.
 */
public class Gauge extends StackPane {

    /** The gauge opens at the bottom; the track spans this many degrees. */
    private static final double SWEEP = 270;
    private static final double RADIUS = 52;

    private final Arc value = new Arc(0, 0, RADIUS, RADIUS, 225, 0);
    private final Label scoreLabel = new Label("–");
    private final Label gradeLabel = new Label("");

    public Gauge() {
        getStyleClass().add("gauge");
        Arc track = new Arc(0, 0, RADIUS, RADIUS, 225, -SWEEP);
        styleArc(track);
        track.setStroke(Color.web("#CBD5E1"));
        track.getStyleClass().add("gauge-track");
        styleArc(value);
        value.getStyleClass().add("gauge-value");

        scoreLabel.getStyleClass().add("gauge-score");
        scoreLabel.setStyle("-fx-font-size: 24px; -fx-font-weight: bold;");
        gradeLabel.getStyleClass().add("text-muted");
        VBox text = new VBox(0, scoreLabel, gradeLabel);
        text.setAlignment(javafx.geometry.Pos.CENTER);

        // Both arcs share one centre, so they are stacked in a pane of the full circle's size.
        StackPane arcs = new StackPane(track, value);
        arcs.setMinSize(2 * RADIUS + 12, 2 * RADIUS + 12);
        arcs.setMaxSize(2 * RADIUS + 12, 2 * RADIUS + 12);
        getChildren().addAll(arcs, text);
        setMinSize(2 * RADIUS + 16, 2 * RADIUS + 16);
    }

    private static void styleArc(Arc arc) {
        arc.setType(ArcType.OPEN);
        arc.setFill(null);
        arc.setStrokeWidth(10);
        arc.setStrokeLineCap(StrokeLineCap.ROUND);
        // The arc length changes with the score; without this the StackPane would re-centre it.
        arc.setManaged(false);
        arc.setLayoutX(RADIUS + 6);
        arc.setLayoutY(RADIUS + 6);
    }

    /**
     * Shows a score (clamped to 0–100) and its grade; the arc's length and colour follow the score.
     */
    public void setValue(int score, String grade) {
        int clamped = Math.max(0, Math.min(100, score));
        value.setLength(-SWEEP * clamped / 100.0);
        // Thirds of the scale map onto the traffic lights used elsewhere for verdicts.
        TrafficLight light = clamped >= 67 ? TrafficLight.GREEN
                : clamped >= 34 ? TrafficLight.YELLOW : TrafficLight.RED;
        value.setStroke(Color.web(light.hex()));
        scoreLabel.setText(Integer.toString(clamped));
        gradeLabel.setText(grade == null ? "" : grade);
    }
}
