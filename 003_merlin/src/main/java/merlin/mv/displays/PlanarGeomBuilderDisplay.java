/*
 * Builds a display geometry that outlines the planar region of a PlanarGeomBuilder. The builder's
 * 2D shape is placed on a plane with normal along +z at the builder's z location, and is drawn as
 * green edges. When the builder has no shape yet, constructGeom yields null instead of a geometry.
 */
package merlin.mv.displays;

import java.awt.Color;
import java.awt.Shape;

import merlin.builders.PlanarGeomBuilder;
import merlin.data.ImportedGeom;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;

import melvotra.geometry.Plane3d;
import melvotra.geometry.objs.ShapeGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IPrimProps;

/**
 * Display for showing a planar region specified by a PlanarGeomBuilder 
 */
public class PlanarGeomBuilderDisplay 
    extends APropsDisplay<PlanarGeomBuilder> 
{
    public PlanarGeomBuilderDisplay(ModelView mv) {
        super(mv);
    }

    @Override
    protected Object[] getInterestingChanges() {
        return new Object[0];
    }

    @Override
    protected IMerlinGeomSrc constructGeom(PlanarGeomBuilder builder) {
        Shape outline = builder.getShape();
        // A builder without a shape produces no geometry rather than an empty outline.
        if (outline == null) {
            return null;
        }
        
        ShapeGeom geom = new ShapeGeom(outline, getPlane(builder));
        IPrimProps props = 
            new IPrimProps.Edge(getColor(), 3.0, IPrimProps.DEF_STIPPLE, 0);
        return new ImportedGeom(
            "", new DisplayGeom(GeomNodeUtil.newNode(geom), props));
    }
    
    protected Shape getOutline(PlanarGeomBuilder builder) {
        return builder.getShape();
    }
    
    protected Plane3d getPlane(PlanarGeomBuilder builder) {
        double z = 
            builder.getZLoc().getValue(Geometry.LENGTH_UNIT);
        // The normal is (0, 0, 1) and the offset is -z, so a z location of 2.5 in
        // Geometry.LENGTH_UNIT gives Plane3d(0, 0, 1, -2.5).
        return new Plane3d(0.0, 0.0, 1.0, -z);
    }
    
    protected Color getColor() {
        return Color.GREEN;
    }
}
