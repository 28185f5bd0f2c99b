package de.daltatec.chemlab.ui.layout;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.Region;

/**
 * Collapse/expand a {@link SplitPane} leg, remembering the leg's size and half
 * the divider thickness so the divider position can be restored on expand.
 */
public final class SplitPaneFolder {

  /**
   * One slot per pane holding {size, half divider}; folding a second leg overwrites the first
   * leg's snapshot.
   */
  private static final String FOLD_WIDTH_KEY = "columns.foldedWidth";
  /** Fallback used in place of the divider's half thickness when no divider is found. */
  private static final double DEFAULT_DIVIDER = 4.0;

  /**
   * Collapse {@code item}: remember its size and drop the leg.
   *
   * @param splitPane the split pane
   * @param item the leg to fold
   */
  public static void fold(SplitPane splitPane, Node item) {
    // A leg that is not an item is left alone, so folding twice keeps the first snapshot.
    if (!splitPane.getItems().contains(item)) {
      return;
    }
    boolean vertical = splitPane.getOrientation() == Orientation.VERTICAL;
    double size = item instanceof Region region
      ? (vertical ? region.getHeight() : region.getWidth()) : 0;
    // A non-Region or unlaid-out leg (size 0) stores nothing, so unfold falls back to the default
    // fraction.
    if (size > 0) {
      // Capture half the divider thickness too, so the restored position
      // accounts for the divider.
      Node divider = splitPane.lookup(".split-pane-divider");
      // lookup returns the first divider found; all dividers are taken to be the same thickness.
      double half = divider == null ? DEFAULT_DIVIDER
        : (vertical ? divider.getLayoutBounds().getHeight()
          : divider.getLayoutBounds().getWidth()) / 2;
      splitPane.getProperties().put(FOLD_WIDTH_KEY, new double[]{size, half});
    }
    splitPane.getItems().remove(item);
  }

  /**
   * Expand {@code item} back as item 0, at its remembered size, or at the
   * default fraction when it has none.
   *
   * @param splitPane the split pane
   * @param item the leg to expand
   * @param min lower bound in pixels for the default size
   * @param max upper bound in pixels for the default size
   * @param pct default fraction of the pane width
   */
  public static void unfold(
    SplitPane splitPane, Node item, double min, double max, double pct) {
    // An item that is already present leaves the stored snapshot untouched.
    if (splitPane.getItems().contains(item)) {
      return;
    }
    splitPane.getItems().add(0, item);
    // The snapshot is removed, so it is applied at most once, even if the pane has no size yet.
    Object saved = splitPane.getProperties().remove(FOLD_WIDTH_KEY);
    boolean vertical = splitPane.getOrientation() == Orientation.VERTICAL;
    double paneSize = vertical ? splitPane.getHeight() : splitPane.getWidth();
    // Example: size 300 and half 4 in a 1000 px pane give (300 + 4) / 1000 = 0.304. With the 0.8
    // cap, the restored leg never takes more than 80%.
    if (saved instanceof double[] d && d[0] > 0 && paneSize > 0) {
      // Restore the remembered size as a fraction of the current pane size,
      // capped at 0.8.
      splitPane.setDividerPosition(0, Math.min(0.8, (d[0] + d[1]) / paneSize));
      return;
    }
    applyDividerWhenSized(splitPane, item, min, max, pct);
  }

  /**
   * Set the first divider to {@code pct} of the pane width, clamped to
   * {@code [min, max]} pixels, once the pane has a width; if it has none yet,
   * this waits for the first positive width.
   *
   * @param splitPane the split pane
   * @param item the leg that must be item 0
   * @param min lower bound in pixels
   * @param max upper bound in pixels
   * @param pct fraction of the pane width
   */
  public static void applyDividerWhenSized(
    SplitPane splitPane, Node item, double min, double max, double pct) {
    // Conditions are checked again when run, because a deferred run may see the items changed
    // since the call.
    Runnable apply = () -> {
      double width = splitPane.getWidth();
      if (width > 0 && splitPane.getItems().size() >= 2
        && splitPane.getItems().get(0) == item) {
        // Example: min 200, max 400, pct 0.25. Width 1000 gives 250 px, so 0.25; width 600 gives
        // 150, raised to 200, so 0.333. Width is used even for vertical panes.
        splitPane.setDividerPosition(0,
          Math.max(min, Math.min(max, width * pct)) / width);
      }
    };
    if (splitPane.getWidth() > 0) {
      apply.run();
      return;
    }
    ChangeListener<Number> listener =
      new ChangeListener<>() {
        @Override
        public void changed(
          ObservableValue<? extends Number> w,
          Number oldW, Number newW) {
          // One-shot listener: widths of 0 keep it waiting, and the first positive width removes
          // it before applying.
          if (newW.doubleValue() > 0) {
            splitPane.widthProperty().removeListener(this);
            apply.run();
          }
        }
      };
    splitPane.widthProperty().addListener(listener);
  }

}
