package app.pca;

import de.daltatec.chemlab.assistant.TrafficLight;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * A small stat card: a caption, a large value and, when a traffic light is given, a coloured
 * status dot; an optional message explains the value underneath.
 */
public class MetricCard extends VBox {

    /** A card without a message; {@code light} may be {@code null} for a neutral card. */
    public MetricCard(String title, String value, TrafficLight light) {
        this(title, value, light, null);
    }

    /**
     * A card with a message line; {@code light} and {@code message} may be {@code null}.
     */
    public MetricCard(String title, String value, TrafficLight light, String message) {
        super(4);
        getStyleClass().add("metric-card");

        Label caption = new Label(title);
        caption.getStyleClass().add("metric-label");
        caption.setWrapText(true);

        Label valueLabel = new Label(value);
        valueLabel.getStyleClass().add("metric-value");
        valueLabel.setStyle("-fx-font-size: 20px; -fx-font-weight: bold;");

        HBox valueRow = new HBox(8, valueLabel);
        valueRow.setAlignment(Pos.CENTER_LEFT);
        if (light != null) {
            // The status travels as both the dot's colour and its glyph, so it still reads
            // without the stylesheet or colour vision.
            Label dot = new Label(TrafficLightChips.symbol(light));
            dot.getStyleClass().add(TrafficLightChips.dotStyleClass(light));
            dot.setStyle("-fx-text-fill: " + light.hex() + ";");
            dot.setMinWidth(Region.USE_PREF_SIZE);
            valueRow.getChildren().add(dot);
            getStyleClass().add(TrafficLightChips.chipStyleClass(light));
        }
        getChildren().addAll(caption, valueRow);

        if (message != null && !message.isBlank()) {
            Label messageLabel = new Label(message);
            messageLabel.getStyleClass().add("text-muted");
            messageLabel.setWrapText(true);
            getChildren().add(messageLabel);
        }
        setMinWidth(150);
        setPrefWidth(190);
        setMaxWidth(240);
        setStyle("-fx-padding: 10 14 10 14;");
    }
}
