package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagLayout;

import eltabex.Intl;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.TripFlags;
import eltabex.domain.quantity.IQuantity;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiPanel;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;

/**
 * Allows the user to set alarm info
 */
public class AlarmInfoPanel extends guiPanel {

	private static final long serialVersionUID = -8046233980788354678L;

	/** Layout that will stack the alarm stuff vertically */
	public static final int LAYOUT_VERTICAL = 0;
	
	/** Layout that will arrange components along a single row */
	public static final int LAYOUT_HORIZONTAL = 1;
	
	private final guiCheckBox d_enableAlarmCB;
	private ValueField<UnitDouble> d_setpointFld;
	private final guiCheckBox d_initStateCB;
	private final guiCheckBox d_latchCB;
	private final int d_layout;
	
	/**
	 * Creates a new info panel that will use a vertical layout
	 * @param msr Current measurement object (will be used to get appropriate units)
	 */
	public AlarmInfoPanel(IQuantity msr) {
		this(msr, LAYOUT_VERTICAL);
	}
	
	/** Same as {@link #AlarmInfoPanel(IQuantity)}, but can be passed a layout flag */
	public AlarmInfoPanel(IQuantity msr, int layout) {
		this(msr.get().unitType, layout);
	}
	
	/**
	 * Creates a new AlarmInfoPanel that will use a vertical layout
	 * @param unitType The unit type that will be displayed
	 */
	public AlarmInfoPanel(int unitType) {
		this(unitType, LAYOUT_VERTICAL);
	}
	
	/**
	 * Creates a new AlarmInfoPanel
	 * @param unitType The unit type that will be displayed
	 * @param layout One of the layout flags
	 */
	public AlarmInfoPanel(int unitType, int layout) {
		super(new GridBagLayout());
		
		d_layout = layout;
		d_enableAlarmCB = new guiCheckBox(Intl.intl("Enable Setpoint:"));
		d_setpointFld = ValueFields.udFld(UnitSystem.getSource(unitType));
		d_initStateCB = new guiCheckBox(Intl.intl("Initially activated"));
		d_latchCB = new guiCheckBox(Intl.intl("Trigger only once"));

		// Starts from trip flag value 1, so a new panel shows "Trigger only once" checked and
		// "Initially activated" unchecked, matching TripFlags.latch and TripFlags.initiallyOn for
		// that value.
		loadTripFlags(1);
		
		addComponents();
	}
	
	/**
	 * Used to actually add everything to the panel, depending on the layout selected
	 */
	private void addComponents() {
		// Links the setpoint, initial-state and latch controls to the enable checkbox; this runs
		// again on every reinitSetpoint, since that rebuilds the layout.
		LinkStatus.link(d_enableAlarmCB, new Component[] {d_setpointFld, d_initStateCB, d_latchCB});

		// Add stuff to the panel
		GridBagHelper gb = new GridBagHelper(this);
		if (d_layout == LAYOUT_VERTICAL) {
			gb.addRow(d_enableAlarmCB, d_setpointFld, 0);
			gb.addIdentRow(d_latchCB, 0);
			gb.addIdentRow(d_initStateCB, 0);
		} else {
			// The horizontal layout puts all four controls on one row with no indent, so any
			// layout value other than LAYOUT_VERTICAL ends up here.
			gb.addRow(d_enableAlarmCB, d_setpointFld, d_latchCB, d_initStateCB);
		}
		gb.finalizeRows();
	}
	
	/**
	 * Changes the units on the setpoint to the appropriate units for the specified measurement object
	 * @param msr Measurement object
	 */
	public void setCurrentMsr(IQuantity msr) {
		reinitSetpoint(msr.get().unitType);
	}
	
	/**
	 * Similar to {@link #setCurrentMsr(IQuantity)}, but can pass desired unit type directly.
	 * @param unitType The unit type that will be displayed
	 */
	public void setCurrentUnitType(int unitType) {
		reinitSetpoint(unitType);
	}
	
	private void reinitSetpoint(int unitType) {
		IUnitSrc newSrc = UnitSystem.getSource(unitType);
		ValueFields.setUnitSource(d_setpointFld, newSrc);

		// The components are removed and added again so the grid is rebuilt after the setpoint
		// field's unit source changes; invalidate and validate then lay the panel out again.
		removeAll();
		addComponents();
		
		invalidate();
		validate();
	}
	
	/**
	 * Loads the alarm data from the passed measurement and alarm info objects.  Also 
	 * automatically changes the units on the setpoint to be correct for the passed
	 * measurement object.
	 * @param msr Measurement object (used to get appropriate units)
	 * @param ai The AlarmInfo object (can be null for no alarm)
	 */
	public void load(IQuantity msr, AlarmInfo ai) {
		load(msr.get().unitType, ai);
	}
	
	/**
	 * Same as {@link #load(IQuantity, AlarmInfo)}, but allows unit type to be passed instead
	 * of measurement.
	 * @param unitType The unit type that will be displayed
	 * @param ai The AlarmInfo object (can be null for no alarm)
	 */
	public void load(int unitType, AlarmInfo ai) {
		// With a null AlarmInfo only the enable box is cleared, and the setpoint, latch and
		// initial-state controls keep whatever they showed before.
		d_enableAlarmCB.setSelected(ai != null);
		
		if (ai != null) {
			// Change the unit settings first so the setpoint is displayed correctly
			reinitSetpoint(unitType);
			
			// Now the data
			d_setpointFld.setValue(ai.setpoint);
			d_initStateCB.setSelected(TripFlags.initiallyOn(ai.tripFlags));
			d_latchCB.setSelected(TripFlags.latch(ai.tripFlags));
		}
	}
	
	/**
	 * Returns an AlarmInfo object based on panel settings.
	 * Returns null if alarm disabled.
	 */
	public AlarmInfo save() {
		if (!d_enableAlarmCB.isSelected()) {
			return null;
		}
		
		// Bit 2 marks initially activated and bit 1 marks latch, the reverse of the checkbox
		// order; for example, both boxes checked gives 3. These must stay in step with how
		// TripFlags decodes them in load.
		int tripFlags = 0;
		if (d_initStateCB.isSelected()) {
			tripFlags |= 2;
		}
		if (d_latchCB.isSelected()) {
			tripFlags |= 1;
		}
		
		// The setpoint is stored in the field's current unit source, so reinitSetpoint must run
		// before load sets the value, or the number is read in the wrong units.
		return new AlarmInfo(d_setpointFld.getValue(), tripFlags);
	}

	private void loadTripFlags(int flags) {
		d_initStateCB.setSelected(TripFlags.initiallyOn(flags));
		d_latchCB.setSelected(TripFlags.latch(flags));
	}
	
}
