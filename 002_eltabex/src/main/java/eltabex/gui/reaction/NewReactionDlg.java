package eltabex.gui.reaction;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.reaction.Reaction.ReacType;
import eltabex.domain.reaction.ReactionList;
import eltabex.gui.comboboxes.ExSpecComboBox;
import eltabex.gui.comboboxes.ReactionComboBox;

import melvotra.gui.Application;
import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.gui.guiTextField;

public class NewReactionDlg extends guiDialog {

	private static final long serialVersionUID = -2361461368515213155L;

	/**
	 *  Dialog that allows user to set the reaction type (simple or complex) and the base reaction
	 */

	// ------------------------------------------- private member data ---------------------
	private ReactionList            d_reacList  = null;
	private guiTextField            d_name      = null;
	private guiComboBox<Reaction>   d_baseReac  = null;
	private guiComboBox<ReacType>   d_reacType  = null;
	private guiLabel                d_fuelLbl   = null;
	private guiComboBox<ExSpec>     d_fuelSpec  = null;

	/**
	 *  Constructor 
	 *
	 * @param  reacList     list of existing reactions
	 * @param  defaultBase  default "base reaction" for combo box
	 * @param  specs        species offered as fuel for a complex reaction
	 */

	public NewReactionDlg(ReactionList reacList, Reaction defaultBase, ExSpecList specs) {
		super(Application.getApp().getActiveFrame(), Intl.intl("New Reaction"), 9);
		d_reacList = reacList;
		
		//------ create the combo boxes and get them ready for work

		d_baseReac = getReacCombo(d_reacList, defaultBase);

		//------ create the reaction type combo boxes and complex reaction combos
		d_reacType = new guiComboBox<>();
		d_reacType.addItem( ReacType.SIMPLE );
		d_reacType.addItem( ReacType.COMPLEX );
		// The renderer shows each type's id instead of the enum's toString text.
		d_reacType.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList list, Object value,
					int index, boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value instanceof ReacType)
					setText(((ReacType)value).id);
				return this;
			}
		});


		d_fuelLbl  = new guiLabel(Intl.intl("Fuel Species:"));
		d_fuelSpec = new ExSpecComboBox(specs);
		d_fuelLbl.setVisible(false);
		d_fuelSpec.setVisible(false);
		// The fuel row is shown only while COMPLEX is selected; getFuel and validateData rely on
		// this visibility to decide whether a fuel is required.
		d_reacType.addItemListener(e -> {
			boolean visible = d_reacType.getSelectedItem().equals(ReacType.COMPLEX);
			d_fuelLbl.setVisible(visible);
		    d_fuelSpec.setVisible(visible);
		});

		//------- "name:" label and text field
		d_name = new guiTextField(generateUniqueName());
		//------ pack all the components into a panel

		guiPanel dlgPanel = getDialogPane();
		dlgPanel.setLayout(new GridBagLayout());
		
		int row = 0;
		
		GridBagUtil.add(dlgPanel, new guiLabel(Intl.intl("Reaction Name") + ":"), 
				0, row, 1, 1, 0, 0, 6, 12, 0, 0, 0, GridBagConstraints.WEST);
		GridBagUtil.add(dlgPanel, d_name,
				1, row++, 1, 1, 0, 0, 6, 0);
		// Radio buttons and a template row appear only when reactions exist to copy; otherwise the
		// type uses a plain label and stays enabled.
		if(!d_reacList.flatten().isEmpty()) {
			guiRadioButton typeReacRB = new guiRadioButton(Intl.intl("Reaction Type:"));
			GridBagUtil.add(dlgPanel, typeReacRB,
					0, row, 1, 1, 0, 0, 6, 12, 0, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(dlgPanel, d_reacType,
					1, row++, 1, 1, 0, 0, 6, 0);
			GridBagUtil.add(dlgPanel, d_fuelLbl,
					0, row, 1, 1, 0, 0, 6, 12, 0, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(dlgPanel, d_fuelSpec,
					1, row++, 1, 1, 0, 0, 6, 0);
			guiRadioButton tempReacRB = new guiRadioButton(Intl.intl("Template Reaction:"));
			GridBagUtil.add(dlgPanel, tempReacRB,
					0, row,  1, 1, 0, 0, 6, 12, 0, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(dlgPanel, d_baseReac,
					1, row++, 1, 1, 0, 0, 6, 0);
			LinkStatus.link(tempReacRB, new Component[]{ d_baseReac } );
			// The fuel combo is linked to the type radio button too, so choosing a template
			// disables it and turns off the fuel check in validateData.
			LinkStatus.link( typeReacRB, new Component[]{ d_reacType, d_fuelSpec } );
			new guiButtonGroup(tempReacRB, typeReacRB);
			// The type option starts selected, so the template combo starts disabled and
			// getBaseReac returns null until the user switches.
			typeReacRB.setSelected(true);
		} else { // no existing reactions so don't need to provide option to make a templated reaction
			guiLabel typeReacLab = new guiLabel(Intl.intl("Reaction Type:"));
			GridBagUtil.add(dlgPanel, typeReacLab,
					0, row, 1, 1, 0, 0, 6, 12, 0, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(dlgPanel, d_reacType,
					1, row++, 1, 1, 0, 0, 6, 0);
			GridBagUtil.add(dlgPanel, d_fuelLbl,
					0, row, 1, 1, 0, 0, 6, 12, 0, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(dlgPanel, d_fuelSpec,
					1, row++, 1, 1, 0, 0, 6, 0);
		}
	}

	// Validate dialog data before closing dialog
	@Override
	public boolean validateData( boolean showWarn, boolean allowModify ) {
		if( ! super.validateData( showWarn, allowModify ) )
			return false;

		//------- check out the reaction name
		String reqName = d_name.getText();
		// Unlike the particle dialog, the name is not trimmed, so surrounding spaces count as part
		// of the name in this check.
		if( nameInUse( reqName ) ) {
			String msg = Intl.intl("Reaction name already in use.\nEach reaction must have a unique name.");
			showMessageBox( msg );
			requestFocusHack();
			return false;
		}
		if( d_name.getText().length() < 1 ) {
			String msg = Intl.intl("You must name the reaction.");
			showMessageBox( msg );
			requestFocusHack();
			return false;
		}
		// A missing fuel blocks closing only for a complex reaction chosen by type, when the fuel
		// combo is both visible and enabled.
		if (d_fuelSpec.isEnabled() && d_fuelSpec.isVisible() && d_fuelSpec.getSelectedItem() == null) {
			String msg = Intl.intl("Cannot create a complex reaction "
					+ "without a fuel species. Add a fuel species to proceed.");
			showMessageBox( msg );
			requestFocusHack();
			return false;
		}
		
		return true;
				
		
	}

	// builds the combo box listing the existing reactions, with defaultReac preselected
	private guiComboBox<Reaction> getReacCombo(ReactionList reacList, Reaction defaultReac) {

		guiComboBox<Reaction> combo = new ReactionComboBox(reacList, defaultReac);

		return (combo);
	}

	/**
	 *  Handle dialog pop-up
	 */
	@Override
	public int doModal() {
		return super.doModal();
	}
	

	@Override
	public String getName() {
		return d_name.getValue();
	}

	//this method checks to make sure there are reactions to build a combo box from 
	// if there aren't then return null 
	public Reaction getBaseReac() {
		// Without existing reactions the template combo was never laid out, so its selection is
		// ignored.
		if (d_reacList.flatten().isEmpty()) return null;
		if (d_baseReac.isEnabled()) return (d_baseReac.getSelectedItem());
		return null;
	}
	
	// returns the type of reaction selected
	public ReacType getReacType () {
		// Returns null when the template option is chosen, because the type combo is then
		// disabled.
		if(!d_reacType.isEnabled()) return null;
		return (d_reacType.getSelectedItem());
	}
	
	// returns the fuel species selected 
	public ExSpec getFuel() {
		if(d_fuelSpec.isVisible() && d_fuelSpec.isEnabled()) {
			return (d_fuelSpec.getSelectedItem());
		}
		return null;
	}
	
	private String generateUniqueName() {
		return d_reacList.getDomain().getNames(Reaction.class).generateName();
	}
	
	private boolean nameInUse(String name) {
		return d_reacList.getDomain().getNames(Reaction.class).isRegistered(name);
	}
}
