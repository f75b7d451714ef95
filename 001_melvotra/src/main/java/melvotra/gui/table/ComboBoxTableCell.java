/*
 * Edits a cell with a guiComboBox through DefaultCellEditor, and draws it outside editing with a
 * separate DefaultTableCellRenderer, so the value shows as plain text rather than as a combo box.
 */
package melvotra.gui.table;

import java.awt.Component;
import java.util.Collection;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import melvotra.gui.guiComboBox;

/**
 * A cell holding one of a list of values, chosen with a combo box.
 */
public class ComboBoxTableCell<T> extends DefaultCellEditor implements TableCellRenderer
{
	private static final long serialVersionUID = 1L;

	private final DefaultTableCellRenderer d_renderer = new DefaultTableCellRenderer();

	public ComboBoxTableCell(Collection<T> options)
	{
		this(new guiComboBox<T>(options));
	}

	public ComboBoxTableCell(guiComboBox<T> combo)
	{
		super(combo);
		// A single click on the cell opens the combo box.
		setClickCountToStart(1);
	}

	@SuppressWarnings("unchecked")
	public guiComboBox<T> getComboBox()
	{
		// getComponent returns the combo passed to the constructor, so this cast holds.
		return (guiComboBox<T>) getComponent();
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
		boolean hasFocus, int row, int column)
	{
		return d_renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}
}
