package eltabex.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Floor;
import eltabex.domain.FloorManager;
import eltabex.domain.ModelImage;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.GridBagHelper;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiAction;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiTextField;
import melvotra.gui.table.guiDefaultTableModel;
import melvotra.gui.table.guiTable;
import melvotra.gui.table.guiTableEditor;
import melvotra.gui.table.guiTableUtil;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.Global;

public class ManageFloorsDlg extends guiDialog 
	{
		private static final long serialVersionUID = -3663137074371411086L;
		private guiTable d_table;
		private PyroMod d_mediator;
		@SuppressWarnings("unused")
		private UnitSystem d_unitSystem;
		private FloorBGImageEditor.EditBGImageAction d_editImageAction;
		private BGImageTableCell d_bgImageCell;
		
		private enum Column {
			NAME(Intl.intl("Name"), String.class, false),
			ELEVATION(Intl.intl("Elevation"), UnitDouble.class, false),
			SLAB(Intl.intl("Slab Thickness"), UnitDouble.class, false),
			WALL(Intl.intl("Wall Height"), UnitDouble.class, false),
			CLIPCOLOR(Intl.intl("Clip Color"), Color.class, false),
			BG(Intl.intl("Background Image"), ModelImage.class, true);
			
			public final String desc;
			public final Class type;
			public final boolean nullAllowed;
			
			Column(String desc, Class type, boolean nullAllowed) {
				this.desc = desc;
				this.type = type;
				this.nullAllowed = nullAllowed;
			}
		}
				
		public ManageFloorsDlg(JFrame owner, PyroMod mediator, FloorBGImageEditor.EditBGImageAction imageEditor) {
			super(owner, Intl.intl("Manage Floors"), 9);
			d_mediator = mediator;			
			d_editImageAction= imageEditor;
			// Paired with release() in dispose(); every constructed dialog must eventually be
			// disposed or the action stays held.
			d_editImageAction.acquire();
						
			// Create GUI
			JButton newFloorBtn = new JButton(new AddFloorAction());
			
			// Create table
			String[] headers = new String[Column.values().length];
			Class[] colClasses = new Class[Column.values().length];
			
			for (int i = 0; i < Column.values().length; i++) {
				Column col = Column.values()[i];
				
				headers[i] = col.desc;
				colClasses[i] = col.type;
			} // ends for each column
			
			d_table = guiTableUtil.fixedColumnTable(
					headers,
					colClasses,
					0,
					Integer.MAX_VALUE,
					31);
			d_table.setSortOrder(Column.NAME.ordinal());
			d_bgImageCell = new BGImageTableCell();
			d_table.setDefaultRenderer(ModelImage.class, d_bgImageCell);
			d_table.setDefaultEditor(ModelImage.class, d_bgImageCell);
			d_table.setDefaultEditor(UnitDouble.class, new guiTable.UnitDoubleEditor( EltaBex.getApp().getUnitSystem().getLengthUnit() ));
			
			d_table.autoSizeColumns(200);
			
			guiTableEditor e = new guiTableEditor(d_table, 18);
			
			GridBagHelper gb = new GridBagHelper(getDialogPane());
			
			gb.addRow(newFloorBtn, 0);
			gb.addRow(e, new double[] {1, 1}, new int[] {0, 0});
			gb.finalizeRows();
			
			loadValues();
			
			// The caller still needs the table after a confirmed run to call saveValues(), so
			// automatic disposal is turned off.
			setDisposeAfterModal(false);
			setResizable(true);
			setMinimumSizeEnabled(true);
		} // ends constructor
		
		private class AddFloorAction extends guiAction 
		{
			private static final long serialVersionUID = 8519975812980401958L;

			public AddFloorAction() 
			{
				super(Intl.intl("Add Floor..."));
			} // ends constructor

			@Override
			public void actionPerformed(ActionEvent e) {
				// Check for incomplete data
				if(!validateData(true, true))
					return;
				
				// Get all current FL's
				List<Floor> tempFloors = saveFloors();
				// Sorted by level so the last entry is the highest floor, which the new-floor
				// dialog uses for its defaults and suggested elevation.
				Collections.sort(tempFloors, new Floor.CompareLevel());
				
				NewFloorDlg dlg = new NewFloorDlg(getOwner(), tempFloors);
				if(dlg.doModal() != 1)
					return;
				
				Floor newFloor = dlg.save();
				TableModel tm = d_table.getModel();
				// Writing past the last row appends a new row in this model.
				int row = tm.getRowCount();
				load(newFloor, row);
			}
		} // ends class AddFloorAction

		private static class NewFloorDlg extends guiDialog
		{
			private static final long serialVersionUID = 8076233534308445082L;
			private final List<Floor> d_floors;
			private final guiTextField d_name;
			private final ValueField<UnitDouble> d_elevation;
			private final ValueField<UnitDouble> d_slab;
			private final ValueField<UnitDouble> d_wall;
			private final Color d_newColor; 

			public NewFloorDlg(Window parent, List<Floor> floors) 
			{
				super(parent, Intl.intl("New Floor"), 9);
				d_floors = floors;
				d_name = new guiTextField();
				IUnitSrc ltype = UnitSystem.getSource(0);
				d_elevation = ValueFields.udFld(ltype);
				d_slab = ValueFields.udFld(ltype, UnitDoubleVR.above(0, SI.METER, true));
				d_wall = ValueFields.udFld(ltype, UnitDoubleVR.above(0, SI.METER, true));
								
				UnitDouble defSlab,defWall, defElevation;
				// Defaults copy the highest existing floor, and the suggested elevation is set one
				// slab above that floor's ceiling.
				if(!floors.isEmpty()) {
					// Get defaults from highest Floor
					Floor prevFloor = floors.get(floors.size() - 1);
					defSlab = prevFloor.getSlabThickness();
					defWall = prevFloor.getWallHeight();
					defElevation = suggestElevation(floors, defSlab);

					d_newColor = floors.get(floors.size() - 1).getClipColor();
				} // ends if there are floors
				else {
					// Use hard-coded defaults from default floor
					Floor defFloor = new Floor("");
					defElevation = defFloor.getElevation();
					defWall = defFloor.getWallHeight();
					defSlab = defFloor.getSlabThickness();
					
					d_newColor = Floor.DEFAULT_COLOR;
				} // ends if there aren't floors
								
				d_elevation.setValue(defElevation);
				d_slab.setValue(defSlab);
				d_wall.setValue(defWall);
				d_name.setValue(suggestName(defElevation));
				
				// When the elevation is changed, suggest a name
				// Suppressed once the user types in the name field
				final PropertyChangeListener elevationListener = new PropertyChangeListener() 
				{

					@Override
					public void propertyChange(PropertyChangeEvent evt) 
					{
						if(!d_elevation.validateData(false, false))
							return;
						
						d_name.setValue(suggestName(d_elevation.getValue()));
					} // ends propertyChange
				};
				
				// When slab thickness is changed, suggest a position for this floor
				// Suppressed once an elevation is committed
				final PropertyChangeListener slabListener = new PropertyChangeListener() 
							{
					
	
					@Override
					public void propertyChange(PropertyChangeEvent evt) 
					{
						UnitDouble slab = d_slab.getValue();
						UnitDouble newElevation = suggestElevation(floors, slab);
						
						d_elevation.setValue(newElevation);
					} // ends propertyChange
				};
				
				// Add listeners for auto-setting elevation and name until
				// the user sets them directly.
				d_slab.addValueCommitListener(slabListener);
				d_elevation.addValueChangeListener(elevationListener);
				
				d_elevation.addValueCommitListener(new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						// Stop suggesting an elevation based
						// on slab thickness.
						d_slab.removeValueCommitListener(slabListener);
						// Removes itself so this only happens on the first elevation commit.
						d_elevation.removeValueCommitListener(this);
					} // ends propertyChange
				});
				
				d_name.addKeyListener(new KeyAdapter() {
					@Override
					public void keyTyped(KeyEvent e) {
						// Remove listeners that suggest a name based
						// on elevation value.
						d_elevation.removeValueChangeListener(elevationListener);
						// The first keystroke in the name field ends automatic naming for good.
						d_name.removeKeyListener(this);
					} // ends keyTyped
				});
				
				// Build UI
				guiLabel keyLbl = new guiLabel(PyroGuiUtil.loadEltaBexIcon("floor_key.png"));
				keyLbl.setBorder(BorderFactory.createLineBorder(Color.BLACK));
				
				GridBagHelper gb = new GridBagHelper(getDialogPane());
				gb.d_colSpace = 24;

				gb.addRow(Intl.intl("Name:"), d_name, 1, 1, keyLbl,
							new double[] {1, 1},
							new int[]{0, 0});
				gb.addRow(Intl.intl("Slab Thickness (A):"), d_slab, 1, 1);
				gb.addRow(Intl.intl("Elevation (B):"), d_elevation, 1, 1);
				gb.addRow(Intl.intl("Wall Height (C):"), d_wall, 1, 1);
				gb.finalizeRows();
			} // ends constructor
			
			private String suggestName(UnitDouble elevation) {
				elevation = elevation.convert(EltaBex.getApp().getUnitSystem().getLengthUnit());
				return String.format(
						Intl.intl("Floor %s"),
						Global.format(elevation));
			} // ends suggestName
			
			/**
			 * Callers only pass a non-empty list; the empty branch is a fallback that returns the
			 * default floor's elevation.
			 */
			private UnitDouble suggestElevation(List<Floor> floors, UnitDouble slabThickness) {				
				if(floors.isEmpty()) {
					assert(false);
					Floor defFloor = new Floor("");
					return defFloor.getElevation();
				} // ends if no floors
				Floor prevFloor = floors.get(floors.size() - 1);
				// Example: a previous ceiling at 3.0 m with a 0.2 m slab gives a suggested
				// elevation of 3.2 m.
				return prevFloor.getCeilingLoc().add(slabThickness);
			} // ends suggestElevation
			
			@Override
			public boolean validateData(boolean showWarn, boolean allowModify) 
			{
				if(!super.validateData(showWarn, allowModify))
					return false;
				
				// The overlap check only runs when warnings can be shown, since its only result is
				// a confirmation prompt.
				if(showWarn) {
					Floor floor = save();
					for(Floor existingFloor : d_floors) {
						if(floor.intersects(existingFloor)) {
							String msg = String.format(
									Intl.intl("Floor overlaps %s. Would you like to continue?"),
									existingFloor.getName());
							int option = JOptionPane.showConfirmDialog(this,
										msg,
										Intl.intl("Overlapping Floors"),
										JOptionPane.YES_NO_OPTION);
							if(option != JOptionPane.YES_OPTION)
								return false;
							// Only the first overlapping floor is reported; one confirmation
							// covers all overlaps.
							break;
						} // ends if floor intersects existing floor
					} // ends for each floor in site
				} // ends if showwarn
				return true;
			} // ends validateData
			
			public Floor save() 
			{
				// The new floor has no background image; it can be set later from the table.
				return new Floor(
						d_name.getText(),
						d_elevation.getValue(),
						d_slab.getValue(),
						d_wall.getValue(),
						null,
						d_newColor);
			} // ends save
		} // ends class NewFloorDlg

		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) 
		{
			if(!super.validateData(showWarn, allowModify))
				return false;
			
			TableModel model = d_table.getModel();
			
			// Check for empty fields
			for(int row = 0; row < model.getRowCount(); row++) {
				for(Column col : Column.values()) {
					if(!col.nullAllowed && model.getValueAt(row, col.ordinal()) == null) {
						if(showWarn) {
							// Errors report the visible, one-based row number, because the table
							// can be sorted differently from the model.
							int viewRow = d_table.convertRowIndexToView(row) + 1;
							String msg = String.format(
									Intl.intl("Error on row %d: %s must not be empty."),
									viewRow,
									col.desc);
							JOptionPane.showMessageDialog(this, msg, Intl.intl("Error"), JOptionPane.ERROR_MESSAGE);
						} // ends if showWarn
						return false;
					} // ends if field is empty
				} // ends for each column
			} // ends for each row

			// Check for duplicate names
			for(int rowA = 0; rowA < model.getRowCount(); rowA++) {
				String rowAName = (String)model.getValueAt(rowA, Column.NAME.ordinal());
				for(int rowB = rowA+1; rowB < model.getRowCount(); rowB++) {
					String rowBName = (String)model.getValueAt(rowB, Column.NAME.ordinal());
					if(rowAName.equals(rowBName)) {
						if(showWarn) {
							int viewRowA = d_table.convertRowIndexToView(rowA) + 1;
							int viewRowB = d_table.convertRowIndexToView(rowB) + 1;

							String msg = String.format(
									Intl.intl("Error on rows %d and %d: each floor must have a unique name."),
										viewRowA,
										viewRowB);
							JOptionPane.showMessageDialog(this, msg, Intl.intl("Error"), JOptionPane.ERROR_MESSAGE);
						} // ends if showWarn
						return false;
					} // ends if names are equal
				} // ends for rowb				
			} // ends for rowa
			
			// Check for negative wall height and slab thickness
			for(int row = 0; row < model.getRowCount(); row++) {
				UnitDouble slabThickness = (UnitDouble)model.getValueAt(row, Column.SLAB.ordinal());
				UnitDouble wallHeight = (UnitDouble)model.getValueAt(row, Column.WALL.ordinal());
				
				// Zero is accepted; only negative values are rejected, unlike the new-floor
				// dialog, which requires values above zero.
				if(slabThickness.getValueNoUnit() < 0 || wallHeight.getValueNoUnit() < 0) {
					if(showWarn) {
						int viewRow = d_table.convertRowIndexToView(row) + 1;

						String msg = String.format(
								Intl.intl("Error on row %d: Slab Thickness and Wall Height must be >= 0."),
									viewRow);
						JOptionPane.showMessageDialog(this, msg, Intl.intl("Error"), JOptionPane.ERROR_MESSAGE);
					} // ends if showWarn
					return false;
				} // ends if slab height or wall height is negative
            } // ends for each row
			
			return true;
		} // ends validateData

		@Override
		public void dispose() {
			// Balances the acquire() in the constructor; the dialog is kept after a confirmed
			// modal run, so release happens only when it is finally disposed.
			d_editImageAction.release();
			super.dispose();
		} // ends dispose
		
		// If the dialog is not confirmed, dispose()
		@Override
		public int doModal() {
			// A result of 1 means confirmed; any other result disposes at once, because disposal
			// after modal is turned off in the constructor.
			int res = super.doModal();
			
			if(res != 1)
				dispose();
			
			return res;
		} // ends doModal

		private void loadValues() {
			int i = 0;
			
			for(Floor f : d_mediator.getFloorManager().flatten()) {
				load(f, i);
				i++;
			} // ends for each floor
		} // ends loadValues
		
		private void load(Floor f, int row) {
			guiDefaultTableModel tm = (guiDefaultTableModel)d_table.getModel();
			
			tm.setValueAt(f.getName(), row, Column.NAME.ordinal());
			tm.setValueAt(f.getElevation(), row, Column.ELEVATION.ordinal());
			tm.setValueAt(f.getWallHeight(), row, Column.WALL.ordinal());
			tm.setValueAt(f.getSlabThickness(), row, Column.SLAB.ordinal());
			tm.setValueAt(f.getBgImage(), row, Column.BG.ordinal());
			tm.setValueAt(f.getClipColor(), row, Column.CLIPCOLOR.ordinal());
		} // ends load
		
		/**
		 * Floors are matched to existing ones by exact name, so renaming a row counts as removing
		 * the old floor and adding a new one, and the old floor object is not kept.
		 */
		public void saveValues() 
		{
			// Pause updates while rebuilding the floor manager
			d_mediator.pauseUpdates();

			List<Floor> newFloors = saveFloors();
			
			FloorManager fm = d_mediator.getFloorManager();
			
			// Determine which floors were removed.  Those that aren't named
			// exactly the same get added to the floorsAdded list.	The removed
			// floors are put in floorsRemoved list.
			// Guts of the floor manager to be changed to match the table.
			List<Floor> floorsRemoved = new ArrayList<Floor>();
			List<Floor> floorsAdded= new ArrayList<Floor>();
			Map<String, Floor> floorsNotAdded = new HashMap<String, Floor>();
			
			// Determine new floors, modified floors
			for(Floor newFloor : newFloors) {
				Floor oldFloor = fm.get(newFloor.getName());
				
				if(oldFloor != null) {
					// Existing floor objects are updated in place rather than replaced, so
					// references held elsewhere stay valid.
					if(!newFloor.equals(oldFloor)) {
						// Copy new floor's properties onto the old floor
						oldFloor.setName(newFloor.getName());
						oldFloor.setBgImage(newFloor.getBgImage());
						oldFloor.setElevation(newFloor.getElevation());
						oldFloor.setSlabThickness(newFloor.getSlabThickness());
						oldFloor.setWallHeight(newFloor.getWallHeight());
						oldFloor.setClipColor(newFloor.getClipColor());
					} // ends if floor changed
					floorsNotAdded.put(newFloor.getName(), oldFloor);
				} // ends if old floor exists with this name
				else
					floorsAdded.add(newFloor);
			} // ends for each new floor, check for updated floors
			
			// Determine removed floors
			for(Floor oldFloor : fm.flatten()) {
				Floor changedFloor = floorsNotAdded.get(oldFloor.getName());
				if(changedFloor == null)
					floorsRemoved.add(oldFloor);
			} // ends for each old floor, check for removed floors
			
			// Added floors go in before removed ones come out; both run while updates are paused,
			// so listeners see one combined change on resume.
			fm.addAll(floorsAdded);
			fm.removeAll(floorsRemoved);
			d_mediator.resumeUpdates();
		} // ends saveValues
		
		/**
		 * Builds fresh floor objects from the table rows; null cells are passed through, so
		 * validateData should succeed first.
		 */
		protected List<Floor> saveFloors() {
			List<Floor> newFloors = new ArrayList<Floor>();
			guiDefaultTableModel tm = (guiDefaultTableModel)d_table.getModel();
			
			int count = tm.getRowCount();
			for(int i = 0; i < count; i++) {
				String name = (String)tm.getValueAt(i, Column.NAME.ordinal());
				UnitDouble elevation = (UnitDouble)tm.getValueAt(i, Column.ELEVATION.ordinal());
				UnitDouble wallHeight = (UnitDouble)tm.getValueAt(i, Column.WALL.ordinal());
				UnitDouble slabThickness = (UnitDouble)tm.getValueAt(i, Column.SLAB.ordinal());
				ModelImage bgImage = (ModelImage)tm.getValueAt(i, Column.BG.ordinal());
				Color color  = (Color)tm.getValueAt(i, Column.CLIPCOLOR.ordinal());
				
				Floor newFloor = new Floor(name, elevation, slabThickness, wallHeight, bgImage, color);
				newFloors.add(newFloor);
			} // ends for each row
			
			return newFloors;
		} // ends saveFloors
		
		private class BGImageTableCell extends AbstractCellEditor
								implements TableCellEditor, TableCellRenderer {
			
			private static final long serialVersionUID = -4378633585542267895L;

			private FloorBGImageEditor d_editor;
			private FloorBGImageEditor d_renderer;
			private DefaultTableCellRenderer d_defaultRend;
			private DefaultCellEditor d_defaultEditor;
			
			
			public BGImageTableCell() {
				super();
				d_defaultRend = new DefaultTableCellRenderer();
				d_defaultEditor = new DefaultCellEditor(new JTextField());
				d_editor = new FloorBGImageEditor(null, d_editImageAction);
				d_renderer = new FloorBGImageEditor(null, d_editImageAction);
				
				// Stop cell edit when floor is edited/deleted
				ActionListener editingDoneListener = new ActionListener() {
					
					@Override
					public void actionPerformed(ActionEvent evt) {
						stopCellEditing();
					} // ends actionPerformed
				}; // ends "editingDoneListener"

				d_editor.addFloorEditedListener(editingDoneListener);
				d_editor.addFloorDeletedListener(editingDoneListener);
				d_renderer.addFloorEditedListener(editingDoneListener);
				d_renderer.addFloorDeletedListener(editingDoneListener);
			} // ends constructor
			
			 @Override
			public boolean isCellEditable(EventObject e) 
			 {
				 // Only mouse events are filtered; keyboard and programmatic edit requests always
				 // start editing.
				 if(e instanceof MouseEvent) {
					MouseEvent me = (MouseEvent)e; 
					guiTable tbl = (guiTable)me.getSource();
					
					int row = tbl.rowAtPoint(me.getPoint());
					int col = tbl.columnAtPoint(me.getPoint());
					Rectangle rendBounds = tbl.getCellRect(row, col, false);
					
					// Translate mouse point to coordinates of the cell
					Point clickLoc = new Point(
										me.getX() - rendBounds.x,
										me.getY() - rendBounds.y);
					
					// Allow editing when the edit/delete buttons are clicked
					Rectangle[] btnBounds = {
							d_renderer.getEditButton().getBounds(),
							d_renderer.getDeleteButton().getBounds()};
					
					for(Rectangle bound : btnBounds) {
						if(bound.contains(clickLoc))
							return true;
					} // ends for each possible button
					
					// Outside the edit/delete buttons, only a double click
					// starts editing, so block selection still works.
					return (me.getClickCount() >= 2);
				 } // ends if event is mouse event
				 return true;
			 } // ends isCellEditable
			
			@Override
			public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) 
			{				
				// Component does not appear when isCellEditable
				// returns "false".
				
				Component sampleComp = d_defaultEditor.getTableCellEditorComponent(table, value, isSelected, row, column);
				return getComponent(d_editor, sampleComp, table, value, row, column, true, true);
			} // ends getTableCellEditorComponent

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) 
			{
				Component sampleComp = d_defaultRend.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);	
				return getComponent(d_renderer, sampleComp, table, value, row, column, isSelected, hasFocus);
			} // ends getTableCellRendererComponent

			@Override
			public Object getCellEditorValue() 
			{ return d_editor.getEditingFloor().getBgImage(); }
			
			///////////////////////////////////////////////////
			// Helpers
			private Component getComponent(FloorBGImageEditor component, Component defaultComp, 
									 JTable table, Object value, 
									 int row, int column, 
									 boolean isSelected, boolean hasFocus) 
			{
				String name = (String)table.getValueAt(row, Column.NAME.ordinal());
				// The name cell can be empty while a new row is being filled in, so a blank name
				// is used rather than passing null to the floor.
				if(name == null)
					name = "";
					
				ModelImage bgImage = (ModelImage)value;
				Floor defFloor = new Floor("");
				// A throwaway floor carries only the name and image into the shared editor;
				// elevation zero and a wall height of slab plus wall keep it valid, and nothing
				// here is written back to the model.
				Floor tempFloor = new Floor(
						name,
						new UnitDouble(0, SI.METER),
						new UnitDouble(0, SI.METER),
						defFloor.getSlabThickness().add(defFloor.getWallHeight()),
						bgImage,
						Floor.DEFAULT_COLOR);
				
				// Set list and editor information
				component.setEditingFloor(tempFloor);
				
				// Match the background and border of the default component
				Color bgColor = defaultComp.getBackground();
				// Non-Swing default components have no border to copy, so an empty border keeps
				// the cell from inheriting a stale one.
				Border border = BorderFactory.createEmptyBorder(0, 0, 0, 0);
				
				if(defaultComp instanceof JComponent)
					border = ((JComponent)defaultComp).getBorder();
				
				component.setBorder(border);
				component.setBackground(bgColor);
				return component;
			} // ends getComponent
		} // ends class BGImageTableCell

}
