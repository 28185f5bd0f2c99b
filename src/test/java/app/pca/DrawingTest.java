package app.pca;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.image.PixelReader;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/** What a capture records of a laid-out scene: placed shapes, texts, clipped and faded, and canvases. */
class DrawingTest {

    @Test
    void captureRecordsPlacedShapesTextsClipsAndCanvasSnapshots() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // The toolkit was started by another test class.
        }
        // Closing a test's stage must not end the toolkit for the tests after it.
        Platform.setImplicitExit(false);
        CompletableFuture<Drawing> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                Rectangle box = new Rectangle(10, 20, 30, 40);
                box.setFill(Color.BLUE);
                Text text = new Text(5, 15, "Peak");
                Pane group = new Pane(box, text);
                group.setLayoutX(100);
                group.setOpacity(0.5);
                group.setClip(new Rectangle(0, 0, 25, 100));
                Canvas canvas = new Canvas(40, 20);
                canvas.getGraphicsContext2D().setFill(Color.RED);
                canvas.getGraphicsContext2D().fillRect(0, 0, 20, 20);
                canvas.getGraphicsContext2D().setFill(Color.LIME);
                canvas.getGraphicsContext2D().fillRect(20, 0, 20, 20);
                canvas.relocate(200, 50);
                Pane root = new Pane(group, canvas);
                Stage stage = new Stage();
                stage.setScene(new Scene(root, 300, 200));
                stage.show();
                result.complete(Drawing.capture(root));
                stage.close();
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        Drawing drawing = result.get(30, TimeUnit.SECONDS);
        assertEquals(300, drawing.width(), 0.0);

        Drawing.PathItem box = (Drawing.PathItem) drawing.items().stream()
                .filter(i -> i instanceof Drawing.PathItem p && Color.BLUE.equals(p.fill())).findFirst().orElseThrow();
        // The rectangle's corner moves with its parent's layout position.
        assertEquals('M', box.segments().get(0).type());
        assertEquals(110, box.segments().get(0).coords()[0], 1e-9);
        assertEquals(20, box.segments().get(0).coords()[1], 1e-9);
        assertEquals(0.5, box.opacity(), 1e-9);
        assertNotNull(box.clip());
        assertEquals(100, box.clip().segments().get(0).coords()[0], 1e-9);

        Drawing.TextItem text = (Drawing.TextItem) drawing.items().stream()
                .filter(i -> i instanceof Drawing.TextItem).findFirst().orElseThrow();
        assertEquals("Peak", text.text());
        // The default text origin is the baseline, so the recorded origin is the node's x/y.
        assertEquals(105, text.x(), 1e-6);
        assertEquals(15, text.y(), 1e-6);
        assertSame(box.clip(), text.clip());

        Drawing.ImageItem canvas = (Drawing.ImageItem) drawing.items().stream()
                .filter(i -> i instanceof Drawing.ImageItem).findFirst().orElseThrow();
        assertEquals(40, canvas.width(), 0.0);
        assertEquals(200, canvas.transform().getTx(), 1e-9);
        assertEquals(50, canvas.transform().getTy(), 1e-9);
        // The snapshot holds the canvas itself: red on its left half, green on its right.
        PixelReader pixels = canvas.image().getPixelReader();
        double w = canvas.image().getWidth();
        assertEquals(Color.RED, pixels.getColor((int) (w * 0.25), 5));
        assertEquals(Color.LIME, pixels.getColor((int) (w * 0.75), 5));
    }
}
