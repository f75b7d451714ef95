package merlin.gui;

import static merlin.Intl.intl;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;
import javax.vecmath.Point3d;

import merlin.MerlinApp;
import merlin.geom.Geometry;

import org.jscience.physics.units.Unit;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiPanel;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.gui.table.guiTableUtil;
import melvotra.units.UnitDouble;

/**
 * PointListEditor is a tabular editor to modify a list of Points to be used in
 * creating the perimeter of a Room.
 */
public class PointListEditor extends guiPanel
{

	/** Wraps d_model */
	private final guiDefaultTableModel d_model;

	/** Wraps d_table */
	private final guiTable d_table;

	/** Automatically form enclosed geometry when points are added. */
	private final boolean d_autoWrap;

	/** Show a column for the Z coordinate. */
	private final boolean d_showZ;

	/** Hold default Z value */
	private final UnitDouble d_defaultZ = new UnitDouble(0, MerlinApp.getApp().getUnitSystem().getLength());

	/** Construct a new PointListEditor */
	public PointListEditor(final boolean autoWrap, final boolean showZ, final int options, final boolean canAddRow)
	{
		super(new GridBagLayout());
		// The minimum size keeps the table usable when the surrounding layout shrinks it.
		setMinimumSize(new Dimension(100, 100));

		d_autoWrap = autoWrap;
		d_showZ = showZ;

		guiTableEditor editor;
		Class<?>[] clazzes = (d_showZ ? new Class<?>[] { UnitDouble.class, UnitDouble.class, UnitDouble.class } : new Class<?>[] { UnitDouble.class, UnitDouble.class });
		String[] headers = (d_showZ ? new String[] { intl("X"), intl("Y"), intl("Z") } : new String[] { intl("X"), intl("Y") });
		if (canAddRow)
		{
			editor = new guiTableEditor(guiTableUtil.fixedColumnTable(headers, clazzes), options);
		}
		else
		{
			// The trailing 0 goes only to the table built when rows cannot be added.
			editor = new guiTableEditor(guiTableUtil.fixedColumnTable(headers, clazzes, 0), options);
		}

		d_table = editor.getTable();
		// One length-unit editor is shared by all coordinate columns.
		final guiTable.UnitDoubleEditor cellEditor = new guiTable.UnitDoubleEditor(MerlinApp.getApp().getUnitSystem().getLength());
		d_table.getColumnModel().getColumn(0).setCellEditor(cellEditor);
		d_table.getColumnModel().getColumn(1).setCellEditor(cellEditor);
		if (d_showZ)
		{
			d_table.getColumnModel().getColumn(2).setCellEditor(cellEditor);
		}

		d_table.setPreferredScrollableViewportSize(new Dimension(200, 120));
		editor.setPreferredSize(new Dimension(350, 100));
		d_table.setNullValuesAllowed(false);

		d_model = (guiDefaultTableModel) d_table.getModel();

		GridBagUtil.add(this, editor, 1, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.NORTHWEST);
	}

	/** Return whether the Z column is shown */
	public boolean getShowZ()
	{
		return d_showZ;
	}

	/**
	 * Used to highlight bad input
	 * 
	 * @param rows index of rows to mark
	 */
	public void markRows(final int... rows)
	{
		if (rows.length > 0)
		{
			d_table.getSelectionModel().clearSelection();

			for (int ix : rows)
			{
				d_table.getSelectionModel().addSelectionInterval(ix, ix);
			}
		}
	}

	/** Return the number of points being displayed */
	public int getNumPoints()
	{
		return d_model.getRowCount();
	}

	/** Load the collection into the model table */
	public void load(final Collection<Point3d> points)
	{
		// The row count is set first so every index in the loop exists; the last row is blanked in
		// case setPoint leaves cells untouched.
		d_model.setRowCount(points.size());
		final int lastRowIdx = d_table.getRowCount() - 1;
		if (lastRowIdx >= 0)
		{
			d_table.setValueAt(null, lastRowIdx, 0);
			d_table.setValueAt(null, lastRowIdx, 1);
			if (d_showZ)
				d_table.setValueAt(null, lastRowIdx, 2);
		}
		int ix = 0;
		for (Point3d p : points)
		{
			setPoint(p, ix);
			++ix;
		}
	}

	/** Set the row of the specified point. */
	public void setPoint(final Point3d point, final int index)
	{
		final Unit lu = MerlinApp.getApp().getUnitSystem().getLength();
		// Model values are converted from geometry units to the current display length unit;
		// save() converts back.
		d_model.setValueAt(UnitDouble.from(point.x, Geometry.LENGTH_UNIT, lu), index, 0);
		d_model.setValueAt(UnitDouble.from(point.y, Geometry.LENGTH_UNIT, lu), index, 1);
		if (d_showZ)
		{
			d_model.setValueAt(UnitDouble.from(point.z, Geometry.LENGTH_UNIT, lu), index, 2);
		}
	}

	/** Add a point to the viewer */
	public void addPoint(final Point3d newPoint, final int index)
	{
		// Rows are copied from the bottom up so no row is overwritten before it has been moved.
		final int nRows = d_model.getRowCount();
		// copy the points that will be overwritten
		for (int row = nRows - 1; row >= index; row--)
		{
			d_model.setValueAt(d_model.getValueAt(row, 0), row + 1, 0);
			d_model.setValueAt(d_model.getValueAt(row, 1), row + 1, 1);
			if (d_showZ)
			{
				d_model.setValueAt(d_model.getValueAt(row, 2), row + 1, 2);
			}
		}
		setPoint(newPoint, index);
	}

	/** Input checker */
	@Override
	public boolean validateData(final boolean showWarn, final boolean allowModify)
	{
		if (!super.validateData(showWarn, allowModify) || !d_table.validateData(showWarn, allowModify))
			return false;

		if (allowModify)
		{
			final List<Integer> remRows = new ArrayList<>();
			// run over the list to look for duplicates
			Point3d first = null, prev = null;
			for (int row = 0; row < d_model.getRowCount(); row++)
			{
				final UnitDouble x = (UnitDouble) d_model.getValueAt(row, 0);
				final UnitDouble y = (UnitDouble) d_model.getValueAt(row, 1);
				// Without a Z column, every point uses the default Z of 0 in display length units.
				final UnitDouble z = (d_showZ ? (UnitDouble) d_model.getValueAt(row, 2) : d_defaultZ);
				assert x != null && y != null && z != null;

				final Point3d p = new Point3d(x.getValue(Geometry.LENGTH_UNIT), y.getValue(Geometry.LENGTH_UNIT), z.getValue(Geometry.LENGTH_UNIT));

				if (first == null)
				{
					first = p;
				}

				// Only consecutive equal points count as duplicates; the first row always has prev
				// null and is never marked.
				if (p.equals(prev))
				{
					remRows.add(row);
				}
				prev = p;
			}

			// check to see if we should auto wrap the room
			if (d_autoWrap && prev != null && prev.equals(first))
			{
				remRows.add(d_model.getRowCount() - 1);
			}

			if (!remRows.isEmpty())
			{
				final int option = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(this), intl("Points table contains duplicate entries. Would you like to remove the duplicates?"), intl("Duplicate Points"), JOptionPane.YES_NO_CANCEL_OPTION);
				if (option == JOptionPane.YES_OPTION)
				{
					// Rows are removed from the highest index down so earlier removals do not
					// shift indices still to be removed.
					for (int m = remRows.size() - 1; m >= 0; m--)
					{
						d_model.removeRow(remRows.get(m));
					}
				}
				else if (option != JOptionPane.NO_OPTION)
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Save the point list into an ArrayList
	 * 
	 * @return the vertices of the loop
	 */
	public List<Point3d> save()
	{
		final List<Point3d> points = new ArrayList<>();
		for (int row = 0; row < d_model.getRowCount(); row++)
		{
			final UnitDouble x = (UnitDouble) d_model.getValueAt(row, 0);
			final UnitDouble y = (UnitDouble) d_model.getValueAt(row, 1);
			final UnitDouble z = (d_showZ ? (UnitDouble) d_model.getValueAt(row, 2) : d_defaultZ);

			if (x == null || y == null || z == null)
			{
				// Any empty coordinate makes the whole result null, not a partial list.
				return null;
			}

			final Point3d p = new Point3d(x.getValue(Geometry.LENGTH_UNIT), y.getValue(Geometry.LENGTH_UNIT), z.getValue(Geometry.LENGTH_UNIT));
			points.add(p);
		}
		return points;
	}

	/** Return Table Model */
	public TableModel getModel()
	{
		return d_model;
	}

	/** Remove a point from the list */
	public void removePoint(final int index)
	{
		// Out-of-range indices are ignored; negative indices are not checked.
		if (index >= d_model.getRowCount())
			return;

		final int nRows = d_model.getRowCount();
		// copy the points that will be overwritten
		for (int row = index; row < nRows - 1; row++)
		{
			d_model.setValueAt(d_model.getValueAt(row + 1, 0), row, 0);
			d_model.setValueAt(d_model.getValueAt(row + 1, 1), row, 1);
			if (d_showZ)
			{
				d_model.setValueAt(d_model.getValueAt(row + 1, 2), row, 2);
			}
		}
		// last row is now a duplicate, remove it
		d_model.removeRow(nRows - 1);
	}

	/** Select a Row */
	public void selectRow(final int index)
	{
		if (index >= d_model.getRowCount())
			return;

		d_table.setRowSelectionInterval(index, index);
		// The selection covers the whole row: X–Y, or X–Z when Z is shown.
		if (!d_showZ)
		{
			d_table.setColumnSelectionInterval(0, 1);
		}
		else
		{
			d_table.setColumnSelectionInterval(0, 2);
		}
	}

	/** Clears the selection */
	public void clearSelection()
	{
		d_table.clearSelection();
	}

	/** Return the selection model */
	public ListSelectionModel getSelectionModel()
	{
		return d_table.getSelectionModel();
	}

	/** Return the selected rows */
	public int[] getSelectedRows()
	{
		return d_table.getSelectedRows();
	}

}
