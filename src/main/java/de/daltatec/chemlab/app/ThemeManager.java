/*
 * Holds the current theme in an observable property seeded from user preferences, and keeps every
 * registered root node's style classes in step with it. At startup, applyCurrentTheme loads fonts
 * and sets the Primer light or dark user-agent stylesheet. applyThemeTo adds the app stylesheet
 * and theme class to a root and remembers that root weakly. setTheme stores the choice, swaps the
 * user-agent stylesheet and restyles each root that is still alive.
 */
package de.daltatec.chemlab.app;

import atlantafx.base.theme.PrimerDark;
import atlantafx.base.theme.PrimerLight;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Parent;

public final class ThemeManager {

    private static final Preferences prefs = Preferences.userNodeForPackage(ThemeManager.class);

    /**
     * Weak references let roots of closed windows be garbage-collected, and cleared entries are
     * pruned during setTheme's walk.
     */
    private static final List<WeakReference<Parent>> liveParents = new ArrayList<>();

    /**
     * This field must come after prefs, because loadStoredTheme reads prefs while this initialiser
     * runs.
     */
    private static final ObjectProperty<Theme> themeProperty = new SimpleObjectProperty<>(loadStoredTheme());

    private ThemeManager() {}

    public static Theme getTheme() {
        return themeProperty.get();
    }

    public static ObjectProperty<Theme> themeProperty() {
        return themeProperty;
    }

    /** Loads FontLoader's bundled fonts and applies the base User-Agent stylesheet. */
    public static void applyCurrentTheme() {
        FontLoader.loadFonts();
        applyUserAgentStylesheet(themeProperty.get());
    }

    /**
     * Applies the bundled chemlab.css onto {@code parent} and tracks it for
     * theme switching. Idempotent.
     */
    public static void applyThemeTo(Parent parent) {
        String stylesheet = ThemeManager.class.getResource("/css/chemlab.css").toExternalForm();
        if (!parent.getStylesheets().contains(stylesheet)) {
            parent.getStylesheets().add(stylesheet);
        }
        if (!parent.getStyleClass().contains("app-root")) {
            parent.getStyleClass().add("app-root");
        }
        updateStyleClass(parent, themeProperty.get());
        trackParent(parent);
    }

    public static void setTheme(Theme theme) {
        if (theme == null) {
            return;
        }
        themeProperty.set(theme);
        // If storing the choice fails, the error is ignored and the theme still applies for this
        // run.
        try {
            prefs.put("ui.theme", theme.name());
        } catch (Exception ignored) {
        }
        applyUserAgentStylesheet(theme);
        forEachLiveParent(parent -> updateStyleClass(parent, theme));
    }

    private static void applyUserAgentStylesheet(Theme theme) {
        // Only the dark flag picks the base stylesheet, so HIGH_CONTRAST gets PrimerDark while
        // BLUE and MINIMAL get PrimerLight.
        Application.setUserAgentStylesheet(theme.dark() ? new PrimerDark().getUserAgentStylesheet() : new PrimerLight().getUserAgentStylesheet());
    }

    private static void updateStyleClass(Parent parent, Theme theme) {
        // Removing every theme class first leaves exactly one on the root; switching from DARK to
        // BLUE, for example, removes theme-dark and adds theme-blue.
        for (Theme candidate : Theme.values()) {
            parent.getStyleClass().remove(candidate.styleClass());
        }
        if (!parent.getStyleClass().contains(theme.styleClass())) {
            parent.getStyleClass().add(theme.styleClass());
        }
    }

    private static synchronized void trackParent(Parent parent) {
        // Comparing by identity keeps a root that applyThemeTo receives repeatedly from being
        // tracked twice.
        for (WeakReference<Parent> reference : liveParents) {
            if (reference.get() == parent) {
                return;
            }
        }
        liveParents.add(new WeakReference<>(parent));
    }

    private static synchronized void forEachLiveParent(Consumer<Parent> consumer) {
        Iterator<WeakReference<Parent>> iterator = liveParents.iterator();
        while (iterator.hasNext()) {
            Parent parent = iterator.next().get();
            if (parent == null) {
                iterator.remove();
                continue;
            }
            consumer.accept(parent);
        }
    }

    private static Theme loadStoredTheme() {
        try {
            // A stored name that matches no constant, or a store that cannot be read, falls back
            // to LIGHT.
            return Theme.valueOf(prefs.get("ui.theme", Theme.LIGHT.name()));
        } catch (Exception e) {
            return Theme.LIGHT;
        }
    }
}
