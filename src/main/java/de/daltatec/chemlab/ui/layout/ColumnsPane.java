package de.daltatec.chemlab.ui.layout;

import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.layout.Pane;

/**
 * Multi-column layout without SplitPanes. When all columns fit, children are
 * laid out side by side with widths split by weight; otherwise they are
 * stacked vertically at full width.
 */
public class ColumnsPane extends Pane {

  private final double columnWidth;
  private final double gap;
  // relative column weights; empty means equal widths
  private final double[] weights;

  /**
   * Instantiates a new Columns class.
   *
   * @param columnWidth the minimum column width
   * @param gap the gap between columns
   * @param weights the relative column weights; an empty or null array
   *     means equal widths
   * @param children the children
   */
  public ColumnsPane(
    double columnWidth, double gap, double[] weights, Node... children) {
    this.columnWidth = columnWidth;
    this.gap = gap;
    // Cloned so later changes to the caller's array do not alter the layout.
    this.weights = weights == null ? new double[0] : weights.clone();
    getChildren().addAll(children);
  }

  /**
   * Equal-weight convenience.
   *
   * @param columnWidth the column width
   * @param gap the gap
   * @param children the children
   */
  public ColumnsPane(
    double columnWidth, double gap, Node... children) {
    this(columnWidth, gap, null, children);
  }

  /**
   * The preferred height depends on the width.
   *
   * @return Orientation
   */
  @Override
  public Orientation getContentBias() {
    // Parents ask for the width first; the row-or-stack choice, and so the height, depends on it.
    return Orientation.HORIZONTAL;
  }

  /**
   * Whether the columns fit the given width: min width = N columns + gaps.
   *
   * @param width the width
   * @return boolean
   */
  public boolean fitsColumns(double width) {
    // Example: 3 columns of 250 with gap 10 need 770 inner px. A single child never counts as
    // fitting and is always stacked.
    int count = getManagedChildren().size();
    Insets insets = getInsets();
    double inner = width - insets.getLeft() - insets.getRight();
    return count > 1
      && inner >= count * columnWidth + (count - 1) * gap;
  }

  private double weightAt(int i) {
    // Missing, zero or negative weights count as 1.
    return i < weights.length && weights[i] > 0 ? weights[i] : 1;
  }

  // splits the width minus the gaps by weight, each share floored
  private double[] computeColumnWidths(
    double innerWidth, List<Node> cols) {
    double sum = 0;
    for (int i = 0; i < cols.size(); i++) {
      sum += weightAt(i);
    }
    double available = innerWidth - (cols.size() - 1) * gap;
    double[] widths = new double[cols.size()];
    for (int i = 0; i < cols.size(); i++) {
      // Example: inner 770, gap 10, weights {2, 1}: available 760 gives 506 and 253. Flooring can
      // leave up to 1 px per column unused at the right.
      widths[i] = Math.floor(available * weightAt(i) / sum);
    }
    return widths;
  }

  @Override
  protected double computePrefWidth(double height) {
    int cols = getManagedChildren().size();
    Insets insets = getInsets();
    // max(0, ...) keeps a pane with no children from going negative through (0 - 1) * gap.
    return insets.getLeft() + insets.getRight()
      + Math.max(0, cols * columnWidth + (cols - 1) * gap);
  }

  @Override
  protected double computeMinWidth(double height) {
    // Do not default to the children's min sizes; cap at 200px.
    Insets insets = getInsets();
    // Example: columnWidth 300 gives 200 plus insets.
    return insets.getLeft() + insets.getRight() + Math.min(columnWidth, 200);
  }

  @Override
  protected double computePrefHeight(double width) {
    List<Node> columns = getManagedChildren();
    Insets insets = getInsets();
    // A negative width means none is given, so the preferred width is used, which fits as a row
    // when there are at least two children.
    double w = width < 0 ? computePrefWidth(-1) : width;
    double usable = w - insets.getLeft() - insets.getRight();
    double height = 0;
    // fitsColumns takes the outer width and subtracts the insets itself.
    if (fitsColumns(w)) {
      double[] colWidths = computeColumnWidths(usable, columns);
      for (int i = 0; i < columns.size(); i++) {
        height = Math.max(height, columns.get(i).prefHeight(colWidths[i]));
      }
    } else {
      // Stacked columns: the preferred height is the summed heights plus gaps.
      for (int i = 0; i < columns.size(); i++) {
        height += columns.get(i).prefHeight(usable)
          + (i > 0 ? gap : 0);
      }
    }
    return insets.getTop() + insets.getBottom() + height;
  }

  @Override
  protected double computeMinHeight(double width) {
    // Never shrink below the content; an enclosing scroll pane scrolls.
    return computePrefHeight(width);
  }

  @Override
  protected void layoutChildren() {
    List<Node> columns = getManagedChildren();
    Insets insets = getInsets();
    double x = insets.getLeft();
    double y = insets.getTop();
    double usable = getWidth() - insets.getLeft() - insets.getRight();
    if (fitsColumns(getWidth())) {
      double[] colWidths = computeColumnWidths(usable, columns);
      // Every column gets the tallest preferred height, so the row is even.
      double rowHeight = 0;
      for (int i = 0; i < columns.size(); i++) {
        rowHeight = Math.max(
          rowHeight, columns.get(i).prefHeight(colWidths[i]));
      }
      for (int i = 0; i < columns.size(); i++) {
        Node column = columns.get(i);
        column.resizeRelocate(
          snapPositionX(x), snapPositionY(y), colWidths[i], rowHeight);
        x += colWidths[i] + gap;
      }
    } else {
      // Stack vertically at full width.
      for (Node column : columns) {
        double h = column.prefHeight(usable);
        column.resizeRelocate(snapPositionX(x), snapPositionY(y), usable, h);
        // The gap after the last column is never used, matching computePrefHeight, which adds gaps
        // only between columns.
        y += h + gap;
      }
    }
  }

}
