/*
 * A dialog lets the user choose which quantities an AMeasurementSet outputs, by ticking rows in a
 * two-column table backed by the inner MeasurementTableModel. The model lists the object and
 * static quantities that pass a filter built from the set's output type, maps each quantity to its
 * row, and keeps one boolean per row. A model listener refreshes the count label and the
 * velocity-sign controls whenever a tick changes. validateData rejects a count above the maximum,
 * and getSaveTask builds an undoable task that writes the ticks and velocity sign back to the set
 * and restores the old ones on undo.
 */
package eltabex.gui.output;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.SimParams;
import eltabex.domain.output.AMeasurementSet;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.quantity.VelocitySign;

import melvotra.gui.Application;
import melvotra.gui.SplitButton;
import melvotra.gui.guiAction;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.table.guiTable;
import melvotra.util.AUndoableTask;
import melvotra.util.Task;
import melvotra.util.TypedProp;

public class QuantitySetDlg extends guiDialog {

	private static final long serialVersionUID = 6869169854791368907L;

	/**
	 * Fetched from the running application when the dialog is built; getPyroMod and getFileOutput
	 * read through it.
	 */
	private final PyroMod d_pyromod = ((EltaBex)Application.getApp()).getMediator();
	
	private final AMeasurementSet		d_measurementSet;
	private MeasurementTableModel		d_model;
	private final guiTable				d_tEnabledQuantities;
	private final JScrollPane			d_spEnabledQuantities;
	private final guiLabel				d_lNumberQuansChosen;
	private final guiLabel				d_velSignLbl;
	private final guiComboBox<VelocitySign>		d_velSignCB;
	/**
	 * Upper bound on ticked rows; Integer.MAX_VALUE makes the count label drop the "/max" part.
	 */
	private final int					d_maxQuantities;

	private final JButton						d_resetButton;

	
	/**
	 * The keys of these two props name the entries the dialog size is loaded from and saved to.
	 */
	private final TypedProp<Integer>		d_prefSizeX;
	private final TypedProp<Integer>		d_prefSizeY;
	
	/**
	 * Key under which each reset action passed to the constructor is given a reference to this
	 * dialog, so the action can reach it.
	 */
	public static final String	DLG = "QuantityDlg"; 
	
	public QuantitySetDlg(
			JFrame owner, String title, AMeasurementSet mset, int maxQuantities, TypedProp<Integer> prefSizeX, TypedProp<Integer> prefSizeY,
			Action... actions)
	{
		super(owner, title, 9);
		
		d_measurementSet = mset;
		d_maxQuantities  = maxQuantities;
		
		d_prefSizeX = prefSizeX;
		d_prefSizeY = prefSizeY;
		
		// The rows are fixed for the output type the set has now; updateMeasurementTableModel
		// builds a new model if that type changes.
		d_model = new MeasurementTableModel(mset.getOutputType());
		d_tEnabledQuantities	= new guiTable(d_model,0);
		d_tEnabledQuantities.setCellSelectionEnabled(false);
		d_tEnabledQuantities.setShowVerticalLines(false);
		d_spEnabledQuantities	= new JScrollPane(d_tEnabledQuantities);	
		d_lNumberQuansChosen 	= new guiLabel(Intl.intl("0 Quantities Chosen"));		
		getNumberQuansChosen().setForeground(Color.BLUE);
		
		// Make the Output checkbox's column not stetch
		d_tEnabledQuantities.autoSizeColumns(true, 200);
		// Auto-sizing runs first so the checkbox column's preferred width reflects its content
		// before it is used as the cap.
		TableColumn checkCol = d_tEnabledQuantities.getColumnModel().getColumn(0);
		checkCol.setMaxWidth(checkCol.getPreferredWidth());
		
		d_velSignLbl = new guiLabel(Intl.intl("Velocity Sign:"));
		d_velSignCB = new guiComboBox<>(VelocitySign.values());
		getVelSignLbl().setToolTipText("PLOT3D_VELO_INDEX");
		
		// With extra actions the button opens a popup listing Clear Selection and then each action
		// in order; without any, the button clears directly.
		if( actions.length > 0 ) {
			
			// create a set of reset actions and drop them all in a reset menu 
			JPopupMenu resetMenu = new JPopupMenu();
			resetMenu.add(new ClearAction(Intl.intl("Clear Selection")));
			for(Action a : actions) {
				a.putValue(QuantitySetDlg.DLG, this);
				resetMenu.add(a);
			}
			d_resetButton = new JButton(Intl.intl("Reset..."));
			d_resetButton.addActionListener((evt) -> {
				int x = 1;
				// The popup opens just below the button, one pixel in from its left edge.
				int y = d_resetButton.getSize().height;
				resetMenu.show(d_resetButton, x, y);
			});
		}
		else {
			d_resetButton = new JButton(Intl.intl("Clear Selection"));
			d_resetButton.addActionListener((evt)->clearSelection());
		}
			
		// The model's loadValues sets flags without firing events, so this runs before the
		// listener is added and refreshes the label and controls itself.
		loadValues();
				
		// setValueAt fires only on a real change, so each tick or untick recounts and re-enables
		// the velocity controls.
		d_model.addTableModelListener(new TableModelListener() {	
			@Override
			public void tableChanged(TableModelEvent e) {						
				updateNumQuansSelected();
				updateVelSign();
			}	
		});
				
		setResizable(true);
		setMinimumSizeEnabled(true);
		loadPreferredSize(d_prefSizeX.key.toString(), d_prefSizeY.key.toString());
	}
	
	protected String getTaskDesc() {
		return Intl.intl("Save Quantities");
	}
	
	
	@Override
	public int doModal() {
		int result = super.doModal();
		// The size is saved after the dialog closes, whatever the result.
		savePreferredSize(d_prefSizeX.key.toString(), d_prefSizeY.key.toString());
		return result;
	}
	
	
	/*
	 *    Overrides 
	 */

	@Override 
	public boolean validateData(boolean showWarn, boolean allowModify) {
		
		// With a maximum of 4, five ticked rows show the error and return false; four pass on to
		// the superclass check.
		final int count = countSelQuantities();
		if( count > d_maxQuantities ) {
			JOptionPane.showMessageDialog(
					this, 
					String.format(Intl.intl("Please choose no more than %d quantities."), d_maxQuantities), 
					Intl.intl("Error"), 
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return super.validateData(showWarn, allowModify);
	}

	
	/*
	 *     Public Methods 
	 */
	
	public void loadValues() {
		// Ticks are only ever set to true here, and every quantity in the set must be a row of the
		// model, since a missing key unboxes a null index.
		d_model.loadValues(d_measurementSet.getQuantities());
		// Membership is tested with a freshly created velocity quantity; the combo is set from the
		// set only when velocity is among its quantities.
		if( d_measurementSet.getQuantities().contains(Quantity.VELOCITY.create()) )
			getVelSignCB().setSelectedItem(d_measurementSet.getVelocitySign());
		updateNumQuansSelected();
		updateVelSign();
	}
	
	/**
	 * Ticks go through the table, so each changed row fires an event and the label updates; every
	 * quantity passed must be a row of the model.
	 */
	public void selectQuantities(Set<IQuantity> quantities) {
		final Map<IQuantity,Integer>	ixMap = d_model.d_ixMap;
		for( IQuantity quantity : quantities ) {
			Integer idx = ixMap.get(quantity);
			d_tEnabledQuantities.setValueAt(true, idx, 0);
		}
	}
	
	public void updateUI() {
		d_tEnabledQuantities.updateUI();
	}
	
	
	protected Collection<IQuantity> getSelectedQuantities() {
		return d_model.saveValues();
	}
	
	
	protected Task getSaveTask() {
		// The ticked quantities are captured when the task is built, but the velocity sign is read
		// from the combo when the task runs.
		final Collection<IQuantity> measurements = getSelectedQuantities();
		
		return new AUndoableTask() {
			private List<IQuantity>	d_oldMeasurements;
			private VelocitySign	d_oldVelocitySign;
			@Override
			public void undo() {
				d_measurementSet.setQuantities(d_oldMeasurements);
				d_measurementSet.setVelocitySign(d_oldVelocitySign);
			}
			@Override
			public void run() {
				// The old list is copied before it is replaced so undo can put it back.
				d_oldMeasurements = new ArrayList<>(d_measurementSet.getQuantities());
				d_measurementSet.setQuantities(measurements);
				// The old sign is always remembered, but a new one is written only when the saved
				// quantities include velocity; undo restores both.
				d_oldVelocitySign = d_measurementSet.getVelocitySign();
				if( d_measurementSet.getQuantities().contains( Quantity.VELOCITY.create() ) ) {
					d_measurementSet.setVelocitySign( (VelocitySign)getVelSignCB().getSelectedItem() );
				}
			}
		};
	}
	
	
	/*
	 *     Protected Methods
	 */
	
	private int countSelQuantities() {
		int count = 0;
		for(int n = 0; n < d_tEnabledQuantities.getRowCount(); n++) {
			// Column 0 returns the row's boolean flag, so the cast never meets null.
			Boolean value = (Boolean)d_tEnabledQuantities.getValueAt(n, 0);
			final boolean selected = value.booleanValue();  
			if(selected) count++;
		}
		return count;
	}
	
	protected void updateNumQuansSelected() {
		final int count = countSelQuantities();
		
		// more than the maximum number of quantities is flagged in red; validateData rejects it
		final Color c = ( count > d_maxQuantities ? Color.RED : Color.BLUE );
		getNumberQuansChosen().setForeground(c);
		
		// With a maximum of 6 and three ticks the label reads "3/6 Quantities Chosen"; with no
		// limit it reads "3 Quantities Chosen".
		final String text = ( d_maxQuantities < Integer.MAX_VALUE 
							? String.format(Intl.intl("%d/%d Quantities Chosen"), count, d_maxQuantities)
							: String.format(Intl.intl("%d Quantities Chosen"), count));
		getNumberQuansChosen().setText(text);
	}
	
	
	protected void updateVelSign() {
		Integer ix = d_model.d_ixMap.get(Quantity.VELOCITY.create());
		// If the output type offers no velocity row the controls keep whatever enabled state they
		// had.
		if( ix != null ) {
			boolean enabled = d_model.d_enableStatus[ix];
			getVelSignCB().setEnabled(enabled);
			getVelSignLbl().setEnabled(enabled);
		}
	}
	
	
	protected boolean isMsrSelected(IQuantity msr) {
		return d_model.isMsrSelected(msr);
	}
	
	public boolean containsQauntity(IQuantity quantity) {
		return d_model.d_ixMap.containsKey(quantity);
	}
	
	/**
	 * Ticks are carried over from the old model to a new one built for the set's current output
	 * type.
	 */
	protected void updateMeasurementTableModel() {
		// get the selected quantities and assign new model 
		Collection<IQuantity> quantities = d_model.saveValues();
		d_model = new MeasurementTableModel(d_measurementSet.getOutputType());
		d_tEnabledQuantities.setModel(d_model);
		
		// redo the auto wdith and formatting work on the new model
		d_tEnabledQuantities.autoSizeColumns(true, 200);
		TableColumn checkCol = d_tEnabledQuantities.getColumnModel().getColumn(0);
		checkCol.setMaxWidth(checkCol.getPreferredWidth());
		
		// lastly add a table model listener and restore the previous selection
		d_model.addTableModelListener( new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				updateNumQuansSelected();
				updateVelSign();
			}
		});
		// Quantities with no row in the new model are dropped so the model's loadValues finds
		// every key.
		quantities.retainAll(d_model.d_ixMap.keySet());
		d_model.loadValues(new HashSet<>(quantities));
	}
	
	/*
	 * 	Inner classes 
	 */
	
	protected class MeasurementTableModel extends AbstractTableModel {
		
		private static final long serialVersionUID = 7028159279044149212L;
		
		/**
		 * Inverse of d_availMsr, from quantity to row; for equal quantities the later row wins.
		 */
		private final Map<IQuantity, Integer>	d_ixMap;
		private final IQuantity[]				d_availMsr;
		private final boolean[]					d_enableStatus;
		
	    public MeasurementTableModel(long outputType) {
	    	
			List<IQuantity> quantities = new ArrayList<>();
			final Predicate<Quantity> filter = new QuantityUtil.TypeFilter(outputType);
			// Object quantities come first and static ones after, which fixes the row order.
			quantities.addAll(QuantityUtil.generateAllObjectQuanties(EltaBex.getApp().getMediator(),filter, true));
			quantities.addAll(QuantityUtil.generateStaticQuantities(filter,true));
			d_availMsr = quantities.toArray(new IQuantity[quantities.size()]);
			
			d_ixMap = new HashMap<>();
			int ix = 0;
			for (IQuantity m : d_availMsr)
				d_ixMap.put(m, ix++);
			
			d_enableStatus = new boolean[d_availMsr.length];
			Arrays.fill(d_enableStatus, false);
		}

		protected boolean isMsrSelected(IQuantity msr) {
			// A quantity with no row unboxes null here and throws NullPointerException.
			final int ix = d_ixMap.get(msr);
			return d_enableStatus[ix];
		}
		
		public void loadValues(Set<IQuantity> measurements) {
			for(IQuantity m : measurements) {
				int ix = d_ixMap.get(m); 
				d_enableStatus[ix] = true;
			}
		}
		
		/**
		 * Returns a new list of the ticked quantities in row order.
		 */
		public Collection<IQuantity> saveValues() {
			List<IQuantity> measurements = new ArrayList<>(5);
			for(int m = 0; m < getRowCount(); m++) {
				if( (Boolean)getValueAt(m,0) )
					measurements.add(d_availMsr[m]);
			}
			return measurements;
		}
		
	    public int getColumnCount() { return 2; }

	    public int getRowCount() { return d_availMsr.length; }

	    public String getColumnName(int col) { 
			switch(col) {
			case 0  : return Intl.intl("Output");
			case 1  : return Intl.intl("Quantity");
			default : return null;
			}
	    }

	    public Class getColumnClass(int c) {
	        return c == 0 ? Boolean.class : String.class;
	    }

	    /**
	     * Only the checkbox column can be edited.
	     */
	    public boolean isCellEditable(int row, int col) {
	    	return col == 0;
	    }
	  
	    public Object getValueAt(int row, int col) {
	    	switch(col) {
	    	case 0 : return d_enableStatus[row];
	    	case 1 : return d_availMsr[row].getDescription();
	    	default: return null;
	    	}
	    }

	    /**
	     * Null values and other columns are ignored; setting a row to the value it already has
	     * fires no event, so listeners run only on real changes.
	     */
	    public void setValueAt(Object value, int row, int col) {
	    		    	
	        if (col == 0 && value != null) {
	        	
	        	// update the enable status only if value has changed 
	        	boolean oldVal = d_enableStatus[row];
	        	boolean newVal = (Boolean)value;
				
				if( oldVal != newVal ) {					
					d_enableStatus[row] = newVal;
					fireTableCellUpdated(row, col);
		    	}
	        }
	    }
	}
	
	/*
	 *   	Accessor Methods 
	 */
	
	public PyroMod getPyroMod() {
		return d_pyromod;
	}
	
	/**
	 * Read through the mediator on each call, not cached.
	 */
	public SimParams.FileOutput getFileOutput() {
		return d_pyromod.getSimParams().getFileOutput();
	}
	
	public JScrollPane getspEnabledQuantities() {
		return d_spEnabledQuantities;
	}
	
	public guiLabel getNumberQuansChosen() {
		return d_lNumberQuansChosen;
	}
	
	public guiLabel getVelSignLbl() {
		return d_velSignLbl;
	}
	
	public guiComboBox<VelocitySign> getVelSignCB() {
		return d_velSignCB;
	}
	
	public guiTable getQuantitiesTable() {
		return d_tEnabledQuantities;
	}
	
	public JButton getResetButton() {
		return d_resetButton;
	}
	
	/**
	 * Shows a SplitButton's menu below it at its left edge; events from any other source do
	 * nothing.
	 */
	protected class ResetAction extends guiAction {
		
		private static final long serialVersionUID = -5099678688259771817L;
		
		public ResetAction(String name) {
			super(name);
		}

		@Override
		public void actionPerformed(ActionEvent e) {			
			if( e.getSource() instanceof SplitButton ) 
			{
				SplitButton btn = (SplitButton)e.getSource();				
				int x = 0;
				int y = btn.getPreferredSize().height;
				btn.getMenu().show(btn, x, y);
			}
		}
	}
	/**
	 * Rows that were ticked fire events as they are cleared, which also updates the velocity
	 * controls; the label is refreshed once more at the end.
	 */
	protected void clearSelection() {
		
		// unselect all the check boxes
		for( int m = 0; m < d_tEnabledQuantities.getRowCount(); m++ ) 
			d_tEnabledQuantities.setValueAt(false, m, 0);
		
		d_tEnabledQuantities.updateUI();
		updateNumQuansSelected();
	
	}
	
	/**
	 * Put first in the reset popup when the dialog is given extra actions.
	 */
	protected class ClearAction extends guiAction {

		private static final long serialVersionUID = -2553535237002728307L;
		
		public ClearAction(String name) {
			super(name);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			
			clearSelection();
		}
	}
	
}
