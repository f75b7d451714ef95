/*
 * Describes a named, box-shaped output region that measures a quantity, shows it as a translucent
 * pink face, and keeps its name registered with the owning domain. The box comes either from a
 * given geometry or from six unit-carrying limits converted to the geometry length unit. Only
 * axis-aligned box geometry is accepted on update, and each accepted change or rename fires a
 * change event.
 */
package eltabex.domain.output;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;

import eltabex.domain.INamed;
import eltabex.domain.quantity.IQuantity;
import eltabex.geom.Geometry;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.BlockGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.units.UnitDouble;

public class VolumeSlice extends Slice implements INamed {

	private static final long serialVersionUID = 1L;

    private IGeom			d_geom;
    private String  d_name;
	
	public VolumeSlice(String name, IGeom geom, IQuantity measurement, boolean includeFlowVector, boolean cellCentered) {
		super(measurement, includeFlowVector, cellCentered);
		// Only checked when assertions are enabled; otherwise any geometry is stored.
		assert (geom instanceof AABoxGeom);
		
		d_geom 		= geom;
		d_name		= name;
	}
	
	public VolumeSlice(String name, UnitDouble minx, UnitDouble maxx, UnitDouble miny, UnitDouble maxy,
												  UnitDouble minz, UnitDouble maxz,
						IQuantity  measurement,
						boolean    includeFlowVector,
						boolean    cellCentered) {
			
			super(measurement, includeFlowVector, cellCentered);
			
			// Each limit is converted to Geometry.LU before the box is built, so callers may pass
			// values in any compatible length unit.
			AABox box = new AABox(minx.getValue(Geometry.LU), miny.getValue(Geometry.LU), minz.getValue(Geometry.LU), 
							maxx.getValue(Geometry.LU), maxy.getValue(Geometry.LU), maxz.getValue(Geometry.LU));
			d_geom 		= new AABoxGeom(box);
			d_name		= name;
	}
	private static final Color s_color =
			new Color(Color.PINK.getRed(), Color.PINK.getGreen(), Color.pink.getBlue(), 150);
	
	@Override
	public DisplayGeom getDisplayGeom(final IDisplayProps drawProps)
	{
			IGeom geom = getSliceGeom();
		
		IPrimProps sprops = new IPrimProps.Face(s_color, null, 2);
		return new DisplayGeom(GeomNodeUtil.newNode(geom), sprops);
	}
	
	@Override public IGeom getSliceGeom()
	{
		// A plain AABoxGeom is turned into a BlockGeom with the same corners for display, while a
		// BlockGeom or any other geometry is returned as stored.
		if (d_geom instanceof AABoxGeom && !(d_geom instanceof BlockGeom))
		{
			AABoxGeom aabox = (AABoxGeom)d_geom;
			return new BlockGeom(aabox.min, aabox.max, (short)0);
		}
		return d_geom;
	}
	
	@Override
	public void setGeom(IGeomNode geom)
	{
		setGeom(geom.flatten().getLocalGeom());
	}
	@Override
	public void setGeom(IGeom geom)
	{
		// Geometry that is not an AABoxGeom or subclass is dropped with no event, leaving the
		// current box in place.
		if (AABoxGeom.class.isAssignableFrom(geom.getClass()))
		{
			d_geom = geom;
			changedEvt();
		}
	}
	
	@Override public int hashCode() {
		 int hashCode = 7;
		 // With the starting value 7, the first step gives 7 + 217 + quantity hash, so the result
		 // is 224 plus the quantity hash before the geometry step.
		 hashCode += 31*hashCode + this.getQuantity().hashCode();
		 hashCode += 31*hashCode + this.d_geom.hashCode();
		return hashCode;
	}
	
	@Override
	public boolean equals(Object obj) {
		if( obj == this) 
			return true;
		if (obj == null || obj.getClass() != this.getClass())
			return false;
		
		final VolumeSlice s = (VolumeSlice)obj;
		
		return (getQuantity().equals( s.getQuantity()) && getGeom().equals( s.getGeom()));
	}
	
	@Override public String toString()      { return getName(); }
	@Override public String getName()       { return d_name; }
	@Override public void setName(String name)
	{
		// The name is assigned only when it differs and the slice belongs to a domain; the
		// registry entry is moved before the field changes.
		if (name.equals(d_name))
			return;
		else if (getDomain()==null)
			return;
		
		getDomain().getNames(this).updateRegisteredName(d_name, name);
		d_name = name;
		changedEvt();
	}
	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		ois.defaultReadObject();
		// Older serialized slices without a name fall back to the quantity's description.
		if (d_name==null)
			setName(getQuantity().getDescription());
	}
}
