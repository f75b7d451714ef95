package eltabex.gui.output;

import java.util.function.Predicate;

import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import melvotra.gui.table.DefaultTableClipboard;
import melvotra.gui.table.guiTable;

/**
 * Pastes quantities into an output table's quantity column: a copied quantity,
 * or text naming one (its description or FDS name), when the column's filter
 * accepts it. Quantities that need objects cannot be pasted from text.
 */
public class QuantityClipboard extends DefaultTableClipboard {
    private final Predicate<Quantity> d_filter;

    public QuantityClipboard(Predicate<Quantity> filter) {
        d_filter = filter;
    }

    @Override
    public boolean pasteObject(guiTable table, Object data, int row, int col) {
        if (data == null)
            return false;
        IQuantity quant = null;
        if (data instanceof IQuantity) {
            quant = (IQuantity) data;
        } else {
            String text = data.toString().trim();
            for (Quantity q : Quantity.values()) {
                // quantities that need objects (no valid empty argument list) are left out
                if (!d_filter.test(q) || !q.isValidArgs())
                    continue;
                IQuantity candidate = q.create();
                // Text matches case-insensitively, either the description or the enum name; the
                // first quantity in declaration order that matches wins.
                if (text.equalsIgnoreCase(candidate.getDescription()) || text.equalsIgnoreCase(q.name())) {
                    quant = candidate;
                    break;
                }
            }
        }
        // A copied IQuantity skips the loop's filter check, so the filter is applied again here; a
        // quantity the column does not accept is refused, and the cell is not changed.
        if (quant == null || !d_filter.test(quant.get()))
            return false;
        table.setValueAt(quant, row, col);
        return true;
    }
}
