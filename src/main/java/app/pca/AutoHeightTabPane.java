package app.pca;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

/**
 * A tab pane whose preferred height is that of the selected tab rather than the tallest one, so
 * a short tab does not leave a long empty area under it in a scrolling step.
 */
public class AutoHeightTabPane extends TabPane {

    public AutoHeightTabPane() {
        // A new selection (and a tab whose content is replaced) changes the height to report.
        getSelectionModel().selectedItemProperty().addListener((obs, old, now) -> requestLayout());
    }

    @Override
    protected double computePrefHeight(double width) {
        Tab tab = getSelectionModel().getSelectedItem();
        Node content = tab == null ? null : tab.getContent();
        if (content == null) {
            return super.computePrefHeight(width);
        }
        Insets insets = getInsets();
        Node header = lookup(".tab-header-area");
        double headerHeight = header == null ? 0 : header.prefHeight(-1);
        Node contentArea = lookup(".tab-content-area");
        // The skin's content area adds its own padding around the tab's node.
        double contentPadding = contentArea instanceof javafx.scene.layout.Region region
                ? region.snappedTopInset() + region.snappedBottomInset() : 0;
        double innerWidth = width < 0 ? -1 : width - insets.getLeft() - insets.getRight();
        return insets.getTop() + headerHeight + contentPadding
                + content.prefHeight(innerWidth) + insets.getBottom();
    }
}
