/*
 * Edits a dry pipe's depressurize delay through a single field bounded below by zero, in seconds
 * with units from the unit system. The custom tab, record preview and geometry editor are all
 * turned off for this device type.
 */
package eltabex.gui.devices;

import java.awt.Component;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.domain.devices.sprayers.DryPipe;
import eltabex.gui.geom.IGeomEditor;
import eltabex.unitsystem.UnitSystem;

import melvotra.geometry.objs.IGeom;
import melvotra.gui.GridBagHelper;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;
import melvotra.util.DoubleVR;

/**
 * Device editor for DryPipe objects
 */
public class DryPipeEditor extends ADevcEditor<DryPipe> {
	private final ValueField<UnitDouble> d_delayFld;
	
	public DryPipeEditor() {
		d_delayFld = ValueFields.udFld(DoubleVR.above(0.0, false), 
				SI.SECOND, 
				UnitSystem.getSource(2));
		
		// The field starts at a fresh DryPipe's delay, so its default follows the domain object.
		DryPipe defaultPipe = new DryPipe("");
		d_delayFld.setValue(defaultPipe.getDelay());
	}
	
	@Override
	public String getDesc() {
		return Intl.intl("Dry Pipe");
	}

	@Override
	public String getDefName() {
		return Intl.intl("DRYPIPE");
	}
	
	@Override
	public boolean getCustomEnabled() {
		return false;
	}
	
	@Override
	public boolean getPreviewEnabled() {
		return false;
	}

	@Override
	public DryPipe create() {
		return new DryPipe("");
	}
	
	@Override
	public void load(DryPipe pipe) {
		d_delayFld.setValue(pipe.getDelay());
	}

	@Override
	public void save(DryPipe pipe) {
		pipe.setDelay(d_delayFld.getValue());
	}

	@Override
	public IGeomEditor<? extends IGeom> createGeomEditor() {
		// No geometry
		return null;
	}

	@Override
	public guiPanel getDataPanel() {
		// Lay out the panel
		guiPanel pnl = new guiPanel();
		GridBagHelper gb = new GridBagHelper(pnl);
		
		gb.addRow(Intl.intl("Depressurize delay:"), d_delayFld, 0);
		
		gb.finalizeRows();
		
		return pnl;
	}

	@Override
	public boolean validateData(Component parent, DryPipe loadedObj,
			boolean showWarn, boolean allowModify) {
		// Always accepts, because the field's own range limits the delay.
		return true;
	}

}
