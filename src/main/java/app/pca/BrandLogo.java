package app.pca;

import de.daltatec.chemlab.app.Theme;
import de.daltatec.chemlab.app.ThemeManager;

import java.io.InputStream;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.geometry.Pos;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

/**
 * The brand artwork at the top of the sidebar. It shows the light or the dark variant to suit the
 * current theme; missing art leaves a blank placeholder of the same size.
 */
public class BrandLogo extends StackPane {

    static final String LIGHT_ART = "/branding/logo-light.png";
    static final String DARK_ART = "/branding/logo-dark.png";
    private static final double WIDTH = 180;
    private static final double HEIGHT = 48;

    private final ImageView art = new ImageView();
    /** Held in a field: the theme property only keeps a weak reference to it. */
    private final ChangeListener<Theme> themeListener = (obs, old, now) -> showArt(now);

    public BrandLogo() {
        getStyleClass().add("brand-logo");
        art.setFitWidth(WIDTH);
        art.setFitHeight(HEIGHT);
        art.setPreserveRatio(true);
        art.setSmooth(true);
        Region placeholder = new Region();
        placeholder.setPrefSize(WIDTH, HEIGHT);
        getChildren().addAll(placeholder, art);
        setAlignment(Pos.CENTER_LEFT);
        ThemeManager.themeProperty().addListener(new WeakChangeListener<>(themeListener));
        showArt(ThemeManager.getTheme());
    }

    private void showArt(Theme theme) {
        art.setImage(load(theme != null && theme.darkLogo() ? DARK_ART : LIGHT_ART));
    }

    /** The image at {@code path}, or {@code null} when it is missing or unreadable. */
    private static Image load(String path) {
        try (InputStream in = BrandLogo.class.getResourceAsStream(path)) {
            return in == null ? null : new Image(in);
        } catch (Exception e) {
            return null;
        }
    }
}
