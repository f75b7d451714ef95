/*
 * Collects a name and either a particle type or an existing particle to copy, and builds the new
 * Particle from them. The constructor lays out the rows. validateData refuses blank or already
 * registered names. create reads the radio buttons to either build a fresh particle of the chosen
 * type or clone the chosen template.
 */
package eltabex.gui.particle;

import java.awt.Component;

import javax.swing.AbstractButton;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.boundcond.surf.PredefSurf;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.particle.Output;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;
import eltabex.gui.comboboxes.ParticleComboBox;

import melvotra.gui.Application;
import melvotra.gui.GridBagHelper;
import melvotra.gui.LinkStatus;
import melvotra.gui.guiDialog;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiTextField;
import melvotra.gui.guiUtil;

/**
 * Dialog box for creating a new particle.
 */
public class NewParticleDlg extends guiDialog {
	
	private static final long serialVersionUID = -8132843260894962985L;
	
	private final ParticleList d_partMgr;
	
	private final guiTextField     d_name;
	private final guiRadioButton   d_typeCB;
	private final PartDescCombo    d_typeCombo;
	private final guiRadioButton   d_templateCB;
	private final ParticleComboBox d_templateCombo;
	
	public NewParticleDlg(ParticleList partMgr) {
		super(Application.getApp().getActiveFrame(), Intl.intl("New Particle"), 9);
		d_partMgr = partMgr;
		
		// The field starts with a name generated by the same Particle name registry that
		// validateData later checks against.
		d_name        = new guiTextField(d_partMgr.getDomain().getNames(Particle.class).generateName());
		d_typeCB      = new guiRadioButton(Intl.intl("Particle Type:"));
		d_typeCombo   = new PartDescCombo();
		LinkStatus.link(d_typeCB, new Component[]{d_typeCombo});
		
		d_templateCB      = new guiRadioButton(Intl.intl("Particle Template:"));
		d_templateCombo   = new ParticleComboBox(partMgr);
		LinkStatus.link(d_templateCB, new Component[]{d_templateCombo});
		
		guiUtil.group(new AbstractButton[]{d_typeCB, d_templateCB});
		
		GridBagHelper gb = new GridBagHelper(getDialogPane());
		gb.addRow(Intl.intl("Particle Name:"), d_name, 0, 1.0);
		// With no existing particles there is nothing to copy, so the dialog shows only a plain
		// label and the type combo, and neither radio button is placed in the layout.
		if (d_partMgr.flatten(Particle.class).isEmpty()) {
			gb.addRow(Intl.intl("Particle Type:"), d_typeCombo, 0);
		} else {
			gb.addRow(d_typeCB, d_typeCombo, 1.0);
			gb.addRow(d_templateCB, d_templateCombo, 1.0);
		}
		gb.finalizeRows();
		
		// The type button is selected in both layouts, so when the template row is hidden, create
		// still takes the particle type path.
		d_typeCB.setSelected(true);
	}
	
	
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if(!super.validateData(showWarn, allowModify)) {
			return false;
		}
		
		//------- first check out the particle's name
		String reqName = d_name.getText().trim();
		// The name is trimmed first, so a name made only of spaces counts as empty.
		if(reqName.length() < 1) {
			String msg = Intl.intl("You must name the particle.");
			showMessageBox(msg);
			requestFocusHack();
			return false;
		}
		
		if(d_partMgr.getDomain().getNames(Particle.class).isRegistered(reqName)) {
			String msg = Intl.intl("Particle name is already in use.") + "\n" +
			             Intl.intl("Each particle must have a unique name.");
			showMessageBox(msg);
			requestFocusHack();
			return false;
		}
		
		return true;  // looks valid to me
	}
	
	
	// builds the particle from the dialog's current selections
	public Particle create() {
		// see if we are using particle descriptions
		if (d_typeCB.isSelected()) {
			PyroMod domain = d_partMgr.getDomain();
			
			// Reference comparison works because the combo holds the same String constants that
			// PartDescCombo adds. Any item that is neither the tracer constant nor the liquid
			// constant falls through to a solid particle, and so does a null selection.
			String selectedType = d_typeCombo.getSelectedItem();
			if(selectedType == PartDescCombo.MASSLESS_TRACER) {
				return new Particle(d_name.getValue(), Particle.Type.TRACER, new Output(1), null);
			}
			else if (selectedType == PartDescCombo.LIQUID) {
				Particle result = new Particle(d_name.getValue(), Particle.Type.LIQUID, new Output(10), null);
				
				// Without a domain the species stays null. Otherwise the predefined water vapor
				// species is looked up by name in the domain's species list.
				ExSpec spec = domain != null ? domain.getExSpecList().find(ExSpecList.Predefined.WATER_VAPOR.getName(), ExSpec.class, true) : null;
				result.setSpecies(spec);
				
				return result;
			}
			else {
				Particle result = new Particle(d_name.getValue(), Particle.Type.SOLID, new Output(10), null);
				
				// Solid particles get the predefined inert surface, or null when there is no
				// domain.
				Surface surf = domain != null ? domain.getSurfaceMgr().get(PredefSurf.INERT) : null;
				result.setSurface(surf);
				
				return result;
			}
		}
		else {  // from template
			assert d_templateCB.isSelected();
			Particle tpart   = d_templateCombo.getSelectedItem();
			// The template is cloned rather than shared, and only the clone is renamed, so the
			// existing particle keeps its name.
			Particle newPart = (Particle)tpart.clone();
			newPart.setName(d_name.getValue());
			return newPart;
		}
	}
}
