/*
 * Renders each list or combo box cell with the default look for selection and focus, then replaces
 * its text with the mapping function's result for the value.
 */
package eltabex.gui;

import java.awt.Component;
import java.util.function.Function;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows list (combo box) values through a function that gives each value's text.
 */
public class MappedListCellRenderer<T> extends DefaultListCellRenderer {
    private static final long serialVersionUID = 3524718026574019346L;

    private final Function<T, String> d_map;

    public MappedListCellRenderer(Function<T, String> map) {
        d_map = map;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // The cast is unchecked by erasure, so the value reaches the function as it is, null
        // included, and the function must accept whatever the list holds.
        setText(d_map.apply((T) value));
        return this;
    }
}
