package eltabex.gui.actions;

import java.awt.Window;
import java.util.Collection;
import java.util.HashSet;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.GeomLocator;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.Vent;
import eltabex.geom.Geometry;
import eltabex.io.fds.EnabledFilter;

import melvotra.geometry.AABox;
import melvotra.geometry.AABoxTest;
import melvotra.geometry.search.CollResult;
import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.units.UnitDouble;

public class VentCollapseValidation extends ARunFDSValidation {

	public VentCollapseValidation( EltaBex app, PyroMod mod )  {
		super( app, mod );
	}

	@Override
	public Collection<IPyroObject> validateModel() {
		GeomLocator geomfinder = d_pyroMod.getGeomLocator();
		
		Collection<IPyroObject> warnFor = new HashSet<IPyroObject>();
		Collection<Vent> vents = d_pyroMod.getObstructions().flatten(Vent.class, new EnabledFilter());
		for (Vent v : vents) {
			AABoxTest test = new AABoxTest(
					v.getBounds(),
					1e-05 );
			
			CollResult<IDisplayableGeomSrc, Grid> findResult = new CollResult<IDisplayableGeomSrc, Grid>( Grid.class, new EnabledFilter() );
			geomfinder.find( test, findResult, true );
			
			// if all meshes have to collapse to a point for a given plane then warn
			boolean collapse = findResult.coll.size() > 0;
			for (Grid m : findResult.coll) {
				UnitDouble[] xps = m.getXLinePositions();
				UnitDouble[] yps = m.getYLinePositions();
				UnitDouble[] zps = m.getZLinePositions();
				
				AABox aa = v.getBounds();
				double minX = aa.getMinX();
				double maxX = aa.getMaxX();
				double minY = aa.getMinY();
				double maxY = aa.getMaxY();
				double minZ = aa.getMinZ();
				double maxZ = aa.getMaxZ();
				
				double nminX = 0;
				double nmaxX = 0;
				double nminY = 0;
				double nmaxY = 0;
				double nminZ = 0;
				double nmaxZ = 0;
				
				
				// Plane 0, 1 and 2 hold X, Y and Z fixed, so only the two in-plane axes are
				// snapped; any other value leaves the flag unchanged.
				switch( v.getVentGeom().d_plane ) {
					case 0:
						nminY = getSnapMin( minY, yps );
						nmaxY = getSnapMax( maxY, yps );
						nminZ = getSnapMin( minZ, zps );
						nmaxZ = getSnapMax( maxZ, zps );
						// The vent collapses when either in-plane extent snaps to zero width, e.g.
						// 0.1 to 0.3 with lines at 0, 0.5 snaps to 0 and 0.
						collapse &= ((nmaxY - nminY) < 1e-09) || ((nmaxZ - nminZ) < 1e-09);
						break;
						
					case 1:
						nminX = getSnapMin( minX, xps );
						nmaxX = getSnapMax( maxX, xps );
						nminZ = getSnapMin( minZ, zps );
						nmaxZ = getSnapMax( maxZ, zps );
						collapse &= ((nmaxX - nminX) < 1e-09) || ((nmaxZ - nminZ) < 1e-09);
						break;
						
					case 2:
						nminX = getSnapMin( minX, xps );
						nmaxX = getSnapMax( maxX, xps );
						nminY = getSnapMin( minY, yps );
						nmaxY = getSnapMax( maxY, yps );
						collapse &= ((nmaxX - nminX) < 1e-09) || ((nmaxY - nminY) < 1e-09);
						break;
				}
			}
			
			if ( collapse ) {
				warnFor.add(v);
			}
		}
		
		return warnFor;
	}
	
	// snaps a coordinate to the nearest grid line; values outside the lines snap to the end line
	private double getSnapMin( double min, UnitDouble[] ps ) {
		// below the first line snaps to the first line
		double result = ps[0].get(Geometry.LU);
		// Requires at least one grid line; an empty array throws here.
		if ( min < ps[0].get(Geometry.LU) ) return result;
		// at or above the last line snaps to the last line
		if ( min >= ps[ps.length-1].get(Geometry.LU) ) return ps[ps.length-1].get(Geometry.LU);
		
		// find the cell that contains the value
		for (int i = 0; i < ps.length - 1; ++i) {
			// snap to whichever of the cell's two lines is closer
			if ( min >= ps[i].get(Geometry.LU)
				 && min < ps[i+1].get(Geometry.LU) )
			{
				// A value exactly halfway between two lines snaps up to the upper line.
				if ( min < (ps[i+1].get(Geometry.LU) + ps[i].get(Geometry.LU)) / 2.0 ) {
					result = ps[i].get(Geometry.LU);
				} else {
					result = ps[i+1].get(Geometry.LU);
				}
				break;
			}
		}
		
		return result;
	}
	
	private double getSnapMax( double max, UnitDouble[] ps ) {
		// at or above the last line snaps to the last line
		double result = ps[ps.length-1].get(Geometry.LU);
		// A value on the last line counts as at or above it and takes that line.
		if ( max >= ps[ps.length-1].get(Geometry.LU) ) return result;
		// below the first line snaps to the first line
		if ( max < ps[0].get(Geometry.LU) ) return ps[0].get(Geometry.LU);
		
		// search the cells from the top for the one that contains the value
		for (int i = ps.length - 1; i > 0; --i) {
			// snap to whichever of the cell's two lines is closer
			if ( max >= ps[i-1].get(Geometry.LU)
				 && max < ps[i].get(Geometry.LU) )
			{
				// As in getSnapMin, a value exactly halfway snaps to the upper line.
				if ( max < (ps[i-1].get(Geometry.LU) + ps[i].get(Geometry.LU)) / 2.0 ) {
					result = ps[i-1].get(Geometry.LU);
				} else {
					result = ps[i].get(Geometry.LU);
				}
				break;
			}
		}
		
		return result;
	}

	@Override
	public Prompt getPrompt( Window owner, int issueSize ) {
		String instructions = String.format( Intl.intl(
				// @formatter:off
				"The model contains %d vents that will be collapsed to a point or\n"+
				"line in FDS.\n\n" +
				"Click OK to select the vents that will collapse.\n\n" +
				"Click Ignore to continue.\n"
				// @formatter:on
				),
				issueSize
			);

		Prompt p = new Prompt( owner, instructions );
		p.overrideButtonDesc( 8, Intl.intl("Ignore") );
		return p;
	}

	@Override
	public String getValidationDescription() {
		return Intl.intl("Vent Collapse Validation");
	}
}
