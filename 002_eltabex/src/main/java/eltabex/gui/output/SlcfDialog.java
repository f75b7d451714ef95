/*
 * Edits the model's planar slices as table rows, each holding a plane letter, a plane location in
 * the length unit, a gas-phase quantity and two YES/NO flags. The constructor sets up the five
 * columns by fixed index and calls loadData to fill them from the model's slice list. A plane is
 * stored as 0, 1 or 2 and shown as X, Y or Z; loadData and getSlices convert between the two. On
 * close with result 1, doModal calls saveData, which rebuilds slices from the rows and submits a
 * replace task.
 */
package eltabex.gui.output;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.JFrame;
import javax.swing.table.TableModel;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.output.PlanarSlice;
import eltabex.domain.output.Slice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.unitsystem.UnitSystem;
import eltabex.util.Util;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;
import melvotra.gui.table.ComboBoxTableCell;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.gui.table.guiTableUtil;
import melvotra.units.UnitDouble;
import melvotra.util.Task;

public class SlcfDialog extends guiDialog  {

	private static final long serialVersionUID = -281526882433842190L;
	
	private PyroMod d_pyroMod=null;
	
	private guiTableEditor d_editor;
	private guiTable table;
	private Unit d_lengthUnit;
	
	private static final String OPT_YES = Intl.intl("YES");
	private static final String OPT_NO = Intl.intl("NO");
	
	public SlcfDialog(JFrame parent) {
		super(parent, Intl.intl("Animated Planar Slices"),9);
		d_pyroMod = ((EltaBex)Application.getApp()).getMediator();
		UnitSystem system =  ((EltaBex)Application.getApp()).getUnitSystem();
		d_lengthUnit = system.getLengthUnit();
		guiPanel dlgPanel = getDialogPane();
		dlgPanel.setLayout(new GridBagLayout());
		
		// Create the editor
		String[] headers = new String[] { Intl.intl("XYZ Plane"), Intl.intl("Plane Value"), Intl.intl("Gas Phase Quantity"),Intl.intl("Use Vector?"),Intl.intl("Cell Centered?")};
		// Column indexes 0 to 4 are hard-coded throughout this class, including the last index in
		// setInitialSel, so adding or reordering a column means updating each of them.
		d_editor = new guiTableEditor(guiTableUtil.fixedColumnTable(headers,
				 new Class[] { String.class, UnitDouble.class, IQuantity.class, String.class, String.class}),30);
		table = d_editor.getTable();
		table.setNullValuesAllowed(false);
						
		
		// These letters are the only values getSlices and noTwoPointsSame map back to plane
		// numbers.
		table.setColumnOptions(0,new String[] {"X","Y","Z"});
		
		table.getColumnModel().getColumn(1).setCellEditor(new guiTable.UnitDoubleEditor(d_lengthUnit));
		table.getColumnModel().getColumn(1).setCellRenderer(new guiTable.UnitDoubleRenderer());
		
		
		// The combo box and the clipboard filter share their arguments, so the quantity column
		// offers and accepts the same set.
		QuantityComboBox msrCB = new QuantityComboBox(128L,QuantityType.GAS);
		ComboBoxTableCell cell = new ComboBoxTableCell<>(msrCB);
		Predicate<Quantity> quantFilter = new QuantityUtil.TypeFilter(128L,QuantityType.GAS);
		table.setClipboard(2, new QuantityClipboard(quantFilter));

		
		table.getColumnModel().getColumn(2).setCellRenderer(cell);
		table.getColumnModel().getColumn(2).setCellEditor(cell);
				
		
		table.setColumnOptions(3, new String[] {OPT_YES,OPT_NO});
		table.setColumnOptions(4, new String[] {OPT_YES,OPT_NO});
		
		loadData();
		
		table.autoSizeColumns(200);
		GridBagUtil.add(dlgPanel,d_editor,0,0,2,1,0,0,0,0,GridBagConstraints.BOTH,1.0,1.0,GridBagConstraints.WEST);
		
		// Make each row one pixel taller
		int height = table.getRowHeight();
		table.setRowHeight(height+1);
		
		setResizable(true);
		setMinimumSizeEnabled(true);
		
		// Uses the same size keys as the 3D slice dialog, so the two share one remembered size.
		loadPreferredSize(PyroPrefs.LastSlcfDlgSizeX.key.toString(), PyroPrefs.LastSlcfDlgSizeY.key.toString());
	}


	
	

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		// Verify basic table stuff
		if(!(super.validateData(showWarn, allowModify)))
			return false;
		
		// Duplicate slices not allowed
		if(!noTwoPointsSame()) {
			String msg = Intl.intl("Error: Duplicate values of the same quantity are not permitted.");
			showMessageBox(msg);
			requestFocusHack();
			return false;
		}
		
		return(true);
	}

	private Collection<PlanarSlice> getAllSlices() {
		return d_pyroMod.getSlcfList().flatten(PlanarSlice.class);
	}
	
	

	/**
	 * Set initially selected slices
	 */
	public void setInitialSel( java.util.Collection<? extends PlanarSlice> slices ) {
		table.clearSelection();
		// Selects all five columns so the rows added below are highlighted across the table.
		table.setColumnSelectionInterval(0, 4);
		for ( Slice slice : slices ) {
			int ix = Util.indexOf(getAllSlices(), slice);
			if ( ix < 0 ) continue;
			table.addRowSelectionInterval( ix, ix );
		}
	}
	
	public void loadData() {
		Collection<PlanarSlice> slices = getAllSlices();
		int numRows = slices.size();		
		if ( numRows > 0 ) {
		
			guiDefaultTableModel model = ( guiDefaultTableModel)table.getModel();
			
			int i=0;
			for ( PlanarSlice slice : slices ) {
				boolean flowBool = slice.includeFlowVector();
				String flowStr = flowBool ? OPT_YES : OPT_NO;
				boolean centerBool = slice.isCellCentered();
				
				String centerStr = centerBool ? OPT_YES : OPT_NO;
				
				
				// Plane 0, 1 and 2 become X, Y and Z; any other value leaves the cell as an empty
				// string.
				int planeid = slice.getPlane();
				String plane = "";
				switch (planeid) {
					case 0: plane="X"; break;
					case 1: plane="Y"; break;
					case 2: plane="Z"; break;
				}
				
				model.setValueAt(plane, i, 0);
				model.setValueAt(slice.getLocation().convert(d_lengthUnit), i, 1);
				model.setValueAt(slice.getQuantity(), i, 2);
				model.setValueAt(flowStr, i, 3);
				model.setValueAt(centerStr, i, 4);
	
				i++;
			}
		}
	}
	
	
	public void saveData() {
		
		List<PlanarSlice> slices = Arrays.asList(getSlices());
		Task task = guiOutputUtil.taskReplaceObjs(d_pyroMod.getSlcfList(), slices);
		d_pyroMod.getTaskManager().exec(task,Intl.intl("Save Slices"));
	}
	
	private PlanarSlice[] getSlices() {
		TableModel tm = d_editor.getTable().getModel();
		int numRows=tm.getRowCount();
		PlanarSlice[] records = new PlanarSlice[numRows];
		
		for ( int i = 0; i < numRows; i++ ) {
			Object flowOpt = tm.getValueAt(i, 3);
			boolean flowBool = flowOpt.equals(OPT_YES);
			Object centerOpt = tm.getValueAt(i, 4);
			boolean centerBool = centerOpt.equals(OPT_YES);
			// Any value other than X or Y is read as plane 2, so Z maps to 2 and so would any
			// other string.
			String strplane = (String)tm.getValueAt(i, 0);
			int plane;
			if (strplane.equals("X"))
				plane=0;
			else if (strplane.equals("Y"))
				plane=1;
			else
				plane=2;
			// The location, quantity and flags come straight from their cells, cast to the types
			// the columns declare.
			records[i] = new PlanarSlice(plane, (UnitDouble)tm.getValueAt(i, 1), (IQuantity)tm.getValueAt(i, 2),flowBool,centerBool);
		}

		return records;
	}
	
	

	/**
	 * Not permitted to have two slices whose
	 * - Plane ID (X,Y,Z),
	 * - plane value, and
	 * - quantity are the same
	 */
	private boolean noTwoPointsSame() {
		Set<PlanarSlice.PlanarSliceHash> hashes = new HashSet<>();
		TableModel model = d_editor.getTable().getModel();
		for (int m=0; m<model.getRowCount(); m++) {
			String strplane = (String)model.getValueAt(m, 0);
			int plane;
			if (strplane.equals("X"))
				plane=0;
			else if (strplane.equals("Y"))
				plane=1;
			else
				plane=2;
			// The key holds only plane, location and quantity, so two rows differing only in their
			// flags still collide; for example, X at the same location and quantity with vector
			// YES and vector NO is rejected.
			PlanarSlice.PlanarSliceHash hash = new PlanarSlice.PlanarSliceHash(plane, (UnitDouble)model.getValueAt(m, 1), (IQuantity)model.getValueAt(m, 2));
			// A failed add means an earlier row already produced an equal key, so the scan stops
			// at the first repeat.
			if (!hashes.add(hash)) {
				return false;
			}
		}
		return true;
	}


	@Override
	public int doModal() {
		// The size is saved on every close, while slices are written only when the dialog returns
		// 1.
		int result = super.doModal();
		savePreferredSize(PyroPrefs.LastSlcfDlgSizeX.key.toString(),PyroPrefs.LastSlcfDlgSizeY.key.toString());
		if ( result == 1 ) saveData();
		return( result );
	}
	
}
