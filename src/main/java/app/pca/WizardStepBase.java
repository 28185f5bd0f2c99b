package app.pca;

import java.io.IOException;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;

/**
 * Base class that captures the boilerplate of a wizard step — the id, title
 * and description, a lazily-built view node, and the complete/applicable
 * flags — so each step only implements {@link #createView()} and calls
 * {@link #setComplete(boolean)} when its state changes.
 *
 * <p>The {@code applicable} property (default {@code true}) decides whether the
 * {@link Wizard} navigates to the step — see {@link WizardStep#applicableProperty()}.
 */
public abstract class WizardStepBase implements WizardStep {

    /** The shared analysis session. */
    public final AnalysisSession context;

    private final String id;
    private final String title;
    private final String description;
    private final BooleanProperty complete = new SimpleBooleanProperty(false);
    private final BooleanProperty applicable = new SimpleBooleanProperty(true);
    private String hint = "";

    private Node view;

    protected WizardStepBase(AnalysisSession context, String id, String title, String description) {
        this.context = context;
        this.id = id;
        this.title = title;
        this.description = description;
    }

    @Override public String getId() { return id; }
    @Override public String getTitle() { return title; }
    public String getDescription() { return description; }

    @Override
    public ReadOnlyBooleanProperty completeProperty() {
        return complete;
    }

    @Override
    public Node getView() {
        // The view is built on first request, not in the constructor, so subclass fields are
        // already set when createView runs. Later calls return the same node.
        if (view == null) {
            view = createView();
        }
        return view;
    }

    /** Build the step's view. Called once, lazily — see {@link #getView()}. */
    protected abstract Node createView();

    /** Set or clear the step's completeness. */
    protected void setComplete(boolean value) {
        // Throws once bindComplete has been used, because a bound JavaFX property cannot be set.
        complete.set(value);
    }

    /** Derive this step's completeness from an existing boolean source. */
    protected void bindComplete(ObservableValue<? extends Boolean> source) {
        complete.bind(source);
    }

    @Override public ReadOnlyBooleanProperty applicableProperty() { return applicable; }
    @Override public String getHint() { return hint; }

    /** Derive applicability from an observable condition and set the step's hint
     * ({@code null} becomes empty). */
    protected void bindApplicable(ObservableValue<? extends Boolean> source, String hint) {
        applicable.bind(source);
        // The hint is a plain field, so it changes only when bindApplicable is called again.
        this.hint = hint == null ? "" : hint;
    }

    /**
     * Load a JavaFX layout (FXML) from a resource relative to this class, with {@code this}
     * step as the controller.
     */
    protected Node loadFxml(String resourcePath) {
        // getClass() resolves the path relative to the concrete subclass's package, not this base
        // class.
        FXMLLoader loader = new FXMLLoader(getClass().getResource(resourcePath));
        // The layouts name no fx:controller (a controller factory is only asked for one), so the
        // step is set as the controller directly: its @FXML fields and handlers are injected.
        loader.setController(this);
        try {
            return loader.load();
        } catch (IOException e) {
            // The exception is wrapped as unchecked so createView implementations need not declare
            // IOException.
            throw new IllegalStateException("Could not load FXML layout: " + resourcePath, e);
        }
    }
}
