/*
 * Edits a heat detector link model inside a dialog. The constructor takes the model manager and
 * unit system from the running application and lays out a Properties tab of fields and an Advanced
 * tab. It then loads a blank model and leaves the panel disabled until a caller passes a real
 * model to init. init copies a model's values into the fields and save copies them back. commit
 * runs save as a one-time task through the application's task manager under an edit label, while
 * preview writes the fields straight into a given object. The initial temperature is optional, and
 * its checkbox decides whether a value or null is written.
 */
package eltabex.gui.devices;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JTabbedPane;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.devices.detectors.HeatLinkModel;
import eltabex.domain.devices.detectors.HeatLinkModelMgr;
import eltabex.gui.CustomFDSPanel;
import eltabex.unitsystem.UnitSystem;

import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.LinkStatus;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiCheckBox;
import melvotra.gui.guiConstUnitDoubleField;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiTextField;
import melvotra.units.UnitDouble;
import melvotra.util.AOneTimeTask;
import melvotra.util.Task;

/**
 * Acts as its own editor panel: getEditorPanel returns this instance, so the dialog shows the same
 * component whose fields commit and preview read.
 */
public class HeatLinkModelPanel extends guiPanel implements IEditor<HeatLinkModel>{

	private static final long serialVersionUID = -4639877275088909555L;
	
	private final HeatLinkModelMgr d_heatLMMgr;
	private final guiDialog d_parent;
	private final UnitSystem d_currentUS;
	/**
	 * Decides whether save writes the initial temperature field's value or null; LinkStatus ties
	 * that field to this checkbox.
	 */
	private final guiCheckBox d_initTempCB;
	private final ValueField<UnitDouble> d_initTemp;
	private final ValueField<UnitDouble> d_activTemp;
	private final guiConstUnitDoubleField d_respTimeInd;
	private final guiTextField d_name;
	private final guiTextField d_fyi;
	/**
	 * Advanced tab; init loads it from the model and save writes it back last, after the fields on
	 * the Properties tab.
	 */
	private final CustomFDSPanel d_customPnl = new CustomFDSPanel( 6 );
	
	public HeatLinkModelPanel( guiDialog parent ){
		// Manager and unit system come from the application singleton, so the panel can only be
		// built once the application and its mediator exist.
		final EltaBex pySim = EltaBex.getApp();
		final PyroMod pyMod = pySim.getMediator();
		d_heatLMMgr = pyMod.getHeatLinkModels();
		d_currentUS = pySim.getUnitSystem();
		d_parent = parent;
		d_name = new guiTextField();
		// save never writes a name back, so this field only displays the loaded model's name.
		d_name.setEditable( false );
		d_fyi = new guiTextField();
		
		setLayout( new GridBagLayout() );
		
		d_initTempCB = new guiCheckBox( Intl.intl( "Initial Temperature" ) + ":" );
		// source 1: temperature, source 3: response time index unit
		d_initTemp = ValueFields.udFld( UnitSystem.getSource( 1 ) );
		d_activTemp = ValueFields.udFld( UnitSystem.getSource( 1 ) );
		// The response time index has a fixed unit taken from source 3, and the unit label built
		// below reads it from this field, so label and value stay in step.
		d_respTimeInd = new guiConstUnitDoubleField(
						UnitSystem.getSource( 3 ).getUnit() 
				);
		
		final guiLabel activTempLab = new guiLabel( Intl.intl( "Activation Temperature" ) + ":" );
		final guiLabel respTimeIndLab = new guiLabel( Intl.intl( "Response Time Index" ) + ":" );
		final guiLabel respTimeIndULab = new guiLabel( d_respTimeInd.getUnit().toString() );
		
		final guiPanel propPnl = new guiPanel( new GridBagLayout() );
		// Each row puts its label in column 0 and its editor in column 1; row is incremented only
		// when the last component of a row is added, so both share one index.
		int row = 0;
		GridBagUtil.add( propPnl, new guiLabel( Intl.intl( "Heat Detector Model ID" ) + ":" ), 0, row, 1,1,0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add( propPnl, d_name , 1, row ++, 
				3,1,0, 0, 6, 1, 2, 1.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add( propPnl, new guiLabel( Intl.intl( "Description" ) + ":" ), 0, row, 1,1,0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
		
		GridBagUtil.add( propPnl, d_fyi , 1, row ++, 
				3,1,0, 0, 6, 1, 2, 1.0, 0.0, GridBagConstraints.WEST);
		
		GridBagUtil.add( propPnl, d_initTempCB, 0, row, 1,1,0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add( propPnl, d_initTemp, 1, row ++, 1,1,0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
		
		GridBagUtil.add( propPnl, activTempLab, 0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add( propPnl, d_activTemp, 1, row ++, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
		
		// The response time index row has a third column holding the unit label next to the value.
		GridBagUtil.add( propPnl, respTimeIndLab, 0, row, 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add( propPnl, d_respTimeInd, 1, row , 1, 1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
		GridBagUtil.add( propPnl, respTimeIndULab, 2, row ++, 1,1, 0, 0, 6, 12, 0, 0.0, 0.0, GridBagConstraints.WEST);
		
		GridBagUtil.addGlue( propPnl );
		
		LinkStatus.link( d_initTempCB, new Component[]{d_initTemp} );
		
		propPnl.setBorder( BorderFactory.createEmptyBorder( 12, 12, 12, 12 ) );
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab( Intl.intl( "Properties" ), propPnl );
		tabs.addTab( Intl.intl( "Advanced" ),  d_customPnl );
		
		setLayout( new BorderLayout());
		add( tabs, BorderLayout.CENTER );
		// Loading an empty-named model gives every field a starting value. The setEnabled(false)
		// and setModified(false) calls that follow leave the panel inactive and unchanged until
		// init receives a real model.
		init( new HeatLinkModel( "") );
		setEnabled( false );
		setModified( false );
	}

	@Override
	public HeatLinkModel commit(final HeatLinkModel hlm ) {
		final Task t = new AOneTimeTask(){

			@Override
			public void run() {	
				save( hlm );
			}
			
		};
		EltaBex.getApp().getMediator().getTaskManager().exec( t, Intl.intl( "Edit Heat Detector Model" ) );
		setModified( false );
		return hlm;
	}

	/**
	 * An unticked checkbox writes null as the initial temperature, clearing any value the model
	 * held before, even though the field may still show one.
	 */
	private void save(final HeatLinkModel hlm ){
		hlm.setFYI( d_fyi.getText() );
		UnitDouble initTemp = null;
		if ( d_initTempCB.isSelected() ){
			initTemp =  d_initTemp.getValue();
		}
		hlm.setActivationTemp( d_activTemp.getValue() );
		hlm.setRti( d_respTimeInd.getValue() );
		hlm.setInitialTemp( initTemp );
		
		d_customPnl.save( hlm );
	}
	

	@Override
	public guiPanel getEditorPanel() {
		return this;
	}

	@Override
	public void init( final HeatLinkModel hlm ) {
		// A null model disables the panel and leaves the field contents as they were; the modified
		// flag is still reset at the end.
		final boolean enab = hlm != null;
		setEnabled(enab);
		if ( hlm != null ){
			d_name.setText( hlm.getName() );
			d_fyi.setText( hlm.getFYI() );
			if ( hlm.getInitialTemp() != null ){
				d_initTempCB.setSelected( true );
				d_initTemp.setValue( hlm.getInitialTemp() );
			}
			else{
				d_initTempCB.setSelected( false );
				// With no stored initial temperature the field is reset to 20 °C, so ticking the
				// box later offers a usable starting value; save ignores it while unticked.
				d_initTemp.setValue( new UnitDouble( 20.0, SI.CELSIUS ) );

			}
			d_activTemp.setValue( hlm.getActivationTemp() );
			d_respTimeInd.setValue( hlm.getRti() );
			d_customPnl.load( hlm );
		}
		
		setModified( false );
	}

	@Override
	public HeatLinkModel preview(HeatLinkModel previewObj) {
		save( previewObj );
		return previewObj;
	}

}
