/*
 * Shows a number in a table cell with three decimals in US format, so the decimal separator is a
 * dot. updateItem casts the raw item to Number, so the column must hold numbers. For example,
 * 0.12345 is shown as "0.123".
 */
package de.daltatec.chemlab.ui.steps;

import java.util.Locale;

import javafx.scene.control.TableCell;

/** Formats a number to three decimals; NaN or missing values show a dash. */
class RegressStep$1 extends TableCell
{
    protected void updateCellText(final Number number, final boolean empty)
    {
        super.updateItem(number, empty);
        if (empty || number == null || Double.isNaN(number.doubleValue()))
        {
            // A truly empty row gets no text, while a real row whose value is null or NaN gets an
            // en dash.
            this.setText(empty ? null : "\u2013");
        }
        else
        {
            this.setText(String.format(Locale.US, "%.3f", number.doubleValue()));
        }
    }

    @Override
    protected void updateItem(final Object item, final boolean empty)
    {
        this.updateCellText((Number) item, empty);
    }
}
