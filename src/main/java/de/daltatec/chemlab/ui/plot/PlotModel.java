package de.daltatec.chemlab.ui.plot;

import de.daltatec.chemlab.core.Dataset;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Model für beliebige Plots mit Highlight-Selection und gleichmäßigem Ausdünnen.
 * Performance-Vertrag:
 * <ul>
 *   <li>Für Datensätze mit mehr als {@code maxPoints} Punkten wird nur eine gleichmäßig
 *       verteilte Auswahl von {@code maxPoints} Punkten gezeichnet.</li>
 *   <li>Das Ausdünnen wird beim {@link #setDataset} und beim
 *       {@link #setMaxPointsAndResample} neu berechnet.</li>
 *   <li>Selektion ist eine Menge von Datensatz-Indizes (nicht Sample-Indizes).</li>
 * </ul>
 */
public class PlotModel {
	private final PlotStyle style = new PlotStyle();
	private final Set<Integer> selected = new LinkedHashSet<>();
	private final List<Runnable> dataListeners = new ArrayList<>();
	private final List<Runnable> selectionListeners = new ArrayList<>();

	private Dataset dataset;
	private int maxPoints = 2000;
	private int[] sampleIndices = new int[0];
	private boolean subsampled;

	public PlotStyle getStyle() { return style; }

	public Dataset getDataset() { return dataset; }
	/**
	 * Values below 50 are raised to 50. This alone does not resample; setMaxPointsAndResample does
	 * both.
	 */
	public void setMaxPoints(int max) { this.maxPoints = Math.max(50, max); }
	public void setDataset(Dataset dataset) {
		this.dataset = dataset;
		// Resampling runs before the listeners fire so they read indices for the new dataset. The
		// old selection is dropped because its indices referred to the previous dataset.
		resample();
		selected.clear();
		fireDataChanged();
		fireSelectionChanged();
	}

	/**
	 * Berechnet die anzuzeigenden Indizes neu. Bei mehr als maxPoints Datensätzen wird
	 * gleichmäßig ausgedünnt, sonst werden alle Indizes übernommen.
	 */
	private void resample() {
		// A null dataset gives an empty index array.
		int n = dataset==null ? 0 : dataset.sampleCount();
		if (n <= maxPoints) {
			sampleIndices = new int[n];
			for (int i=0;i<n;i++) sampleIndices[i]=i;
			subsampled = false;
			return;
		}
		// Dataset indices spread evenly, always starting at 0. For example, n=5000 and
		// maxPoints=2000 give step 2.5 and indices 0, 2, 5, 7, … 4997, so the last index need not
		// be n-1.
		sampleIndices = new int[maxPoints];
		double step = (double) n / maxPoints;
		// Math.min caps floating-point rounding at n-1, so no index can fall past the dataset.
		for (int i=0;i<maxPoints;i++) sampleIndices[i] = Math.min(n-1, (int) Math.floor(i*step));
		subsampled = true;
	}

	/**
	 * This returns the internal array itself, so callers must not modify it.
	 */
	public int[] getSampleIndices() { return sampleIndices; }
	public boolean isSubsampled() { return subsampled; }
	public int getSampleCount() { return dataset==null ? 0 : dataset.sampleCount(); }
	public int getPointCount() { return sampleIndices.length; }

	/**
	 * This is the live set. Changing it directly notifies no listener.
	 */
	public Set<Integer> getSelected() { return selected; }
	public boolean isSelected(int index) { return selected.contains(index); }

	public void select(int index, boolean additive) {
		if (!additive) selected.clear();
		selected.add(index);
		fireSelectionChanged();
	}

	public void select(Iterable<Integer> indices, boolean additive) {
		if (!additive) selected.clear();
		for (Integer i : indices) selected.add(i);
		fireSelectionChanged();
	}

	public void extendSelection(int index, boolean shift) {
		if (shift) toggleSelection(index); else select(index, false);
	}
	public void toggleSelection(int index) {
		// remove returns false when the index was absent, so the index is added instead.
		if (!selected.remove(index)) selected.add(index);
		fireSelectionChanged();
	}
	public void clearSelection() {
		// Listeners fire only when something was actually cleared.
		if (!selected.isEmpty()) { selected.clear(); fireSelectionChanged(); }
	}

	public void addDataListener(Runnable l) { if (l!=null) dataListeners.add(l); }
	public void addSelectionListener(Runnable l) { if (l!=null) selectionListeners.add(l); }
	public void removeSelectionListener(Runnable l) { selectionListeners.remove(l); }
	/** Setzt das Maximum von Plot-Punkten neu, erzeugt die Sample-Liste und benachrichtigt die Daten-Listener. */
	public void setMaxPointsAndResample(int max) {
		setMaxPoints(max);
		resample();
		// Only the data listeners are notified. The selection holds dataset indices, which a
		// change of sample count does not affect, so it is kept.
		fireDataChanged();
	}
	/**
	 * Iterating over a copy lets a listener add or remove listeners while being notified.
	 */
	protected void fireDataChanged() { for (Runnable r : new ArrayList<>(dataListeners)) r.run(); }
	protected void fireSelectionChanged() { for (Runnable r : new ArrayList<>(selectionListeners)) r.run(); }
}
