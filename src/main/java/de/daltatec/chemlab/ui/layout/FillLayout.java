package de.daltatec.chemlab.ui.layout;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Control;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Fill layout: marks a region as the flexible target that absorbs a pane's
 * spare height, transiently overriding its designed min/pref/max height
 * while it is the target.
 */
public final class FillLayout {

  /**
   * Mark a region as a fill target with the default fallback height.
   *
   * @param region the region to mark
   * @param <T> the type of the region
   * @return the same region
   */
  public static <T extends Region> T makeFillTarget(T region) {
    // 300 px is the fill height for designs at or below the 430 threshold.
    return makeFillTargetAt(region, 300.0);
  }

  /**
   * As {@link #makeFillTarget}, with a custom fallback height.
   *
   * @param region the region to mark
   * @param fallbackHeight the fallback height
   * @param <T> the type of the region
   * @return the same region
   */
  public static <T extends Region> T makeFillTargetAt(
    T region, double fallbackHeight) {
    // Read before the setters below overwrite it.
    double ownPrefHeight = region.getPrefHeight();
    // Snapshot the designed pref/min/max once (putIfAbsent: an already-marked
    // target's values are no longer the original designs).
    region.getProperties().putIfAbsent(
      "fill.designed",
      new double[]{
        ownPrefHeight, region.getMinHeight(), region.getMaxHeight()});
    // Large designs keep their own preferred height; smaller ones use the
    // fallback height.
    double fillHeight = ownPrefHeight > 430.0
      ? ownPrefHeight : fallbackHeight;
    // Example: a design of 500 keeps 500, while 200 or an unset (negative) pref becomes the
    // fallback. Min equals pref so the target never shrinks below it, and an unbounded max lets it
    // take spare height.
    region.setMinHeight(fillHeight);
    region.setPrefHeight(fillHeight);
    region.setMaxHeight(Double.MAX_VALUE);
    // The guard keeps the style class single when a node is marked again.
    if (!region.getStyleClass().contains("fill-target")) {
      region.getStyleClass().add("fill-target");
    }
    return region;
  }

  /**
   * Depth-first: true when a subtree contains a {@link #makeFillTarget}-marked
   * node; children on the path to a target are made to grow.
   *
   * @param node the node
   * @return boolean
   */
  public static boolean markFillTargets(Node node) {
    if (node == null) {
      return false;
    }
    // A target's own subtree is not descended or changed.
    if (node.getStyleClass().contains("fill-target")) {
      return true;
    }
    // Controls are leaves here; their children belong to the skin.
    if (!(node instanceof Control) && node instanceof Parent parent) {
      boolean containsTarget = false;
      for (Node child : parent.getChildrenUnmodifiable()) {
        boolean childHasTarget = markFillTargets(child);
        if (childHasTarget) {
          containsTarget = true;
          if (parent instanceof VBox) {
            // Only the first pass records the prior Vgrow, so repeated marking cannot overwrite
            // the original. "none" marks no constraint and is restored as null.
            if (!child.getProperties().containsKey("fill.prevVgrow")) {
              Priority previous = VBox.getVgrow(child);
              child.getProperties().put(
                "fill.prevVgrow",
                previous == null ? "none" : previous);
            }
            VBox.setVgrow(child, Priority.ALWAYS);
          }
          // Lift a finite maxHeight while inside a fill pane; the prior value
          // is kept for restoration.
          if (child instanceof Region region
            && region.getMaxHeight() >= 0
            && region.getMaxHeight() < Double.MAX_VALUE
            && region.getMaxHeight() != -1) {
            // Negative sentinels and an already unbounded max are skipped. putIfAbsent keeps the
            // first recorded value across passes.
            region.getProperties().putIfAbsent(
              "fill.prevMaxHeight", region.getMaxHeight());
            region.setMaxHeight(Double.MAX_VALUE);
          }
        }
      }
      return containsTarget;
    }
    return false;
  }

  /**
   * Revert a marked subtree to its default layout behaviour.
   *
   * @param node the node
   */
  public static void clearFillTargets(Node node) {
    if (node == null) {
      return;
    }
    // Removing the keys makes a second clear a no-op for these two settings.
    Object previous = node.getProperties().remove("fill.prevVgrow");
    if (previous != null) {
      // Anything other than a stored Priority, including "none", restores no constraint.
      VBox.setVgrow(node, previous instanceof Priority p ? p : null);
    }
    if (node.getProperties().remove("fill.prevMaxHeight")
      instanceof Double oldMaxHeight && node instanceof Region region) {
      region.setMaxHeight(oldMaxHeight);
    }
    // The snapshot is read, not removed, and the style class stays. A later mark therefore reuses
    // the original design, and markFillTargets still sees a target.
    if (node instanceof Region region
      && node.getStyleClass().contains("fill-target")
      && node.getProperties().get("fill.designed") instanceof double[] designed) {
      // Restore the snapshot: pref, min and max back to the designed values.
      region.setPrefHeight(designed[0]);
      region.setMinHeight(designed[1]);
      region.setMaxHeight(designed[2]);
    }
    // Unlike marking, this descends into targets too, but never into Controls.
    if (node instanceof Parent parent && !(node instanceof Control)) {
      for (Node child : parent.getChildrenUnmodifiable()) {
        clearFillTargets(child);
      }
    }
  }

}
