/*
 * Editor panel for extruded-polygon geometry, which is named "Slab" in the UI. A PolygonEditor
 * edits the base polygon, and a NormalPanel edits the extrusion vector. load reads the polygon and
 * extrusion shared by the selected geometry sources through two PropertyUtil props, and passes
 * null for either when getProperty returns anything other than a polygon or vector. save writes
 * both back. Each prop's set builds a new ExtrudedPoly from one new part plus the other current
 * part, then stores it via applyLocalGeom. The face count and face names come from the polygon's
 * side count.
 */
package eltabex.gui.geom;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collection;
import java.util.Collections;

import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.domain.IPyroGeomSrc;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import melvotra.geometry.Util3D;
import melvotra.geometry.objs.ExtrudedPoly;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.PolyUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.TitleSeparator;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiRadioButton;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.PropertyUtil;

public class ExtrudedPolyEditor extends guiPanel implements IGeomEditor<ExtrudedPoly> {

	private static final long serialVersionUID = 8020246006014903489L;
	
	private final NormalPanel d_normalPnl;
	private final PolygonEditor d_polyEditor;
	
	public ExtrudedPolyEditor() {
		super( new GridBagLayout() );
		
		d_normalPnl = new NormalPanel();
		d_polyEditor = new PolygonEditor();
		
		TitleSeparator title = new TitleSeparator( Intl.intl( "Base Polygon" ) );

		int row = 0;
         // Fill 2 is GridBagConstraints.HORIZONTAL. The normal panel and title only stretch
         // across, while the polygon editor in row 2 uses BOTH with weight 1.0 and takes all spare
         // space.
         GridBagUtil.add( this, this.d_normalPnl, 0, row, 1, 1, 0, 0, 0, 0,
                         /*fill:horiz*/ 2, /*wx*/ 1.0, /*wy*/0.0, /*anchor:west*/ GridBagConstraints.WEST );

		++row;
		GridBagUtil.add(
				this, title, 0, row, 1, 1,
				6, 0, 0, 0, // insets
				2, 1.0, 0.0, GridBagConstraints.WEST);

		++row;
		GridBagUtil.add(
					this, this.d_polyEditor, 0, row, 1, 1,
					6, 12, 0, 0, // insets
					GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST);
	}
	
	/**
	 * For example, a 3-sided polygon gives 5 faces named "Face 1", "Face 2", "Side 1", "Side 2"
	 * and "Side 3". When the count is unknown (-1), the result is an empty array.
	 */
	public String[] getFaceNames() {
		int numFaces = getNumFaces();
		if ( numFaces < 1 )
			return new String[0];
		assert numFaces >= 2;
		String[] names = new String[ getNumFaces() ];
		names[0] = String.format( Intl.intl( "Face %d" ), 1 );
		names[1] = String.format( Intl.intl( "Face %d" ), 2 );
		for ( int m = 2; m < names.length; ++m )
			names[m] = String.format( Intl.intl( "Side %d" ), m-1 );
		return names;
	}

	public int getNumFaces() {
	    
		int numSides = this.d_polyEditor.getNumSides();
		// With no sides the face count is reported as -1 rather than 2, so callers can tell it is
		// unknown.
		if ( numSides == 0 )
			return -1; // unknown
		return numSides + 2; // 2 = top and bottom
	}

	public guiPanel getPanel() {
		return this;
	}
	
	public int[] getFaceOrder( IGeomNode geom ) {
		return null;
	}

	public String getGeomName() {
		return Intl.intl("Slab");
	}

	/**
	 * Both props cast the local geometry to ExtrudedPoly, so they only work on sources whose local
	 * geometry is that type.
	 */
	private final PropertyUtil.IProp<IPyroGeomSrc,Vector3d> extrusionProp = new PropertyUtil.AProp<IPyroGeomSrc,Vector3d>( IPyroGeomSrc.class ) {

		public Object get( IPyroGeomSrc obj ) {
			return ( (ExtrudedPoly)obj.getGeom().getLocalGeom() ).extrusion;
		}

		public void set( IPyroGeomSrc obj, Vector3d prop ) {
			ExtrudedPoly ep = (ExtrudedPoly)obj.getGeom().getLocalGeom();
			obj.setGeom( obj.getGeom().applyLocalGeom( new ExtrudedPoly( ep.poly, prop ) ) );
		}
	};
	
	private final PropertyUtil.IProp<IPyroGeomSrc,IPolygon> polyExtractorProp = new PropertyUtil.AProp<IPyroGeomSrc,IPolygon>( IPyroGeomSrc.class ) {

		public Object get( IPyroGeomSrc obj ) {
			return ( (ExtrudedPoly)obj.getGeom().getLocalGeom() ).poly;
		}

		// Polygons are compared with PolyUtil.polysEqual inside this prop.
		public boolean equal( IPolygon obj1, IPolygon obj2 ) {
			return PolyUtil.polysEqual(obj1, obj2);
		}

		public void set( IPyroGeomSrc obj, IPolygon prop ) {
			ExtrudedPoly ep = (ExtrudedPoly)obj.getGeom().getLocalGeom();
			obj.setGeom( obj.getGeom().applyLocalGeom( new ExtrudedPoly( prop, ep.extrusion ) ) );
		}
	};

	public void load( Collection<? extends IPyroGeomSrc> geoms ) {
		Object poly = PropertyUtil.getProperty( polyExtractorProp, geoms );
		if ( !( poly instanceof IPolygon ) )
			poly = null;
		Object extrusion = PropertyUtil.getProperty( this.extrusionProp, geoms );
		if ( !( extrusion instanceof Vector3d ) )
			extrusion = null;
		
		this.d_normalPnl.load( (IPolygon)poly, (Vector3d)extrusion );
		this.d_polyEditor.load( (IPolygon)poly );
	}

	public void save( Collection<? extends IPyroGeomSrc> geoms ) {
		IPolygon poly = this.d_polyEditor.save();
		if ( poly == null ) {
			// No common polygon: compute the extrusion from each object's own polygon
			for ( IPyroGeomSrc geom : geoms ) {
				poly = ( (ExtrudedPoly)geom.getGeom().getLocalGeom() ).poly;
				// The extrusion is computed per object from that object's own polygon, because in
				// normal mode its direction depends on the polygon.
				Vector3d ext = this.d_normalPnl.save( poly );
				if ( ext != null )
					PropertyUtil.setProperty( this.extrusionProp, ext, Collections.singletonList( geom ) );
			}
		} else {
			// The extrusion is derived from the edited polygon before that polygon is stored, so
			// normal mode follows the new polygon's normal.
			Vector3d ext = this.d_normalPnl.save( poly );
			if ( poly != null )
				PropertyUtil.setProperty( this.polyExtractorProp, poly, geoms );
			if ( ext != null )
				PropertyUtil.setProperty( this.extrusionProp, ext, geoms );
		}
	}

	/**
	 * Only the polygon editor is validated; the extrusion fields add no checks here.
	 */
	public boolean validateData( Collection<? extends IPyroGeomSrc> geoms, boolean showWarn, boolean allowModify ) {
		
		if ( ! this.d_polyEditor.validateData( geoms, showWarn, allowModify ) )
			return false;
		
		return true;
	}
	
	private static class NormalPanel extends guiPanel {
		private static final long serialVersionUID = -3707401587607321934L;
		
		private final guiRadioButton d_normalRB = new guiRadioButton(Intl.intl("Normal to Polygon"));
		private final ValueField<UnitDouble> d_distFld;

		private final guiRadioButton d_dirRB = new guiRadioButton(Intl.intl("Custom Direction") + ":");
		private final Point3DPanel d_dirPnl;

		public NormalPanel() {
			super(new GridBagLayout());

			// The button group lets at most one of the two radio buttons be on.
			new guiButtonGroup( d_normalRB, d_dirRB );
			
			// The distance field starts at 0.2 m.
			d_distFld = ValueFields.udFld(0.2,SI.METER,UnitSystem.getSource(0));
			guiLabel distLbl = new guiLabel(Intl.intl("Distance"));
			
			d_dirPnl = new Point3DPanel(null, true);
			
			LinkStatus.link(d_normalRB, new Component[] { distLbl, d_distFld });
			LinkStatus.link(d_dirRB, new Component[] { d_dirPnl });
			
			TitleSeparator title = new TitleSeparator( Intl.intl( "Extrusion Path" ) );

			int row = 0;
	         GridBagUtil.add( this, title, 0, row, 10, 1, 0, 0, 0, 0,
	                         /*fill:horiz*/ 2, /*wx*/ 1.0, /*wy*/0.0, /*anchor:west*/ GridBagConstraints.WEST );
			++row;
			GridBagUtil.add(this, d_normalRB, 0, row, 1, 1, 6, 12, 0, 0,
												GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, distLbl, 1, row, 1, 1, 6, 6, 0, 0,
												GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_distFld, 2, row, 1, 1, 6, 6, 0, 0,
							GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			++row;
			GridBagUtil.add(this, d_dirRB, 0, row, 1, 1, 6, 12, 0, 0,
												GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_dirPnl, 1, row, 5, 1, 6, 6, 0, 0,
												GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		}

		public void load( IPolygon poly, Vector3d extrusion ) {
			// If either value is unknown, both buttons are cleared. save then returns null, and
			// the extrusion is left unchanged.
			if ( extrusion == null || poly == null ) {
				d_normalRB.setSelected( false );
				d_dirRB.setSelected( false );
			} else {
				Vector3d normal = poly.getNormal( true );
				Vector3d normalizedExt = Util3D.normalize( extrusion );
				// The extrusion counts as normal mode when its unit vector matches the polygon
				// normal, or its opposite, within 1e-06. Any other direction is loaded as a custom
				// vector.
				if ( normalizedExt.epsilonEquals( normal, 1e-06 )
				     || Util3D.negate( normalizedExt ).epsilonEquals( normal, 1e-06 ) ) {
					d_normalRB.setSelected( true );
					double dist = extrusion.length();
					// signed distance
					if ( !normalizedExt.epsilonEquals(normal, 1e-06) )
						dist = -dist;
					// The distance is converted from Geometry.LU to the application's current
					// length unit for display.
					d_distFld.setValue( UnitDouble.from(dist, Geometry.LU, EltaBex.getApp().getUnitSystem().getLengthUnit() ) );
				} else {
					d_dirRB.setSelected( true );
					d_dirPnl.load( new UnitPoint3D(extrusion,Geometry.LU) );
				}
			}
		}

		/**
		 * In custom mode the vector comes straight from the direction panel and the polygon is
		 * ignored. In normal mode the polygon normal is scaled by the signed distance, so a
		 * distance of -0.5 with normal (0,0,1) saves (0,0,-0.5), reversing what load did.
		 */
		public Vector3d save( IPolygon poly ) {
			if ( ! ( d_normalRB.isSelected() || d_dirRB.isSelected() ) )
				return null;
			if ( d_dirRB.isSelected() )
				return d_dirPnl.save().getVector3dValue(Geometry.LU);
			else {
				if ( poly == null )
					return null;
				Vector3d extrusion = new Vector3d( poly.getNormal( true ) );
				extrusion.scale( d_distFld.getValue().getValue(Geometry.LU) );
				return extrusion;
			}
		}
	}
}
