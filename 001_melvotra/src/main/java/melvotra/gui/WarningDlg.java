/*
 * Builds a dialog that lists a report's warnings in a sortable table beneath an HTML message with
 * a severity icon. The table model reads from a private copy of the warning list, so removeIf can
 * drop rows without touching the report. Each column is one of the report's info types, and a
 * warning supplies its value through getWarningInfo. Selected rows are mapped back through the
 * sorter to that copy.
 */
package melvotra.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableRowSorter;

import melvotra.util.IWarning;
import melvotra.util.WarningReport;

/**
 * Shows the warnings of a report as a table (one column an info type of the report), under a
 * message.
 */
public class WarningDlg<T extends IWarning> extends guiDialog
{
	private static final long serialVersionUID = 1L;

	public enum Severity
	{
		INFO("OptionPane.informationIcon"),
		WARNING("OptionPane.warningIcon"),
		ERROR("OptionPane.errorIcon");

		/**
		 * A key of the UIManager defaults, looked up when the dialog is built.
		 */
		final String iconKey;

		private Severity(String iconKey)
		{
			this.iconKey = iconKey;
		}
	}

	private final WarningReport<T> d_report;
	private final List<T> d_warnings;
	private final JTable d_table;
	private final HTMLLabel d_label;

	public WarningDlg(Window owner, String title, String msg, WarningReport<T> report)
	{
		this(owner, title, msg, report, OK, Severity.WARNING);
	}

	public WarningDlg(Window owner, String title, String msg, WarningReport<T> report, int buttons,
		Severity severity)
	{
		super(owner, title, buttons);
		d_report = report;
		d_warnings = new ArrayList<>(report.getWarnings());

		// types and descs are both read by column index, so the column count follows types and a
		// column's name and values must come from the same position.
		int[] types = report.getInfoTypes();
		String[] descs = report.getInfoDescriptions();
		d_table = new JTable(new AbstractTableModel()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public int getRowCount()
			{
				return d_warnings.size();
			}

			@Override
			public int getColumnCount()
			{
				return types.length;
			}

			@Override
			public String getColumnName(int column)
			{
				return descs[column];
			}

			@Override
			public Object getValueAt(int row, int column)
			{
				return d_warnings.get(row).getWarningInfo(types[column]);
			}
		});
		TableRowSorter<?> sorter = new TableRowSorter<>(d_table.getModel());
		d_table.setRowSorter(sorter);
		// A sort column outside 0..types.length-1, for example -1, leaves the rows unsorted, in
		// the report's order.
		if (report.getSortColumn() >= 0 && report.getSortColumn() < types.length)
			sorter.setSortKeys(List.of(new javax.swing.RowSorter.SortKey(report.getSortColumn(),
				javax.swing.SortOrder.ASCENDING)));
		JScrollPane sp = new JScrollPane(d_table);
		sp.setPreferredSize(new Dimension(640, 240));

		guiPanel pane = getDialogPane();
		pane.setLayout(new BorderLayout(12, 12));
		d_label = new HTMLLabel(msg);
		d_label.setIcon(UIManager.getIcon(severity.iconKey));
		pane.add(d_label, BorderLayout.NORTH);
		pane.add(sp, BorderLayout.CENTER);
		setResizable(true);
	}

	/** A dialog showing report, owned by the window of parent. */
	public static <T extends IWarning> WarningDlg<T> create(Component parent, String title,
		String msg, WarningReport<T> report)
	{
		// A Window parent owns the dialog itself; any other component lends its window ancestor,
		// and null gives no owner.
		Window owner = parent instanceof Window ? (Window) parent
			: parent == null ? null : SwingUtilities.getWindowAncestor(parent);
		return new WarningDlg<>(owner, title, msg, report);
	}

	public JTable getTable()
	{
		return d_table;
	}

	public void setMessage(String msg)
	{
		d_label.setText(msg);
	}

	/** The flag of the button that closed the dialog. */
	public int getStatus()
	{
		return d_status;
	}

	/** Takes the warnings matching filter out of the table. */
	public void removeIf(java.util.function.Predicate<? super T> filter)
	{
		if (d_warnings.removeIf(filter))
			((AbstractTableModel) d_table.getModel()).fireTableDataChanged();
	}

	/** The warnings of the selected rows. */
	public List<T> getSelectedWarnings()
	{
		List<T> sel = new ArrayList<>();
		for (int viewRow : d_table.getSelectedRows())
			sel.add(d_warnings.get(d_table.convertRowIndexToModel(viewRow)));
		return sel;
	}
}
