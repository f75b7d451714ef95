/*
 * Edits HVAC devices of two kinds, ducts and nodes, selected by the DUCT or NODE type code. The
 * single data panel offers one quantity combo box whose choices are filtered by the current type.
 * create builds a device of that type with an empty name and the chosen quantity, and load
 * switches the type to match the loaded device before selecting its quantity. save writes the
 * selection back. The type field is shared between the editor and its inner panel, so loading a
 * device of the other kind also changes what create builds afterwards.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.util.function.Predicate;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.hvac.DuctDevice;
import eltabex.domain.devices.hvac.HvacDevice;
import eltabex.domain.devices.hvac.NodeDevice;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.gui.comboboxes.QuantityComboBox;
import eltabex.gui.geom.IGeomEditor;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;

public class HvacDevcEditor extends ADevcEditor<HvacDevice>{
	/**
	 * Type codes for the constructor; with any other value create returns null and the quantity
	 * filter falls back to node quantities.
	 */
	public static final int DUCT = 0;
	public static final int NODE = 1;
	
	private final String d_desc;
	private final String d_defName;
	private final HvacDevcDataPanel d_dataPanel;
	private final IDevcEditor.Mode d_mode;
	/**
	 * Not final because loading a device of the other kind switches it.
	 */
	private int d_type;
	
	public HvacDevcEditor( PyroMod pymod, IDevcEditor.Mode mode, int type ){
		this( pymod, Intl.intl( "HVAC Device" ), Intl.intl( "HVAC" ), mode, type );
	}
	
	public HvacDevcEditor( PyroMod pyMod, String desc, String defName, IDevcEditor.Mode mode, int type){
		d_desc = desc;
		d_defName = defName;
		d_type = type;
		d_mode = mode;
		// Built last because the panel's constructor reads d_type through updateDlg, so the type
		// must already be set.
		d_dataPanel = new HvacDevcDataPanel( pyMod );
	}
	
	@Override
	public HvacDevice create() {
		final IQuantity meas = d_dataPanel.d_measCombo.getSelectedItem();
		if ( d_type == DUCT ){
			return new DuctDevice( "", meas );
		}
		else if ( d_type == NODE ){
			return new NodeDevice("", meas );
		}
		return null;
	}

	@Override
	public void save(final HvacDevice obj ) {
		if ( obj == null ){
			create();
		}
		else{
			d_dataPanel.save( obj );
		}
	}

	@Override
	public void load(final HvacDevice obj ) {
		d_dataPanel.load( obj );
	}

	@Override
	public String getDesc() {
		return d_desc;
	}

	@Override
	public String getDefName() {
		return d_defName;
	}

	@Override
	public guiPanel getDataPanel() {
		return d_dataPanel;
	}

	@Override
	public IGeomEditor createGeomEditor() {
		return null;
	}

	@Override
	public boolean validateData(Component parent, HvacDevice loadedObj,
			boolean showWarn, boolean allowModify) {
		// Passes false for both flags, so the panel itself shows no warning and moves no focus;
		// the result is false while no quantity is selected.
		return d_dataPanel.validateData( false, false );
	}
	
	private class HvacDevcDataPanel extends guiPanel{
		private static final long serialVersionUID = 5620527752378853409L;
		QuantityComboBox d_measCombo;
		PyroMod d_pyMod;
		public HvacDevcDataPanel( PyroMod pyMod){
			d_pyMod =pyMod;
			setLayout( new GridBagLayout() );
			final guiLabel quantity = new guiLabel( Intl.intl( "Quantity: "));
			d_measCombo = new QuantityComboBox();
			updateDlg();
			GridBagUtil.add( this, quantity, 0, 1, 1,1, 15, 0, 0, 0 );
			GridBagUtil.add( this, d_measCombo, 1, 1, 1, 1, 11, 0, 0, 0 );
		}
		
		// restricts the selectable quantities to the current device type
		private void updateDlg(){
			// The filter keeps only quantities of the HVAC type matching d_type, e.g. HVAC_DUCT
			// when d_type is DUCT.
			Predicate filter = null;
			if ( d_type == DUCT ){
				filter = new QuantityUtil.TypeFilter( 0L, QuantityType.HVAC_DUCT );
			}
			else{
				filter = new QuantityUtil.TypeFilter( 0L, QuantityType.HVAC_NODE );
			}
			d_measCombo.setFilter( filter );
		}
		
		public void load( final HvacDevice obj ) {
			// The filter is updated before the loaded quantity is selected; a null device matches
			// neither instanceof test and changes nothing.
			if ( obj instanceof DuctDevice && d_type != DUCT ){
				d_type = DUCT;
				updateDlg();
			}
			if ( obj instanceof NodeDevice && d_type != NODE ){
				d_type = NODE;
				updateDlg();
			}
			// A null device or quantity leaves the current combo selection as it is.
			if ( obj != null && obj.getQuantity() != null ){
				d_measCombo.setSelectedItem( obj.getQuantity() );
			}
		}

		public void save(final HvacDevice obj ) {
			final IQuantity msr = d_measCombo.getSelectedItem();
			// Writes null when nothing is selected; validateData reports false in that case.
			obj.setQuantity( msr );
		}
		@Override
		public boolean validateData(boolean showWarn, boolean allowModify) {
			if ( ! super.validateData( showWarn, allowModify ) ) {
				return false;
			}
			if ( d_measCombo.getSelectedItem() == null ){
				return false;
			}
			return true;
		}
		
	} //end class HvacDevcDataPanel

}
