package de.daltatec.chemlab.app;

/**
 * The application's themes: display name, root style class and whether the
 * theme is dark.
 */
public enum Theme {
    /**
     * Style classes must stay distinct; updateStyleClass removes all of them before adding one.
     * Renaming a constant makes a stored theme name fall back to LIGHT.
     */
    LIGHT("Light", "theme-light", false),
    DARK("Dark", "theme-dark", true),
    HIGH_CONTRAST("High Contrast", "theme-contrast", true),
    BLUE("Blue Accent", "theme-blue", false),
    MINIMAL("Modern Minimal", "theme-minimal", false);

    private final String displayName;
    private final String styleClass;
    private final boolean dark;

    Theme(String displayName, String styleClass, boolean dark) {
        this.displayName = displayName;
        this.styleClass = styleClass;
        this.dark = dark;
    }

    public String displayName() {
        return displayName;
    }

    public String styleClass() {
        return styleClass;
    }

    public boolean dark() {
        return dark;
    }

    /** Whether the dark logo variant is used; same as {@link #dark()}. */
    public boolean darkLogo() {
        return dark;
    }
}
