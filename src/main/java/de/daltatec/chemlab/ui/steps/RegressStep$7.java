/*
 * Shows a number in a table cell to four significant figures in US format, with a dash for null or
 * NaN. For example, 3.14159 is shown as "3.142", and 123456 as "1.235e+05".
 */
package de.daltatec.chemlab.ui.steps;

import java.util.Locale;

import javafx.scene.control.TableCell;

/** Format a {@code double} to four significant figures. */
class RegressStep$7 extends TableCell
{
    protected void updateCellFormatted(final Number number, final boolean empty)
    {
        super.updateItem(number, empty);
        this.setText(empty || number == null || Double.isNaN(number.doubleValue()) ? (empty ? null
                : "\u2013") : String.format(Locale.US, "%.4g", number.doubleValue()));
    }

    @Override
    protected void updateItem(final Object item, final boolean empty)
    {
        this.updateCellFormatted((Number) item, empty);
    }
}
