/*
 * Edits the model's volume slices as table rows, one row per slice with a name, box bounds shown
 * in the unit system's length unit, a gas-phase quantity and two YES/NO flags. The constructor
 * builds the columns from COLUMN_IDS, installs cell editors and then calls loadData to fill rows
 * from the model's 3D slice list. validateData and saveData both rebuild VolumeSlice objects from
 * the rows through getSlices. When the dialog closes with result 1, doModal calls saveData, which
 * submits a replace task through the model's task manager.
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
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.table.TableModel;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.PyroPrefs;
import eltabex.EltaBex;
import eltabex.domain.GeomUtil;
import eltabex.domain.output.Slice;
import eltabex.domain.output.VolumeSlice;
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
import melvotra.units.UnitAABox;
import melvotra.units.UnitDouble;
import melvotra.util.Task;

public class Slcf3dDialog extends guiDialog  {

	private static final long serialVersionUID = 1L;


	
	// The column IDs
	private enum COLUMN_IDS {
		/**
		 * Each constant's ordinal is its column index, so declaration order fixes the column
		 * order, headers and classes that every getValueAt/setValueAt call below reaches through
		 * ordinal().
		 */
		ID(Intl.intl("Name"), String.class),
		MINX(Intl.intl("Min X"), melvotra.units.UnitDouble.class),
		MAXX(Intl.intl("Max X"), melvotra.units.UnitDouble.class),
		MINY(Intl.intl("Min Y"), melvotra.units.UnitDouble.class),
		MAXY(Intl.intl("Max Y"), melvotra.units.UnitDouble.class),
		MINZ(Intl.intl("Min Z"), melvotra.units.UnitDouble.class),
		MAXZ(Intl.intl("Max Z"), melvotra.units.UnitDouble.class),
		GASPHASE(Intl.intl("Gas Phase Quantity"), IQuantity.class),
		
		/**
		 * Both flag columns hold only the OPT_YES or OPT_NO strings offered by the constructor,
		 * and getSlices reads anything other than OPT_YES as false.
		 */
		USEVEC(Intl.intl("Use Vector?"), String.class),
		CELLCENTER(Intl.intl("Cell Centered?"), String.class);
		
		public final String name;
		public final Class<?> clazz;
		
		private COLUMN_IDS(String name, Class<?> clazz) {this.name = name; this.clazz = clazz; }
	}
	
	
	private PyroMod d_pyroMod=null;
	
	private guiTableEditor d_editor;
	private guiTable table;
	/**
	 * Length unit taken from the unit system at construction; loadData converts stored bounds into
	 * it, and the bound columns edit in it.
	 */
	private Unit d_lengthUnit;
	
	/**
	 * These localized strings are both the values written into flag cells and what getSlices
	 * compares against, so a flag round-trips only while the same strings are used on both sides.
	 */
	private static final String OPT_YES = Intl.intl("YES");
	private static final String OPT_NO = Intl.intl("NO");
	
	public Slcf3dDialog(JFrame parent) {
		super(parent, Intl.intl("Animated 3D Slices"),9);
		d_pyroMod = ((EltaBex)Application.getApp()).getMediator();
		UnitSystem system =  ((EltaBex)Application.getApp()).getUnitSystem();
		d_lengthUnit = system.getLengthUnit();
		guiPanel dlgPanel = getDialogPane();
		dlgPanel.setLayout(new GridBagLayout());
		
		// Create the editor
		String[] headers = Stream.of(COLUMN_IDS.values()).map(colEntr->colEntr.name).toArray(String[]::new);
		Class<?>[] clazzez = Stream.of(COLUMN_IDS.values()).map(colEntr->colEntr.clazz).toArray(Class<?>[]::new);
		d_editor = new guiTableEditor(guiTableUtil.fixedColumnTable(headers, clazzez),30);
		table = d_editor.getTable();
		table.setNullValuesAllowed(false);
						
		// Only the six bound columns, MINX to MAXZ, are declared as UnitDouble, so only they get
		// the length-unit editor and renderer.
		Stream.of(COLUMN_IDS.values()).filter(colEntr-> colEntr.clazz.isAssignableFrom(UnitDouble.class)).forEach( colEntr -> {
			table.getColumnModel().getColumn(colEntr.ordinal()).setCellEditor(new guiTable.UnitDoubleEditor(d_lengthUnit));
			table.getColumnModel().getColumn(colEntr.ordinal()).setCellRenderer(new guiTable.UnitDoubleRenderer());
		});

		
		// The combo box and the column's clipboard filter are built with the same arguments, so
		// both accept the same quantities.
		QuantityComboBox quantityBox = new QuantityComboBox(128L,QuantityType.GAS);
		ComboBoxTableCell cell = new ComboBoxTableCell<>(quantityBox);
		Predicate<Quantity> quantFilter = new QuantityUtil.TypeFilter(128L,QuantityType.GAS);
		table.setClipboard(COLUMN_IDS.GASPHASE.ordinal(), new QuantityClipboard(quantFilter));

		
		// One ComboBoxTableCell instance serves as both renderer and editor for the quantity
		// column.
		table.getColumnModel().getColumn(COLUMN_IDS.GASPHASE.ordinal()).setCellRenderer(cell);
		table.getColumnModel().getColumn(COLUMN_IDS.GASPHASE.ordinal()).setCellEditor(cell);
				
		
		table.setColumnOptions(COLUMN_IDS.USEVEC.ordinal(), new String[] {OPT_YES,OPT_NO});
		table.setColumnOptions(COLUMN_IDS.CELLCENTER.ordinal(), new String[] {OPT_YES,OPT_NO});
		
		loadData();
		
		table.autoSizeColumns(200);
		GridBagUtil.add(dlgPanel,d_editor,0,0,2,1,0,0,0,0,GridBagConstraints.BOTH,1.0,1.0,GridBagConstraints.WEST);
		
		// Make each row one pixel taller
		int height = table.getRowHeight();
		table.setRowHeight(height+1);
		
		setResizable(true);
		setMinimumSizeEnabled(true);
		
		// Restores the size from the same preference keys that doModal writes; SlcfDialog uses
		// these keys too, so both dialogs share one remembered size.
		loadPreferredSize(PyroPrefs.LastSlcfDlgSizeX.key.toString(), PyroPrefs.LastSlcfDlgSizeY.key.toString());
	}


	/** Get all the 3D SLices in the current model, in the correct order 
	 */
	private Collection<VolumeSlice> getAll3DSlices() {
		// The order of this collection is the row order loadData writes, and setInitialSel relies
		// on it to turn a slice into a row index.
		return d_pyroMod.getSlcf3dList().flatten(VolumeSlice.class);
	}
	
	

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		// Verify basic table stuff
		if(!(super.validateData(showWarn, allowModify)))
			return false;
		
		// Slices are built from the raw rows, so the checks below see exactly what saveData would
		// store.
		VolumeSlice[] vslices = getSlices();
		
		// Duplicate slices not allowed
		if(!noTwo3DSlicesSame(vslices)) {
			// Rows count as duplicates when their VolumeSlice objects are equal, as decided by
			// equals and hashCode in the HashSet check.
			doWarn(Intl.intl("Error: Duplicate values of the same quantity are not permitted."));
			return(false);
		}
		
		// Unique IDs
		Set<String> ids = Stream.of(vslices).map(vs->vs.getName()).collect(Collectors.toSet());
		
		// Names are gathered into a set, so a repeat shrinks it below the row count; for example,
		// rows named a, b, a give a set of size 2 against 3 rows and fail.
		if(ids.size() != vslices.length) {
			doWarn(Intl.intl("Error: All slice IDs must be unique."));
			return(false);
		}
		
		
		
		return(true);
	}
	
	/**
	 * Show a warning and require focus
	 */
	private void doWarn(String msg) {
		showMessageBox(msg);
		requestFocusHack();
	}
	
	
	
	/**
	 * Set initially selected
	 */
	public void setInitialSel( java.util.Collection<? extends VolumeSlice> slices ) {
		// All columns are selected first, so each row added below is highlighted across its full
		// width.
		table.clearSelection();
		table.setColumnSelectionInterval(0, COLUMN_IDS.values().length-1);
		for ( Slice slice : slices ) {
			// The index is looked up in a fresh model list for each slice; a slice not in that
			// list gives a negative index and is skipped.
			int ix = Util.indexOf(getAll3DSlices(), slice);
			if ( ix < 0 ) continue;
			table.addRowSelectionInterval( ix, ix );
		}
	}
	
	
	/**
	 * Writes slice i into row i in the order of getAll3DSlices; with no slices the table is left
	 * untouched.
	 */
	public void loadData() {
		Collection<VolumeSlice> slices = getAll3DSlices();
		
		int numRows = slices.size();		
		if ( numRows > 0 ) {
		
			guiDefaultTableModel model = ( guiDefaultTableModel)table.getModel();
			
			int i=0;		
			for ( VolumeSlice slice : slices ) {
				String name = slice.getName();
				// Each bound is taken from the slice's box and converted to the display unit
				// before it is stored.
				UnitAABox bounds = GeomUtil.getUnitBounds(slice);
				boolean includeVec = slice.includeFlowVector();
				String vecStr = includeVec ? OPT_YES : OPT_NO;
				boolean cellCentered = slice.isCellCentered();		
				String centerStr = cellCentered ? OPT_YES : OPT_NO;
				
							
				model.setValueAt(name, i, COLUMN_IDS.ID.ordinal());
				model.setValueAt(bounds.getMin().xu().convert(d_lengthUnit), i, COLUMN_IDS.MINX.ordinal());
				model.setValueAt(bounds.getMax().xu().convert(d_lengthUnit), i, COLUMN_IDS.MAXX.ordinal());
				model.setValueAt(bounds.getMin().yu().convert(d_lengthUnit), i, COLUMN_IDS.MINY.ordinal());
				model.setValueAt(bounds.getMax().yu().convert(d_lengthUnit), i, COLUMN_IDS.MAXY.ordinal());
				model.setValueAt(bounds.getMin().zu().convert(d_lengthUnit), i, COLUMN_IDS.MINZ.ordinal());
				model.setValueAt(bounds.getMax().zu().convert(d_lengthUnit), i, COLUMN_IDS.MAXZ.ordinal());
				model.setValueAt(slice.getQuantity(), i, COLUMN_IDS.GASPHASE.ordinal());
				model.setValueAt(vecStr, i, COLUMN_IDS.USEVEC.ordinal());
				model.setValueAt(centerStr, i, COLUMN_IDS.CELLCENTER.ordinal());
	
				i++;
			}
		}
	}

	


	
	/**
	 * taskReplaceObjs compares the rows with the current list using contains, deletes old slices
	 * no longer present and adds new ones not already present; an unchanged slice is neither
	 * removed nor re-added.
	 */
	public void saveData() {
		
		List<VolumeSlice> slices = Arrays.asList(getSlices());
		Task task = guiOutputUtil.taskReplaceObjs(d_pyroMod.getSlcf3dList(), slices);
		d_pyroMod.getTaskManager().exec(task,Intl.intl("Save 3D Slices"));
	}
	
	/**
	 * Rebuilds one VolumeSlice per table row from the cells, casting each cell to the type its
	 * column declares.
	 */
	private VolumeSlice[] getSlices() {
		TableModel tm = d_editor.getTable().getModel();
		int numRows=tm.getRowCount();
		VolumeSlice[] records = new VolumeSlice[numRows];
		
		for ( int i = 0; i < numRows; i++ ) {
			Object nameObj = tm.getValueAt( i, COLUMN_IDS.ID.ordinal() );
			Object minx = tm.getValueAt( i, COLUMN_IDS.MINX.ordinal() );
			Object maxx = tm.getValueAt( i, COLUMN_IDS.MAXX.ordinal() );

			Object miny = tm.getValueAt( i, COLUMN_IDS.MINY.ordinal() );
			Object maxy = tm.getValueAt( i, COLUMN_IDS.MAXY.ordinal() );
			
			Object minz = tm.getValueAt( i, COLUMN_IDS.MINZ.ordinal() );
			Object maxz = tm.getValueAt( i, COLUMN_IDS.MAXZ.ordinal() );
			
			Object quant = tm.getValueAt( i, COLUMN_IDS.GASPHASE.ordinal() );
			
			Object vecOption = tm.getValueAt(i, COLUMN_IDS.USEVEC.ordinal());
			Object centerOption = tm.getValueAt(i, COLUMN_IDS.CELLCENTER.ordinal());
			
			// A flag is true only when the cell equals the localized YES string.
			boolean useVec = vecOption.equals(OPT_YES);
			boolean useCentered = centerOption.equals(OPT_YES);
		
			records[i] = new VolumeSlice((String)nameObj, (UnitDouble)minx,(UnitDouble)maxx,(UnitDouble)miny,(UnitDouble)maxy,(UnitDouble)minz,(UnitDouble)maxz, (IQuantity)quant,useVec,useCentered);
		}

		return records;
	}

	/**
	 * Not permitted to have two equal slices
	 */
	private boolean noTwo3DSlicesSame() {
		return(noTwo3DSlicesSame(getSlices()));
	}
	
	/**
	 * Returns false at the first slice the set already holds under VolumeSlice equality; an empty
	 * array gives true.
	 */
	private static boolean noTwo3DSlicesSame(VolumeSlice[] slices) {
		Set<VolumeSlice> vslices = new HashSet<>();
		for(VolumeSlice s3d : slices) {
			if(!vslices.add(s3d))
				return(false);
		}
		return(true);
	}

	/**
	 * The dialog size is saved whatever the result, but slices are saved only when the result is
	 * 1.
	 */
	@Override
	public int doModal() {
		int result = super.doModal();
		savePreferredSize(PyroPrefs.LastSlcfDlgSizeX.key.toString(),PyroPrefs.LastSlcfDlgSizeY.key.toString());
		if ( result == 1 ) saveData();
		return( result );
	}
	
}
