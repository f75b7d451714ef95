/*
 * Renders a column header as a centred label, with the icon loaded once at construction and the
 * title on its left. Each call reuses the default renderer's label and restyles it with the
 * look-and-feel header border and the table header's font and colours, so it looks like a header
 * and not a body cell.
 */
package melvotra.gui.table;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

import melvotra.gui.guiUtil;

/**
 * A column header showing an icon beside the title (the sort direction).
 */
public class CustomHeader extends DefaultTableCellRenderer
{
	private static final long serialVersionUID = 1L;

	/** @param iconPath the icon, relative to melvotra/gui */
	public CustomHeader(String iconPath)
	{
		setIcon(guiUtil.loadIcon("melvotra/gui/" + iconPath));
		setHorizontalAlignment(SwingConstants.CENTER);
		setHorizontalTextPosition(SwingConstants.LEFT);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
		boolean hasFocus, int row, int column)
	{
		// Selection and focus are passed as false so the header never takes the colours of a
		// selected or focused cell.
		JLabel l = (JLabel) super.getTableCellRendererComponent(table, value, false, false, row, column);
		l.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		// Without a table or header the label keeps the default renderer's font and colours.
		if (table != null && table.getTableHeader() != null)
		{
			l.setFont(table.getTableHeader().getFont());
			l.setBackground(table.getTableHeader().getBackground());
			l.setForeground(table.getTableHeader().getForeground());
		}
		return l;
	}
}
