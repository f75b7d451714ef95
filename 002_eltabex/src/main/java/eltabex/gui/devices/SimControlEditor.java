/*
 * Edits simulation control devices of two kinds, one that kills the simulation and one that
 * creates a restart file. A combo box over the private Type enum picks the kind. create builds the
 * matching device with an empty name, load selects the kind of a loaded device and disables the
 * combo, and save writes nothing because the kind is the only setting. There is no geometry
 * editor, validation returns true, and the FDS preview types are limited to CTRL.
 */
package eltabex.gui.devices;

import java.awt.Component;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import eltabex.Intl;
import eltabex.domain.devices.simctrl.ASimCtrlDevice;
import eltabex.domain.devices.simctrl.KillDevice;
import eltabex.domain.devices.simctrl.RestartFileDevc;
import eltabex.gui.geom.IGeomEditor;

import melvotra.geometry.objs.IGeom;
import melvotra.gui.GridBagHelper;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiPanel;
import melvotra.util.Sets;

public class SimControlEditor extends ADevcEditor<ASimCtrlDevice> {
	/**
	 * Lists both Type constants; the renderer set in the constructor shows their translated labels
	 * instead of the constant names.
	 */
	private final guiComboBox<Type> d_typeCB = new guiComboBox<>( Type.values() );
	
	private enum Type{
		KILL( Intl.intl( "Kill Simulation" ) ),
		RESTART( Intl.intl( "Create Restart File" ) );
		/**
		 * Holds the translated label; it is a field separate from Enum.name(), which still returns
		 * KILL or RESTART.
		 */
		public final String name; 
		private Type( String name ) {
			this.name = name;
		}
	};
	
	public SimControlEditor(){
		d_typeCB.setRenderer( new DefaultListCellRenderer(){

			private static final long serialVersionUID = 5362227047987164669L;

			@Override
			public Component getListCellRendererComponent(
					@SuppressWarnings("rawtypes") final JList  list,
					final Object value, final int index, final boolean isSelected,
					final boolean cellHasFocus) {
			
				// The superclass call keeps the list's selection colours and borders; only the
				// text is then replaced by the label.
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				final String name = ((Type) value).name;
				setText( name );
				return this;
			}
			
		});
	}
	
	@Override
	public Set<String> getFDSPreviewTypes(){

		return Sets.fromArrayHS( new String [] {"CTRL"} );
	}
	
	@Override
	public String getDesc() {
		return Intl.intl( "Simulation Control" );
	}

	@Override
	public String getDefName() {
		return Intl.intl( "SIMCTRL" );
	}

	@Override
	public guiPanel getDataPanel() {
		// Each call builds a new panel around the same combo box, so the settings shown in every
		// returned panel come from the one d_typeCB.
		final guiPanel pnl = new guiPanel();
		GridBagHelper gb = new GridBagHelper( pnl );
		gb.addRow( Intl.intl( "Action to perform:" ), d_typeCB, 0 );
		gb.finalizeRows();
		return pnl;
	}

	@Override
	public IGeomEditor<? extends IGeom> createGeomEditor() {
		return null;
	}

	@Override
	public boolean validateData( final Component parent, final ASimCtrlDevice loadedObj,
			final boolean showWarn, final boolean allowModify) {
		return true;
	}
	
	@Override
	public ASimCtrlDevice create() {
		// Any selection other than KILL, including none at all, produces a restart file device.
		if ( d_typeCB.getSelectedItem() == Type.KILL ){
			return new KillDevice( "");
		}
		else{
			return new RestartFileDevc( "" );
		}
	}
	
	@Override
	public void load(final ASimCtrlDevice devc) {
		// Any device that is not a KillDevice is shown as RESTART.
		final Type type = ( devc instanceof KillDevice ) ? Type.KILL : Type.RESTART;
		d_typeCB.setSelectedItem( type );
		// Disabled so the shown kind keeps matching the loaded device, which save cannot change.
		d_typeCB.setEnabled( false );
	}

	@Override
	public void save( final ASimCtrlDevice devc) {
		//do nothing
	}

}
