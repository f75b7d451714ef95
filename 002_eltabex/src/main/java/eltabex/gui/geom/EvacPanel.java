/*
 * Edits the evacuation code and mesh of a set of FDS objects through two combo boxes. load reads
 * each value across the whole set with Composite.getProperty, and cbInit builds each box's model,
 * adding a MULTIPLE entry when the objects disagree. save writes the selections back and picks one
 * of three cases by how many boxes still show MULTIPLE. The two renderers turn the MULTIPLE
 * sentinel, the null mesh and the integer codes into localized labels.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.Grid;
import eltabex.domain.geom.EvacProps;
import eltabex.domain.geom.FDSObject;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;

/**
 * Interface pane for configuring evacuation options.
 */
public class EvacPanel extends guiPanel {
	private static final long serialVersionUID = 2541253062723710927L;

	/**
	 * The list order sets the combo order: Default (0), Evac Only (2), Fire Only (1), matching the
	 * renderer's mapping. Arrays.asList is fixed-size, so load copies it into a Vector before
	 * cbInit can insert MULTIPLE.
	 */
	private static final List<Integer> evacuationOpts =
		Arrays.asList(
			Integer.valueOf( 0 ),
			Integer.valueOf( 2 ),
			Integer.valueOf( 1 ) );

	private guiComboBox d_cbEvacuation;
	private guiComboBox d_cbMeshId;

	public EvacPanel() {
		guiLabel lblEvacuation = new guiLabel( Intl.intl( "Use In:" ) );
		lblEvacuation.setToolTipText( "EVACUATION" );
		d_cbEvacuation = new guiComboBox();
		d_cbEvacuation.setRenderer( new CbRendererEvacuation() );

		guiLabel lblMeshId = new guiLabel( "Mesh:" );
		lblMeshId.setToolTipText( "MESH_ID" );
		d_cbMeshId = new guiComboBox();
		d_cbMeshId.setRenderer( new CbRendererMeshId() );

		setLayout( new GridBagLayout() );
		int r = 0;
		GridBagUtil.add(
			this,
			lblEvacuation,
			0, r, 1, 1,
			0, 0, 6, 12, // insets
			GridBagConstraints.NONE, // fill
			0.0, 0.0,
			GridBagConstraints.WEST ); // anchor
		GridBagUtil.add(
			this,
			d_cbEvacuation,
			1, r, 1, 1,
			0, 0, 6, 0, // insets
			GridBagConstraints.NONE, // fill
			0.0, 0.0,
			GridBagConstraints.WEST ); // anchor
		
		++r;
		GridBagUtil.add(
			this,
			lblMeshId,
			0, r, 1, 1,
			0, 0, 6, 12, // insets
			GridBagConstraints.NONE, // fill
			0.0, 0.0,
			GridBagConstraints.WEST ); // anchor
		GridBagUtil.add(
			this,
			d_cbMeshId,
			1, r, 1, 1,
			0, 0, 6, 0, // insets
			GridBagConstraints.NONE, // fill
			0.0, 0.0,
			GridBagConstraints.WEST ); // anchor
		GridBagUtil.addGlue( this );
	}

	@SuppressWarnings( "unchecked" )
	public void load( PyroMod domain, Collection<? extends FDSObject> objs ) {
		// Copy the option list and make the object lists
		Vector vEvacuation = new Vector( evacuationOpts );
		// Add a blank for Default
		Vector vMeshId = new Vector( domain.getGridManager().flatten() );
		// The null at index 0 is the mesh entry that CbRendererMeshId shows as "Default", and save
		// passes it on as a null Grid.
		vMeshId.add( 0, null );

		// getProperty may return Composite.NON_UNIFORM instead of a value, which cbInit turns into
		// the MULTIPLE entry.
		Object evacuation = Composite.getProperty( evacPropEvacuation, objs );
		Object meshId = Composite.getProperty( evacPropMeshId, objs );

		cbInit( d_cbEvacuation, vEvacuation, evacuation );
		cbInit( d_cbMeshId, vMeshId, meshId );
	}

	@SuppressWarnings( "unchecked" )
	private void cbInit( guiComboBox cb, Vector options, Object val ) {
		// This is an identity check. The sentinel goes to the front of this box's own copied
		// vector, so the other box is not affected.
		if ( val == Composite.NON_UNIFORM ) {
			options.add( 0, MULTIPLE );
			val = MULTIPLE;
		}
		cb.setModel( new DefaultComboBoxModel( options ) );
		cb.setSelectedItem( val );
	}

	public void save( PyroMod domain, Collection<? extends FDSObject> objs ) {
		Object evacuationObj = d_cbEvacuation.getSelectedItem();
		Object meshIdObj = d_cbMeshId.getSelectedItem();
		// If both boxes show MULTIPLE, nothing is written. If neither does, one shared EvacProps
		// is applied to every object. Otherwise the objects are updated one by one.
		if ( evacuationObj == MULTIPLE && meshIdObj == MULTIPLE ) {
			// do nothing
		} else if ( evacuationObj != MULTIPLE && meshIdObj != MULTIPLE ) {
			// The evacuation options are Integers, and the mesh options are Grid or the null
			// Default, so these casts hold once MULTIPLE is ruled out.
			EvacProps newProps = EvacProps.get( (Integer)evacuationObj, (Grid)meshIdObj );
			Composite.setProperty( FDSObject.evacProp, newProps, objs );
		} else {
			// One value is <multiple>: keep each object's own value for that one
			for ( FDSObject obj : objs ) {
				// A field left at MULTIPLE keeps each object's current value. For example, with
				// evacuation at MULTIPLE and mesh set to grid G, every object keeps its own code
				// but moves to G.
				Integer evacuation = ( evacuationObj == MULTIPLE ? Integer.valueOf( obj.getEvac().evacuation ) : (Integer)evacuationObj );
				Grid meshId = ( meshIdObj == MULTIPLE ? obj.getEvac().mesh : (Grid)meshIdObj );
				EvacProps newProps = EvacProps.get( evacuation, meshId );
				obj.setEvac( newProps );
			}
		}
	}

	/**
	 * Because every comparison uses ==, no real option value can be taken for this sentinel.
	 */
	private static final Object MULTIPLE = new Object();

	private class CbRendererEvacuation extends DefaultListCellRenderer {
		private static final long serialVersionUID = 5860300054815079712L;

		@Override
		public Component getListCellRendererComponent(
				JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus ) {
			super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
			if ( value == MULTIPLE ) {
				setText( Intl.intl( "<multiple>" ) );
			} else {
				// This unboxes the Integer. A code other than 0, 1 or 2 keeps the text set by the
				// superclass call.
				switch ( (Integer)value ) {
					case 0:
						setText( Intl.intl( "Default" ) );
						break;
					case 1:
						setText( Intl.intl( "Fire Only" ) );
						break;
					case 2:
						setText( Intl.intl( "Evac Only" ) );
						break;
				}
			}
			return this;
		}
	}

	private class CbRendererMeshId extends DefaultListCellRenderer {
		private static final long serialVersionUID = 8666832609776817309L;

		@Override
		public Component getListCellRendererComponent(
				JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus ) {
			super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
			if ( value == MULTIPLE ) {
				setText( Intl.intl( "<multiple>" ) );
			} else if ( value != null ) {
				setText( ( (Grid)value ).getName() );
			} else {
				setText( Intl.intl( "Default" ) );
			}
			return this;
		}
	}
	
	// For the property editor
	public static final Composite.IObjectProp evacPropEvacuation = new Composite.AObjectProp<FDSObject, Integer>( FDSObject.class ) {
		@Override
		public void set( FDSObject obj, Integer prop ) {
			// Writes must go through EvacProps.get and setEvac, as save does. This prop exists
			// only so load can read values through getProperty.
			throw new UnsupportedOperationException( Intl.intl("Use the direct setter to avoid cluttering the EvacProps pool.") );
		}
		@Override
		public Integer get( FDSObject obj ) {
			return obj.getEvac().evacuation;
		}
	};
	
	// For the property editor
	public static final Composite.IObjectProp evacPropMeshId = new Composite.AObjectProp<FDSObject, Grid>( FDSObject.class ) {
		@Override
		public void set( FDSObject obj, Grid prop ) {
			throw new UnsupportedOperationException( Intl.intl("Use the direct setter to avoid cluttering the EvacProps pool.") );
		}
		@Override
		public Grid get( FDSObject obj ) {
			return obj.getEvac().mesh;
		}
	};
}
