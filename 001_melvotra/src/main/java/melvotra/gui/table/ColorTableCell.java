/*
 * One object serves as both renderer and editor of a colour column. Rendering puts a swatch icon
 * on a label whose background follows the row's selection. Editing hands the table a button whose
 * click opens the colour chooser and then ends the edit with the picked colour, or cancels it.
 * d_color carries the colour from getTableCellEditorComponent to getCellEditorValue.
 */
package melvotra.gui.table;

import java.awt.Color;
import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import melvotra.Intl;
import melvotra.gui.ColorIcon;

/**
 * Shows a colour cell as a swatch; editing it opens a colour chooser.
 */
public class ColorTableCell extends AbstractCellEditor implements TableCellRenderer, TableCellEditor
{
	private static final long serialVersionUID = 1L;

	private final JLabel d_label = new JLabel();
	private final JButton d_button = new JButton();
	private Color d_color;

	public ColorTableCell()
	{
		d_label.setOpaque(true);
		d_button.setBorderPainted(false);
		d_button.addActionListener(e -> {
			Color c = JColorChooser.showDialog(d_button, Intl.intl("Choose Color"), d_color);
			// The chooser returns null when the user cancels, so the edit is cancelled and the
			// cell keeps its old value.
			if (c != null)
			{
				d_color = c;
				stopCellEditing();
			}
			else
				cancelCellEditing();
		});
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
		boolean hasFocus, int row, int column)
	{
		Color c = (Color) value;
		d_label.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		// A null value leaves the cell blank.
		d_label.setIcon(c == null ? null : new ColorIcon(c, 24, 12, ColorIcon.BORDER));
		return d_label;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
		int row, int column)
	{
		d_color = (Color) value;
		return d_button;
	}

	@Override
	public Object getCellEditorValue()
	{
		return d_color;
	}
}
