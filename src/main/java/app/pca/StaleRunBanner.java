package app.pca;

import de.daltatec.chemlab.core.DatasetFingerprint;

import java.util.function.Function;

import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

/**
 * A warning strip above a step's results, shown while the selected run was computed on another
 * dataset than the one the session works on now (e.g. after re-importing or re-preprocessing).
 */
public class StaleRunBanner extends HBox {

    private final Label message = new Label(
            "⚠ This run was computed on a different dataset than the current one — its results "
                    + "may no longer apply. Run it again to refresh them.");

    public StaleRunBanner() {
        super(8);
        getStyleClass().add("banner-warning");
        setAlignment(Pos.CENTER_LEFT);
        message.setWrapText(true);
        getChildren().add(message);
        setShown(false);
    }

    /**
     * Watches {@code selected} and the session's datasets; the banner shows while the selected
     * run's fingerprint (read with {@code fingerprintOf}) is stale against the session's data.
     */
    public <T> void bind(AnalysisSession session, ObservableValue<T> selected,
                         Function<T, String> fingerprintOf) {
        Runnable update = () -> {
            T run = selected.getValue();
            setShown(run != null && DatasetFingerprint.isStale(
                    fingerprintOf.apply(run), session.getDataFingerprint()));
        };
        // Change listeners, not invalidation listeners: those fire again only after the value has
        // been read, and the base dataset is not read while a preprocessed one is set.
        selected.addListener((obs, old, now) -> update.run());
        // The compared dataset is the active one: the preprocessed dataset, else the base one.
        session.baseDatasetProperty().addListener((obs, old, now) -> update.run());
        session.selectedDatasetProperty().addListener((obs, old, now) -> update.run());
        update.run();
    }

    private void setShown(boolean shown) {
        setVisible(shown);
        setManaged(shown);
    }
}
