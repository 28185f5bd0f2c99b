package de.daltatec.chemlab.ui.explore;

import de.daltatec.chemlab.common.ParamSpec;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.util.StringConverter;

/**
 * An editor for a list of {@link ParamSpec}s: one labelled control per spec (spinner for INT and
 * DOUBLE, combo box for ENUM, check box for BOOLEAN), with the description as tooltip.
 *
 * <p>Values are kept as {@link Integer}, {@link Double}, {@link String} and {@link Boolean}, the
 * types the runners cast them to; every edit is reported to the change callback.</p>
 */
public final class ParameterPanel {

    private final GridPane grid = new GridPane();
    private final Map<String, Object> values = new LinkedHashMap<>();
    /** Puts a value into the control of each parameter; the control's listener does the rest. */
    private final Map<String, Consumer<Object>> setters = new LinkedHashMap<>();
    private final BiConsumer<String, Object> onChange;

    public ParameterPanel(List<ParamSpec> specs, BiConsumer<String, Object> onChange) {
        this.onChange = onChange;
        grid.setHgap(12);
        grid.setVgap(8);
        grid.setPadding(new Insets(4, 0, 4, 0));
        int row = 0;
        for (ParamSpec spec : specs) {
            Label label = new Label(spec.getLabel());
            Control control = createControl(spec);
            String description = spec.getDescription();
            if (description != null && !description.isBlank()) {
                label.setTooltip(new Tooltip(description));
                control.setTooltip(new Tooltip(description));
            }
            grid.addRow(row++, label, control);
        }
    }

    public Node getNode() {
        return grid;
    }

    /** A copy of the current values, keyed by parameter name. */
    public Map<String, Object> getValues() {
        return new LinkedHashMap<>(values);
    }

    /**
     * Shows a value in the parameter's control (numbers are converted to the spec's type) and
     * reports it like an edit. Unknown names and null values are ignored.
     */
    public void setValue(String name, Object value) {
        Consumer<Object> setter = setters.get(name);
        if (setter != null && value != null) {
            setter.accept(value);
        }
    }

    private Control createControl(ParamSpec spec) {
        String name = spec.getName();
        Object initial = spec.getDefaultValue();
        switch (spec.getType()) {
            case INT -> {
                int start = initial instanceof Number n ? n.intValue() : (int) spec.getMin();
                Spinner<Integer> spinner = new Spinner<>((int) spec.getMin(), (int) spec.getMax(), start,
                        Math.max(1, (int) spec.getStep()));
                spinner.setEditable(true);
                values.put(name, spinner.getValue());
                spinner.valueProperty().addListener((o, a, v) -> changed(name, v));
                // Clamped first: the factory would show an out-of-range value before correcting it.
                setters.put(name, v -> spinner.getValueFactory().setValue(
                        (int) Math.max(spec.getMin(), Math.min(spec.getMax(), ((Number) v).intValue()))));
                spinner.setPrefWidth(120);
                return spinner;
            }
            case DOUBLE -> {
                double start = initial instanceof Number n ? n.doubleValue() : spec.getMin();
                SpinnerValueFactory.DoubleSpinnerValueFactory factory =
                        new SpinnerValueFactory.DoubleSpinnerValueFactory(spec.getMin(), spec.getMax(), start,
                                spec.getStep() > 0 ? spec.getStep() : 0.1);
                factory.setConverter(new PlainDoubleConverter(factory));
                Spinner<Double> spinner = new Spinner<>(factory);
                spinner.setEditable(true);
                values.put(name, spinner.getValue());
                spinner.valueProperty().addListener((o, a, v) -> changed(name, v));
                setters.put(name, v -> factory.setValue(
                        Math.max(spec.getMin(), Math.min(spec.getMax(), ((Number) v).doubleValue()))));
                spinner.setPrefWidth(120);
                return spinner;
            }
            case ENUM -> {
                ComboBox<String> combo = new ComboBox<>();
                combo.getItems().setAll(spec.getChoices());
                combo.setValue(initial != null ? initial.toString()
                        : spec.getChoices().isEmpty() ? null : spec.getChoices().get(0));
                values.put(name, combo.getValue());
                combo.valueProperty().addListener((o, a, v) -> changed(name, v));
                setters.put(name, v -> combo.setValue(v.toString()));
                return combo;
            }
            default -> {
                CheckBox check = new CheckBox();
                check.setSelected(Boolean.TRUE.equals(initial));
                values.put(name, check.isSelected());
                check.selectedProperty().addListener((o, a, v) -> changed(name, v));
                setters.put(name, v -> check.setSelected(Boolean.TRUE.equals(v)));
                return check;
            }
        }
    }

    private void changed(String name, Object value) {
        values.put(name, value);
        if (onChange != null) {
            onChange.accept(name, value);
        }
    }

    /**
     * Shows doubles without rounding (the default converter keeps two decimals, which would turn
     * a tolerance of 1e-4 into 0); unparsable text keeps the previous value.
     */
    private static final class PlainDoubleConverter extends StringConverter<Double> {
        private final SpinnerValueFactory<Double> factory;

        PlainDoubleConverter(SpinnerValueFactory<Double> factory) {
            this.factory = factory;
        }

        @Override
        public String toString(Double value) {
            return value == null ? "" : BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
        }

        @Override
        public Double fromString(String text) {
            try {
                return Double.parseDouble(text.trim().replace(',', '.'));
            } catch (NumberFormatException | NullPointerException e) {
                return factory.getValue();
            }
        }
    }
}
