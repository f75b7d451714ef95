/*
 * Edits the set of animated isosurfaces as a table with one row for each available quantity,
 * holding a tick box, a description, a list of contour values and the unit. IsofTableModel keeps
 * parallel per-row arrays, loads them from the IsosurfaceMgr, and on save rebuilds isosurfaces
 * from the ticked rows. A custom renderer and editor show each contour list as semicolon-separated
 * text in the quantity's current unit and parse it back. A table listener keeps the tick box and
 * the contour list consistent, and enables the velocity-sign combo only while the velocity row is
 * ticked. doModal validates, saves on a result of 1 and always stores the dialog size.
 */
package eltabex.gui.output;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.function.Predicate;

import javax.swing.DefaultCellEditor;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.output.Isosurface;
import eltabex.domain.output.IsosurfaceMgr;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.quantity.VelocitySign;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.table.guiTable;
import melvotra.units.UnitDouble;
import melvotra.util.Global;
import melvotra.util.Task;

public class IsofDialog extends guiDialog {

	private static final long serialVersionUID = -2175863594477471684L;
	// -- instance members --
	private final PyroMod d_pyroMod = EltaBex.getApp().getMediator();
	private final UnitSystem d_unitSystem = EltaBex.getApp().getUnitSystem();
	/**
	 * Source of the rows ticked at load time, and the target whose contents are replaced on save.
	 */
	private final IsosurfaceMgr d_isofList = d_pyroMod.getIsofList();
	private final guiTable d_table;
	private final IsofTableModel d_model = new IsofTableModel();
	private final guiComboBox<VelocitySign> d_velSignCB;

	// -------------------------------------------------------------------------
	// -- constructor --

	public IsofDialog(JFrame parent) {
		super(parent, Intl.intl("Animated Isosurfaces"), 9);

		// -- create controls --
		d_table = new guiTable(d_model, JTable.AUTO_RESIZE_OFF);
		// The contours column holds List values, so it needs the list renderer and editor below
		// rather than the defaults.
		TableColumn contoursCol = d_table.getColumnModel().getColumn(2);
		contoursCol.setCellRenderer(new UnitDoubleListRenderer());
		contoursCol.setCellEditor(new UnitDoubleListEditor());

		JScrollPane tablesp = new JScrollPane(d_table);

		TableColumn checkCol = d_table.getColumnModel().getColumn(0);
		checkCol.setMaxWidth(checkCol.getPreferredWidth());
		contoursCol.setPreferredWidth(200);

		d_table.autoSizeColumns(true, 200);

		guiLabel velSignLbl = new guiLabel(Intl.intl("Velocity Sign:"));
		velSignLbl.setToolTipText("VELO_INDEX");
		d_velSignCB = new guiComboBox<VelocitySign>(VelocitySign.values());

		// -- build layout --
		guiPanel mainPanel = getDialogPane();
		mainPanel.setLayout(new GridBagLayout());

		guiLabel formatNote = new guiLabel(Intl.intl(
				"Multiple contour values must be separated by a semi-colon (;)."));

		int row = 0;
		GridBagUtil.add(mainPanel, tablesp, 0, row++, 2, 1, 0, 18, 6, 12,
				1, 1.0, 1.0, 17);
		GridBagUtil.add(mainPanel, formatNote, 0, row++, 2, 1, 0, 18, 12, 6,
				0, 0.0, 0.0, 17);
		GridBagUtil.add(mainPanel, velSignLbl, 0, row, 1, 1, 0, 18, 6, 6,
				0, 0.0, 0.0, 17);
		GridBagUtil.add(mainPanel, d_velSignCB, 1, row++, 1, 1, 0, 0, 6, 6,
				0, 0.0, 0.0, 17);

		// -- finish up --    

		d_model.loadValues();

		setResizable(true);
		setMinimumSizeEnabled(true);
		// Restores the size stored by doModal on the last close.
		loadPreferredSize(PyroPrefs.LastIsofDlgSizeX.key.toString(), PyroPrefs.LastIsofDlgSizeY.key.toString());

		d_model.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent tme) {
				int row = tme.getFirstRow();
				int col = tme.getColumn();

				if (col == 0) { // enabled	
					if ((Boolean) d_model.getValueAt(row, col)) {
						// select the cell so it may be immediately edited
						d_table.changeSelection(row, 2, false, false);
					}
					updateVelIndexComps(velSignLbl, d_velSignCB);
				} else if (col == 2) {
					// Editing contours sets the tick from whether the list is non-empty. For
					// example, clearing the text gives an empty list and unticks the row. That
					// setValueAt fires a column-0 event, which re-enters this listener and
					// refreshes the velocity controls.
					List val = (List) d_model.getValueAt(row, col);
					boolean enabled = val != null && !val.isEmpty();
					d_model.setValueAt(enabled, row, 0);
				}
			}
		});

		updateVelIndexComps(velSignLbl, d_velSignCB);
	}

	// -------------------------------------------------------------------------
	// -- instance --

	private void updateVelIndexComps(Component... comps) {
		// Finds the velocity row through the index map; the velocity-sign controls follow that
		// row's tick box.
		int ix = d_model.d_ixMap.get(Quantity.VELOCITY.create());
		boolean enabled = d_model.d_enableStatus[ix];
		for (Component comp : comps) {
			comp.setEnabled(enabled);
		}
	}

	// -------------------------------------------------------------------------
	// -- class guiDialog --

	@Override
	public int doModal() {
		// The size is saved on every close, but values are saved only when the result is 1.
		int result = super.doModal();
		savePreferredSize(PyroPrefs.LastIsofDlgSizeX.key.toString(),
				PyroPrefs.LastIsofDlgSizeY.key.toString());
		if (result == 1) {
			d_model.saveValues();
		}
		return result;
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if (!super.validateData(showWarn, allowModify)) {
			return false;
		}

		return d_model.validateData();
	}

	// -------------------------------------------------------------------------  
	// -- nested types --

	private class IsofTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 4722072538908121092L;
		// -- instance members --
		private final Map<IQuantity, Integer> d_ixMap;
		/**
		 * The three arrays are indexed by table row, and d_ixMap maps each quantity back to its
		 * row.
		 */
		private final IQuantity[] d_availQuant;
		private final boolean[] d_enableStatus;
		private final List<UnitDouble>[] d_contours;

		public IsofTableModel() {
			// Rows are the object quantities followed by the static quantities, both passed
			// through the same filter, and all start unticked with empty contour lists.
			Predicate<Quantity> filter = new QuantityUtil.TypeFilter(32L);

			List<IQuantity> quantities = new ArrayList<>();
			quantities.addAll(QuantityUtil.generateAllObjectQuanties(d_pyroMod,
					filter, true));
			quantities.addAll(QuantityUtil.generateStaticQuantities(filter, true));

			d_availQuant = quantities.toArray(new IQuantity[quantities.size()]);
			d_ixMap = new HashMap<IQuantity, Integer>();
			int ix = 0;
			for (IQuantity m : d_availQuant) {
				d_ixMap.put(m, ix++);
			}

			d_enableStatus = new boolean[d_availQuant.length];
			Arrays.fill(d_enableStatus, false);

			d_contours = new List[d_availQuant.length];
			for (int m = 0; m < d_availQuant.length; ++m) {
				d_contours[m] = new ArrayList<>();
			}
		}

		/**
		 * A ticked row with an empty contour list fails with a message; unticked rows are not
		 * checked.
		 */
		public boolean validateData() {
			for (int m = 0; m < getRowCount(); ++m) {
				if ((Boolean) getValueAt(m, 0)) {
					List<UnitDouble> vals = (List<UnitDouble>) getValueAt(m, 2);

					// check list of values
					if (vals.isEmpty()) {
						showMessageBox(Intl.intl(
								"Each enabled quantity must have a list of "
								+ "contour values."));
						return false;
					}
				}
			}

			return true;
		}

		public void loadValues() {
			// Each stored isosurface ticks its row and copies in its contours. If several velocity
			// isosurfaces exist, the last one's sign ends up in the combo box.
			for (Isosurface iso : d_isofList.flatten()) {

				int ix = d_ixMap.get(iso.getQuantity());

				setValueAt(true, ix, 0);
				setValueAt(iso.getContours(), ix, 2);

				if (iso.getQuantity().get().equals(Quantity.VELOCITY)) {
					d_velSignCB.setSelectedItem(iso.getVelocitySign());
				}
			}
		}

		public void saveValues() {
			// The replacement list is built only from ticked rows, and every velocity isosurface
			// takes the single sign from the combo box. The swap is carried out as one task
			// through the model's task manager.
			List<Isosurface> newIsofs = new ArrayList<>();
			for (int m = 0; m < getRowCount(); ++m) {
				if (d_enableStatus[m]) {
					IQuantity msr = d_availQuant[m];
					List<UnitDouble> vals = (List<UnitDouble>) getValueAt(m, 2);
					Isosurface isof = new Isosurface(msr, vals);

					if (msr.get().equals(Quantity.VELOCITY)) {
						isof.setVelocitySign((VelocitySign) d_velSignCB.getSelectedItem());
					}

					newIsofs.add(isof);
				}
			}

			Task task = guiOutputUtil.taskReplaceObjs(d_isofList, newIsofs);

			d_pyroMod.getTaskManager().exec(task, Intl.intl("Save Isosurfaces"));
		}

		// -- implements TableModel --

		@Override
		public int getColumnCount() {
			return 4;
		}

		@Override
		public int getRowCount() {
			return d_availQuant.length;
		}

		@Override
		public String getColumnName(int col) {
			switch (col) {
				case 0:
					return Intl.intl("Output");
				case 1:
					return Intl.intl("Quantity");
				case 2:
					return Intl.intl("Contour Values");
				case 3:
					return Intl.intl("Unit");
				default:
					return null;
			}
		}

		@Override
		public Class getColumnClass(int c) {
			switch (c) {
				case 0:
					return Boolean.class;
				case 1:
					return String.class;
				case 2:
					return List.class;
				case 3:
					return Unit.class;
				default:
					assert false;
			}
			return null;
		}

		@Override
		public Object getValueAt(int row, int col) {
			switch (col) {
				case 0:
					return d_enableStatus[row];
				case 1:
					return d_availQuant[row].getDescription();
				case 2:
					return d_contours[row];
				case 3:
					return d_unitSystem.getUnit(d_availQuant[row].get().unitType);
				default:
					assert false;
			}
			return null;
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			return (col == 0) || (col == 2);
		}

		@Override
		public void setValueAt(Object value, int row, int col) {
			// A null value in column 0 changes nothing but still fires an update event.
			boolean modified = true;
			switch (col) {
				case 0:
					if (value != null) {
						d_enableStatus[row] = (Boolean) value;
					}
					break;
				case 2:
					// Copying keeps the model's list separate from the caller's list, and null
					// becomes an empty list.
					List<UnitDouble> vals = (value == null) ? new ArrayList<>(0)
							: new ArrayList<>((List<UnitDouble>) value);
					// must make copy

					IQuantity msr = d_availQuant[row];
					Unit unit = d_unitSystem.getUnit(msr.get().unitType);

					// give any value whose unit is not compatible with the
					// quantity's unit that unit instead
					for (int m = 0; m < vals.size(); ++m) {
						UnitDouble val = vals.get(m);
						if (!UnitDouble.areCompatible(val.getUnit(), unit)) {
							vals.set(m, new UnitDouble(val.getValueNoUnit(), unit));
						}
					}

					d_contours[row] = vals;
					break;
				default:
					assert false;
					// Non-editable columns are ignored and fire no event.
					modified = false;
			}

			if (modified) {
				fireTableCellUpdated(row, col);
			}
		}
	}

	private String renderUDList(JTable table, int row, int col,
			List<UnitDouble> list) {
		// Each value is converted to the row quantity's current unit, formatted, and joined with
		// "; ", so an empty list renders as an empty string.
		IQuantity quant = d_model.d_availQuant[row];
		Unit u = d_unitSystem.getUnit(quant.get().unitType);

		StringBuffer buffer = new StringBuffer();
		if (!list.isEmpty()) {
			for (int m = 0; m < list.size(); ++m) {
				if (m != 0) {
					buffer.append("; ");
				}
				buffer.append(Global.format(list.get(m).getValue(u)));
			}
		}

		return buffer.toString();
	}

	private List<UnitDouble> parseUDList(IQuantity msr, String text) {
		Unit u = d_unitSystem.getUnit(msr.get().unitType);

		List<UnitDouble> result = new ArrayList<>();
		// Spaces and semicolons both separate values, and consecutive separators yield no empty
		// tokens. For example, "1;2 3" gives three values, and empty text gives an empty list.
		StringTokenizer tok = new StringTokenizer(text, " ;");
		while (tok.hasMoreTokens()) {
			String nextTok = tok.nextToken().trim();
			try {
				double value = Global.parseDouble(nextTok);
				result.add(new UnitDouble(value, u));
			} catch (ParseException e) {
				// One unparseable token rejects the whole text.
				return null;
			}
		}

		return result;
	}

	// -------------------------------------------------------------------------  

	private class UnitDoubleListRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = 7427803260924126284L;
		// -- constructor --

		public UnitDoubleListRenderer() {
			setHorizontalAlignment(SwingConstants.RIGHT);
		}

		// -- class DefaultTableCellRenderer --

		@Override
		public Component getTableCellRendererComponent(
				JTable table,
				Object value,
				boolean isSelected,
				boolean hasFocus,
				int row,
				int column) {

			Component comp = super.getTableCellRendererComponent(table, value,
					isSelected, hasFocus, row, column);

			// The default text from the super call is replaced by the rendered list, while the
			// colours and borders it set are kept.
			List<UnitDouble> list = (List<UnitDouble>) value;
			setText(renderUDList(table, row, column, list));

			return comp;
		}
	}
	
	// -------------------------------------------------------------------------

	private class UnitDoubleListEditor extends DefaultCellEditor {

		private static final long serialVersionUID = -1074854858125563035L;
		// -- instance members --
		private IQuantity d_editingQuant;
		private List<UnitDouble> d_list;

		// -- constructor --
		public UnitDoubleListEditor() {
			super(new JTextField());
			((JTextField) getComponent()).setHorizontalAlignment(SwingConstants.RIGHT);
		}

		// -- class DefaultCellEditor --

		@Override
		public Component getTableCellEditorComponent(
				JTable table,
				Object value,
				boolean isSelected,
				int row,
				int column) {

			JTextField field = (JTextField) getComponent();

			// Remembers the row's quantity for parsing, and the original list, which
			// getCellEditorValue returns if editing is cancelled.
			d_editingQuant = d_model.d_availQuant[row];
			d_list = (List<UnitDouble>) value;


			field.setText(renderUDList(table, row, column, d_list));

			return field;
		}

		@Override
		public boolean stopCellEditing() {
			JTextField field = (JTextField) getComponent();

			List<UnitDouble> result = parseUDList(d_editingQuant, field.getText());

			// Returning false keeps the editor open on invalid text.
			if (result == null) {
				return false;
			} else {
				// d_list must be set before super.stopCellEditing, because that call notifies the
				// table, which then reads getCellEditorValue.
				d_list = result;
				super.stopCellEditing();
				return true;
			}
		}

		@Override
		public Object getCellEditorValue() {
			return d_list;
		}
	}
}
