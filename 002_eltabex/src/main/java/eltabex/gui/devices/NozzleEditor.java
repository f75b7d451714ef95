/*
 * Edits nozzle devices, whose only device-specific setting is a spray model chosen from the
 * project's spray models. The data panel holds a combo box and an Edit button. create builds a
 * nozzle with an empty name and the selected model, load selects the nozzle's model, and save
 * writes the selection back. Placement uses a free point geometry editor. The editor-level
 * validateData accepts every input, while the panel's own validateData rejects a missing spray
 * model.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.devices.sprayers.Nozzle;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.particle.Particle;
import eltabex.gui.actions.Actions;
import eltabex.gui.comboboxes.SprayModelComboBox;
import eltabex.gui.geom.FreePointGeomEditor;
import eltabex.gui.geom.IGeomEditor;

import melvotra.geometry.objs.IGeom;
import melvotra.gui.GridBagHelper;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;

public class NozzleEditor extends ADevcEditor<Nozzle>{
	private final NozzleDataPanel d_dataPanel;

	public NozzleEditor( final PyroMod pyMod ){
		d_dataPanel = new NozzleDataPanel( pyMod );
	}
	@Override
	public String getDesc() {
		return Intl.intl( "Nozzle" );
	}

	@Override
	public String getDefName() {
		return Intl.intl( "NOZZLE" );
	}

	@Override
	public IGeomEditor<? extends IGeom> createGeomEditor() {
		return new FreePointGeomEditor();
	}

	@Override
	public guiPanel getDataPanel() {
		return d_dataPanel;
	}

	@Override
	public boolean validateData(Component parent, Nozzle loadedObj,
			boolean showWarn, boolean allowModify) {
		return true;
	}
	
	@Override
	public Nozzle create() {
		// The model may be null if nothing is selected; the panel's validateData is what reports
		// that case.
		return new Nozzle( "", d_dataPanel.getSprayModel() );
	}
	
	@Override
	public void load( final Nozzle nozzle ) {
		// Expects a non-null nozzle, since its spray model is read directly.
		d_dataPanel.setSprayModel( nozzle );
	}
	
	@Override
	public void save( final Nozzle nozzle ) {
		nozzle.setSprayModel( d_dataPanel.getSprayModel() );
	}
	
	public class NozzleDataPanel extends guiPanel {
	
		private static final long serialVersionUID = -4506442033051845947L;
		private final SprayModelComboBox d_sprayCombo;
		public NozzleDataPanel( final PyroMod pyMod ) {
			setLayout( new GridBagLayout()  );
			d_sprayCombo = new SprayModelComboBox( pyMod.getSprayModels() );
			// Fixing the minimum size to the preferred size keeps the layout from shrinking the
			// combo below its initial width.
			d_sprayCombo.setMinimumSize( d_sprayCombo.getPreferredSize() );
			final JButton d_editSpray = new JButton( Intl.intl( "Edit" ) + "..." );
			d_editSpray.addActionListener( new ActionListener(){

				@Override
				public void actionPerformed(final ActionEvent arg0) {
					// Opens the spray model editor for the current selection; if the selection is
					// empty afterwards while the combo still has items, the first liquid-type
					// model is selected again.
					Actions.editSprayModel( (SprayModel ) d_sprayCombo.getSelectedItem() );
					if ( ( d_sprayCombo.getSelectedItem() == null ) && ( d_sprayCombo.getItemCount() > 0 ) ){
						d_sprayCombo.selectFirstOfType( Particle.Type.LIQUID );
					}
				}

			});
			// The initial choice is the first liquid-type spray model in the list.
			d_sprayCombo.selectFirstOfType( Particle.Type.LIQUID );
			
			GridBagHelper gb = new GridBagHelper( this );
			gb.addRow( Intl.intl( "Spray Type:" ), d_sprayCombo, d_editSpray );
			gb.finalizeRows();
		}
		
		public SprayModel getSprayModel(){
			return d_sprayCombo.getSelectedItem();
		}
		
		public void setSprayModel( Nozzle nozzle ) {
			d_sprayCombo.setSelectedItem( nozzle.getSprayModel() );
		}
		
		@Override
		public boolean validateData( final boolean showWarn, boolean allowModify ) {
			if ( super.validateData( showWarn, allowModify ) == false ) return false;
			
			if  ( d_sprayCombo.getSelectedItem() == null ){
				// The warning and the refocusing are controlled separately by showWarn and
				// allowModify.
				if ( showWarn ) guiDialog.showInvalidEntryMessage( this, Intl.intl( "Please choose a spray type." ) );
				if ( allowModify ) d_sprayCombo.requestFocus();
				return false;
			}
				
			return true;
		}
	}

}
