/*
 * Dialog for naming a new species, either by picking a predefined name from the domain's free list
 * or by typing a custom name with a primitive or lumped kind. The constructor builds the widgets,
 * sets defaults, then lays them out. validateData checks only the custom choice. The callers read
 * the choice through the is and get accessors.
 */
package eltabex.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JDialog;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.ExSpec;

import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiTextField;

public class ExSpecNewDlg extends guiDialog {

	private static final long serialVersionUID = -4447950882839500308L;

	private final PyroMod d_domain;
	
	private guiRadioButton d_rbPredef;
	private guiRadioButton d_rbCustom;

	private guiComboBox d_cbPredef;
	private guiTextField d_custom;

	private guiRadioButton d_rbPrimitive;
	private guiRadioButton d_rbLumped;

	public ExSpecNewDlg(JDialog owner, PyroMod domain) {
		super(owner, Intl.intl("New Species"), 9);
		d_domain = domain;
		initWidgets(domain);
		addWidgets(getDialogPane());
	}

	private void initWidgets(PyroMod domain) {
		// The generated name only pre-fills the custom field, and the user may change it.
		String suggName = domain.getNames(ExSpec.class).generateName();
		List<String> preDef = domain.getExSpecList().getPredefinedSpeciesNamesFree();

		d_rbPredef = new guiRadioButton(Intl.intl("Predefined:"));
		d_rbCustom = new guiRadioButton(Intl.intl("Custom:"));

		d_cbPredef = new guiComboBox<>(preDef);
		d_custom = new guiTextField(suggName);

		d_rbPrimitive = new guiRadioButton(Intl.intl("Primitive"));
		d_rbLumped = new guiRadioButton(Intl.intl("Lumped"));

		// Ties the predefined combo to its radio button, and the name field and both kind buttons
		// to the custom button.
		LinkStatus.link(d_rbPredef, new Component[] { d_cbPredef });
		LinkStatus.link(d_rbCustom, new Component[] { d_custom, d_rbPrimitive, d_rbLumped });

		ButtonGroup bg1 = new ButtonGroup();
		bg1.add(d_rbPredef);
		bg1.add(d_rbCustom);

		ButtonGroup bg2 = new ButtonGroup();
		bg2.add(d_rbPrimitive);
		bg2.add(d_rbLumped);

		d_rbPrimitive.setSelected(true);

		// Predefined is chosen by default when free names exist. Otherwise it is disabled and
		// custom is forced, so getSpeciesPredef is not used with an empty combo.
		if( preDef.size() > 0 )
			d_rbPredef.setSelected(true);
		else {
			d_rbPredef.setEnabled(false);
			d_cbPredef.setEnabled(false);
			d_rbCustom.setSelected(true);
		}
	}

	@Override
	public boolean validateData(boolean showWarn, boolean allowModify) {
		if ( ! super.validateData(showWarn, allowModify) )
			return false;

		if ( d_rbCustom.isSelected() ) {
			String customName = d_custom.getText().trim();
			if ( customName.isEmpty() ) {
				if ( showWarn ) {
					String msg = Intl.intl("The name cannot be empty.");
					showMessageBox(msg);
					requestFocusHack();
				}
				return false;
			}
			if ( d_domain.getNames(ExSpec.class).isRegistered(customName) ) {
				if ( showWarn ) {
					String msg = Intl.intl("Species name is already in use.\nEach species must have a unique name.");
					showMessageBox(msg);
					requestFocusHack();
				}
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Must run after initWidgets, which creates every component placed here.
	 */
	private void addWidgets(Container c) {
		c.setLayout(new GridBagLayout());
		GridBagUtil.add(c, d_rbPredef,    0, 0, 1, 1, 0, 0, 12, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(c, d_cbPredef,    1, 0, 1, 1, 0, 0, 12,  0, 2, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(c, d_rbCustom,    0, 1, 1, 1, 0, 0,  0, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(c, d_custom,      1, 1, 1, 1, 0, 0,  0,  0, 2, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(c, d_rbPrimitive, 0, 2, 2, 1, 12, 18, 0, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add(c, d_rbLumped,    0, 3, 2, 1, 0,  18, 0, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
	}

	public boolean isPredefined() {
		return d_rbPredef.isSelected();
	}

	public boolean isCustom() {
		return d_rbCustom.isSelected();
	}

	/**
	 * Meaningful only when isPredefined is true.
	 */
	public String getSpeciesPredef() {
		return d_cbPredef.getSelectedItem().toString();
	}

	public String getSpeciesCustom() {
		return d_custom.getText().trim();
	}

	/**
	 * The kind buttons keep their state even when predefined is chosen. Primitive is selected by
	 * default.
	 */
	public boolean isPrimitive() {
		return d_rbPrimitive.isSelected();
	}

	public boolean isLumped() {
		return d_rbLumped.isSelected();
	}

}
