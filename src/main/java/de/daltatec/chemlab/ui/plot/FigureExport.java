package de.daltatec.chemlab.ui.plot;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.chart.Chart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.stage.FileChooser;

import app.pca.DemoDialog;
import de.daltatec.chemlab.export.Table;
import de.daltatec.chemlab.export.TableExporter;

/**
 * UI-nahe Helfer zum Exportieren von Diagrammen — einzeln nutzbar oder als ganze
 * {@linkplain #createExportBar(Node, String, Supplier) Aktionsleiste} unter einem
 * Diagramm.
 *
 * <p>Das eigentliche Rendering übernimmt {@link de.daltatec.chemlab.export.FigureExporter};
 * diese Klasse kümmert sich um Dialoge, Fehlermeldungen und die
 * {@linkplain #toDataTable(Chart) Übersetzung} eines JavaFX-Diagramms
 * in eine exportierbare {@link Table} der dargestellten Werte.</p>
 */
public final class FigureExport {

	/**
	 * Erzeugt die Speichern-Leiste für ein Diagramm: „Save figure…“ (Raster/Vektor)
	 * sowie — sofern {@code dataSource} gesetzt ist — „Export data…“
	 * (CSV/TSV/Excel/JSON). In der Demo-Version sind alle Schaltflächen deaktiviert.
	 *
	 * @param target     Knoten, der als Bild exportiert wird (das Diagramm selbst)
	 * @param baseName   Vorschlag für den Dateinamen ohne Erweiterung
	 * @param dataSource liefert die Tabelle der dargestellten Werte; {@code null} blendet
	 *                   den Daten-Export aus
	 */
	public static Node createExportBar(Node target, String baseName, Supplier<Table> dataSource) {
		Button save = new Button("Save figure…");
		save.getStyleClass().add("btn-ghost");
		save.setTooltip(new Tooltip("Save this figure as PNG, JPEG, TIFF, BMP, PDF or SVG at a chosen size and resolution"));
		save.setOnAction(e -> saveFigure(target, baseName));
		HBox bar = new HBox(8, save);
		if (dataSource != null) {
			Button exportData = new Button("Export data…");
			exportData.getStyleClass().add("btn-ghost");
			exportData.setTooltip(new Tooltip("Save the values behind this figure as a table (CSV, TSV, Excel)"));
			exportData.setOnAction(e -> exportData(target, baseName, dataSource));
			bar.getChildren().add(exportData);
		}
		bar.setAlignment(Pos.CENTER_RIGHT);
		// Knöpfe nicht unter ihre bevorzugte Breite schrumpfen lassen
		bar.getChildren().forEach(b -> ((Region) b).setMinWidth(Region.USE_PREF_SIZE));
		bar.getStyleClass().add("figure-export-bar");
		bar.getProperties().put("exportTarget", target);
		// Buttons are disabled after the bar is built, so the demo layout matches the full
		// version.
		if (DemoDialog.isDemo()) bar.getChildren().forEach(b -> b.setDisable(true));
		return bar;
	}

	/** Öffnet den Abbildungs-Exportdialog und exportiert {@code target} mit den gewählten Einstellungen. */
	public static void saveFigure(Node target, String baseName) {
		if (DemoDialog.showDemoNotice()) return;
		FigureSaveDialog.SaveResult request = FigureSaveDialog.showSaveFigureDialog(
				target, target.getScene() != null ? target.getScene().getWindow() : null, baseName);
		// A null result means the dialog was cancelled.
		if (request == null) {
			return;
		}
		try {
			de.daltatec.chemlab.export.FigureExporter.export(target, request.file(), request.settings());
		} catch (IOException | RuntimeException ex) {
			showError("Save failed", ex.getMessage());
		}
	}

	/** Holt die {@link Table} aus {@code dataSource} und zeigt den CSV/TSV/Excel/JSON-Dateidialog. */
	public static void exportData(Node owner, String baseName, Supplier<Table> dataSource) {
		if (DemoDialog.showDemoNotice()) return;
		Table table;
		// A failing supplier is reported in an alert and does not propagate out of the button
		// handler.
		try {
			table = dataSource.get();
		} catch (RuntimeException ex) {
			showError("Export failed", ex.getMessage());
			return;
		}
		// A null or empty table shows a message instead of opening a file dialog.
		if (table == null || table.rowCount() == 0) {
			showError("Nothing to export", "This figure has no plotted values to export.");
			return;
		}
		FileChooser chooser = new FileChooser();
		chooser.setTitle("Export plotted data");
		chooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter("CSV (*.csv)", "*.csv"),
				new FileChooser.ExtensionFilter("Tab-separated (*.tsv)", "*.tsv"),
				new FileChooser.ExtensionFilter("Excel (*.xlsx)", "*.xlsx"),
				new FileChooser.ExtensionFilter("JSON (*.json)", "*.json"));
		// The name is sanitized before ".csv" is appended. For example, baseName "pca" becomes
		// "pca_data.csv", and a null baseName gives "plot_data.csv".
		chooser.setInitialFileName(FigureSaveDialog.sanitizeFileName(
				baseName == null ? "plot_data" : baseName + "_data") + ".csv");
		File file = chooser.showSaveDialog(owner.getScene() != null ? owner.getScene().getWindow() : null);
		if (file == null) {
			return;
		}
		try {
			// The format is chosen by the file's extension, not by the selected filter.
			// Lower-casing with Locale.ROOT makes "DATA.TSV" match regardless of the user's
			// locale. Any other extension is written as comma-separated CSV.
			String name = file.getName().toLowerCase(Locale.ROOT);
			if (name.endsWith(".tsv")) TableExporter.writeCsv(file, table, '\t');
			else if (name.endsWith(".xlsx")) TableExporter.writeExcel(file, List.of(table));
			else if (name.endsWith(".json")) TableExporter.writeJson(file, List.of(table));
			else TableExporter.writeCsv(file, table);
		} catch (IOException | RuntimeException ex) {
			showError("Export failed", ex.getMessage());
		}
	}

	/**
	 * Übersetzt ein XY-Diagramm in eine {@link Table}: je Reihe Serie, X-Wert, Y-Wert.
	 * Diagramme ohne X/Y-Achsen (z.B. Kreisdiagramme) ergeben eine leere Tabelle — der Aufrufer
	 * sollte {@code rowCount()==0} prüfen.
	 */
	public static Table toDataTable(Chart chart) {
		String title = chart.getTitle() == null || chart.getTitle().isBlank()
				? "Plot data" : chart.getTitle();
		if (chart instanceof XYChart<?, ?> xyChart) {
			String xLabel = xyChart.getXAxis().getLabel() == null
					|| xyChart.getXAxis().getLabel().isBlank() ? "x" : xyChart.getXAxis().getLabel();
			String yLabel = xyChart.getYAxis().getLabel() == null
					|| xyChart.getYAxis().getLabel().isBlank() ? "y" : xyChart.getYAxis().getLabel();
			Table table = new Table(title, new String[] {"Series", xLabel, yLabel});
			for (XYChart.Series<?, ?> series : xyChart.getData()) {
				for (XYChart.Data<?, ?> point : series.getData()) {
					// This adds one row per data point. A series without a name contributes a null
					// series cell.
					table.addRow(series.getName(), toCellValue(point.getXValue()), toCellValue(point.getYValue()));
				}
			}
			return table;
		}
		// A non-XY chart yields a single "Value" column with no rows.
		return new Table(title, new String[] {"Value"});
	}

	private static Object toCellValue(Object axisValue) {
		// Numbers are widened to double, so Integer 3 becomes 3.0. Category values turn into text,
		// and a null value becomes "null".
		return axisValue instanceof Number number ? number.doubleValue() : String.valueOf(axisValue);
	}

	private static void showError(String header, String message) {
		Alert alert = new Alert(Alert.AlertType.ERROR);
		alert.setHeaderText(header);
		// Exceptions may carry a null message, which would otherwise leave the alert blank.
		alert.setContentText(message == null ? "Unknown error." : message);
		alert.showAndWait();
	}
}
