/*
 * A list cell that shows each string and disables it when the owning step's lockedTunings contains
 * it, so locked entries cannot be selected.
 */
package de.daltatec.chemlab.ui.steps;

import javafx.scene.control.ListCell;

/** Disables the entries contained in the step's locked tunings. */
class RegressStep$3 extends ListCell<String>
{
    final RegressStep step;

    RegressStep$3(final RegressStep step)
    {
        this.step = step;
    }

    protected void updateItemText(final String item, final boolean empty)
    {
        super.updateItem(item, empty);
        this.setText(empty ? null : item);
        // The disabled flag is recomputed on every update because list cells are reused. An empty
        // cell, or a cell reused for an unlocked entry, is enabled again.
        this.setDisable(!empty && item != null && this.step.lockedTunings.contains(item));
    }

    @Override
    protected void updateItem(final String item, final boolean empty)
    {
        this.updateItemText(item, empty);
    }
}
