/*
 * Describes an output slice as an axis id (X, Y or Z) plus a location in geometry length units,
 * and maps that pair to and from editable geometry. A slice can be built from the pair itself,
 * from a SliceGeom, or from a PlanarSurface whose plane is snapped to the nearest axis.
 * getSliceGeom turns the pair into a SliceGeom that holds one rectangle for each grid the plane
 * crosses. The drag handle and transform each return a new SliceGeom, and setGeom copies the axis
 * and location back into the slice and fires a change event.
 */
package eltabex.domain.output;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.Grid;
import eltabex.domain.quantity.IQuantity;
import eltabex.geom.Geometry;

import melvotra.geometry.AABox;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.APlaneHandle;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPointOptimizer;
import melvotra.geometry.objs.PlanarSurface;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.units.UnitDouble;
import melvotra.util.Global;
import melvotra.util.Pair;

/**
 * Records a slice from an analytic plane
 */
public class PlanarSlice extends Slice
{
    static final long serialVersionUID = 1L;
    /**
     * Axis ids stored in d_plane; the same value picks the AARectangle axis byte and the plane
     * normal in convert and SliceGeom.
     */
    public static final int X = 0, Y = 1, Z = 2;

    /**
     * Axis id, one of X, Y or Z; any other value yields no rectangles and an empty label in
     * toString.
     */
    private int d_plane;
    /**
     * Position of the plane along that axis; SliceGeom works with it as a plain double in
     * Geometry.LU.
     */
    private UnitDouble d_location;

    public PlanarSlice(
        int plane,
        UnitDouble location,
        IQuantity measurement,
        boolean includeFlowVector,
        boolean cellCentered)
    {
        super(measurement, includeFlowVector, cellCentered);

        d_plane = plane;
        d_location = location;
    }

    public PlanarSlice(
        SliceGeom geom,
        IQuantity quantity,
        boolean includeFlowVector,

        boolean cellCentered)
    {
        // The SliceGeom location is a raw double, so it is tagged with Geometry.LU, the same unit
        // getSliceGeom reads it back in.
        this(
            geom.plane,
            new UnitDouble(geom.loc, Geometry.LU),
            quantity,
            includeFlowVector,
            cellCentered);
    }

    public PlanarSlice(
        PlanarSurface geom,
        IQuantity quantity,
        boolean includeFlowVector,
        boolean cellCentered)
    {
        super(quantity, includeFlowVector, cellCentered);

        // The surface's plane may be tilted; convert snaps it to the closest axis before it is
        // stored.
        Pair<Integer, UnitDouble> plane = convert(geom.plane);
        d_plane = plane.v1;
        d_location = plane.v2;
    }

    /**
     * Returns the plane ID
     */
    public int getPlane()
    {
        return d_plane;
    }

    /**
     * Returns the plane location
     */
    public UnitDouble getLocation()
    {
        return d_location;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;

        if (obj instanceof PlanarSlice)
        {
            PlanarSlice rec = (PlanarSlice)obj;
            // hashCode is inherited from Slice and ignores axis and location, so slices that
            // differ only there share a hash but still compare unequal.
            return
                super.equals(rec) &&
                d_plane == rec.d_plane &&
                d_location.equals(rec.d_location);
        }
        else
            return false;
    }

    @Override
    public AABox getBounds()
    {
        // The box is infinite in all six directions, because the slice carries only an axis and a
        // location, not the extent of any grid.
        return new AABox(
            Double.NEGATIVE_INFINITY,
            Double.NEGATIVE_INFINITY,
            Double.NEGATIVE_INFINITY,
            Double.POSITIVE_INFINITY,
            Double.POSITIVE_INFINITY,
            Double.POSITIVE_INFINITY);
    }

    /**
     * converts an analytic plane into a location and plane id, or back.
     * The <code>convert</code> functions are inverses of one another.
     */
    private static Pair<Integer, UnitDouble> convert(
        Plane3d plane)
    {
        Vector3d normal = plane.getNormal();
        // The normal is snapped to the coordinate axis it lies closest to; the switch maps that
        // index to a positive axis vector and the matching axis id.
        int axis = Util3D.getClosestAxis(normal);

        Vector3d adir; int saxis;
        switch (axis)
        {
            case 0:
                adir = GeomConstants.VEC3D_XPOS;
                saxis = X;
                break;
            case 1:
                adir = GeomConstants.VEC3D_YPOS;
                saxis = Y;
                break;
            default:
                adir = GeomConstants.VEC3D_ZPOS;
                saxis = Z;
                break;
        }

        double val;
        // Flips the sign of w so the result is the coordinate where the plane sits: for (1,0,0,-3)
        // the dot product is positive and val = 3, and for the reversed normal (-1,0,0,3) it is
        // negative and val = 3 as well.
        if (adir.dot(normal) < 0.0)
            val = plane.w;
        else
            val = -plane.w;

        return new Pair<Integer, UnitDouble>(
            saxis,
            new UnitDouble(val, Geometry.LU));
    }

    /**
     * Converts a plane id and numeric location into an analytic plane
     */
    private static Plane3d convert(int plane, double loc)
    {
        switch (plane)
        {
            // Builds the equation x - loc = 0; for example loc 3 gives (1,0,0,-3), which the other
            // convert maps back to X at 3.
            case X:
                return new Plane3d(
                    1.0, 0.0, 0.0, -loc);
            case Y:
                return new Plane3d(
                    0.0, 1.0, 0.0, -loc);
            // Any id other than X or Y is treated as Z.
            default:
                return new Plane3d(
                    0.0, 0.0, 1.0, -loc);
        }
    }

    /**
     * A geometric object that hooks the plane ID and location
     * with manipulation handles.  Can also be used as PyroObject
     * geometry data.
     */
    public static class SliceGeom extends GeomGroup
    {
        private static final long serialVersionUID = -4738852155242983374L;

        /**
         * the 'source' grids for this plane
         */
        public final Collection<? extends Grid> grids;
        /**
         * the plane ID of this manip object
         */
        public final int plane;
        /**
         * the location of this manip object.
         */
        public final double loc;

        public SliceGeom(
            int plane,
            double loc,
            Collection<? extends Grid> grids)
        {
            // Rectangles are computed once here from the grids; the private constructor takes them
            // ready-made so optimize can reuse its own children.
            this(getQuads(plane, loc, grids), plane, loc, grids);
        }

        private SliceGeom(
            List<? extends IGeom> quads,
            int plane,
            double loc,
            Collection<? extends Grid> grids)
        {
            super(quads);

            this.plane = plane;
            this.loc = loc;
            this.grids = grids;
        }

        private static List<AARectangle> getQuads(
            int plane,
            double loc,
            Collection<? extends Grid> grids)
        {
            List<AARectangle> quads = new ArrayList<AARectangle>();
            // Each grid contributes at most one rectangle, spanning its bounding box in the other
            // two axes; an empty grid collection gives an empty group.
            for (Grid g : grids)
            {
                AABox bounds =
                    g.getGeom().getBoundingBox(new AABox());

                switch (plane)
                {
                    case X:
                        // Bounds are inclusive: for X at loc 2, a grid with x in [0,5] yields a
                        // rectangle over its y and z extent at x = 2, while one with x in [3,5] is
                        // skipped; an id outside X, Y, Z matches no case and adds nothing.
                        if (bounds.getMinX() <= loc && loc <= bounds.getMaxX())
                            quads.add(
                                new AARectangle(
                                    (byte) 0,
                                    loc,
                                    bounds.getMinY(),
                                    bounds.getMinZ(),
                                    bounds.getMaxY(),
                                    bounds.getMaxZ(),
                                    false));
                        break;
                    case Y:
                        if (bounds.getMinY() <= loc && loc <= bounds.getMaxY())
                            quads.add(
                                new AARectangle(
                                    (byte) 1,
                                    loc,
                                    bounds.getMinX(),
                                    bounds.getMinZ(),
                                    bounds.getMaxX(),
                                    bounds.getMaxZ(),
                                    false));
                        break;
                    case Z:
                        if (bounds.getMinZ() <= loc && loc <= bounds.getMaxZ())
                            quads.add(
                                new AARectangle(
                                    (byte) 2,
                                    loc,
                                    bounds.getMinX(),
                                    bounds.getMinY(),
                                    bounds.getMaxX(),
                                    bounds.getMaxY(),
                                    false));
                        break;
                }
            }

            return quads;
        }

        @Override
        public GeomGroup optimize(IPointOptimizer pool)
        {
            // Rewraps the optimized children in a SliceGeom so the axis, location and grids
            // survive optimization; an unchanged result keeps this instance.
            GeomGroup optimized = super.optimize(pool);
            return
                (optimized == this) ?
                    this :
                    new SliceGeom(optimized.children, plane, loc, grids);
        }

        @Override public IDOF getDOF()
        {
            return IDOF.ALIGNED;
        }

        @Override public IGeom transform(
            TransformInfo ti,
            int options)
        {
            // An identity transform returns the same instance, so the rectangles are not rebuilt.
            if (ti.isIdentity())
                return this;

            Matrix4d xform = ti.getMatrix();
            Plane3d plane;
            switch (this.plane)
            {
                case X:
                    plane = new Plane3d(
                        1.0, 0.0, 0.0, -loc);
                    break;
                case Y:
                    plane = new Plane3d(
                        0.0, 1.0, 0.0, -loc);
                    break;
                case Z:
                    plane = new Plane3d(
                        0.0, 0.0, 1.0, -loc);
                    break;
                default:
                    assert false;
                    plane = null;
                    break;
            }

            // transform this plane
            plane = plane.transformBy(xform);
            // -w times the normal lies on the plane when the normal has unit length, since n·(-w
            // n) + w = 0.
            Point3d pOnPlane = new Point3d(
                -plane.x * plane.w,
                -plane.y * plane.w,
                -plane.z * plane.w);

            // get the new axis and location from the new plane
            Vector3d newNorm = plane.getNormal();
            // The transformed plane is snapped back to an axis, and the new location is that
            // point's coordinate on it: X at 2 moved by +3 in x becomes (1,0,0,-5), the point
            // (5,0,0), and a SliceGeom at X = 5.
            int newAxis = Util.getClosestAxis(newNorm);
            switch (newAxis)
            {
                case 0:
                    // A fresh SliceGeom is built so the rectangles are recomputed from the same
                    // grids at the new position.
                    return new SliceGeom(
                        X,
                        pOnPlane.x,
                        grids);
                case 1:
                    return new SliceGeom(
                        Y,
                        pOnPlane.y,
                        grids);
                case 2:
                    return new SliceGeom(
                        Z,
                        pOnPlane.z,
                        grids);
            }

            // Reached only when the closest-axis index is not 0, 1 or 2; the slice is then left as
            // it was.
            return this;
        }

        @Override
        public Collection<? extends IHandle> generateManipHandles()
        {
            // One handle drags the plane along its axis.
            return Arrays.asList(new Handle(this));
        }

        private static class Handle extends APlaneHandle<SliceGeom>
        {
            public Handle(SliceGeom geom)
            {
                super(geom);
            }

            @Override
            public boolean equals(Object obj)
            {
                // Also requires the other object to be a Handle, so handles of other APlaneHandle
                // subclasses never compare equal to this one.
                return
                    super.equals(obj) &&
                    obj instanceof Handle;
            }

            @Override
            public IGeomNode getGeom()
            {
                return GeomNodeUtil.newNode(getManipGeom());
            }

            @Override
            protected Vector3d getPlaneNormal(SliceGeom geom)
            {
                // Normals point along the positive axis, so a positive drag offset increases loc;
                // an unknown id returns null.
                switch (geom.plane)
                {
                    case X:
                        return GeomConstants.VEC3D_XPOS;
                    case Y:
                        return GeomConstants.VEC3D_YPOS;
                    case Z:
                        return GeomConstants.VEC3D_ZPOS;
                    default:
                        return null;
                }
            }

            @Override
            protected SliceGeom modify(SliceGeom origGeom, double offset)
            {
                // Shifts the location by the drag offset and recomputes rectangles from the
                // original grids, e.g. loc 2 with offset 0.5 gives loc 2.5.
                return new SliceGeom(
                    origGeom.plane,
                    origGeom.loc + offset,
                    origGeom.grids);
            }
        }
    }

    @Override public IGeom getSliceGeom()
    {
        // Falls back to the application mediator when this slice has no domain; if neither exists,
        // the geometry is built from no grids and holds no rectangles.
        PyroMod domain = getDomain();
        if (domain == null)
            domain = EltaBex.getApp().getMediator();
        Collection<? extends Grid> grids =
            domain != null ?
                domain.getGridManager().flatten() :
                Collections.emptyList();

        return new SliceGeom(
            d_plane,
            d_location.getValue(Geometry.LU),
            grids);
    }

    @Override public void setGeom(IGeom geom)
    {
        // Geometry of any other type is ignored and fires no change event.
        if (geom instanceof SliceGeom)
        {
            SliceGeom sg = (SliceGeom)geom;
            d_plane = sg.plane;
            d_location = new UnitDouble(sg.loc, Geometry.LU);
            changedEvt();
        }
        else if (geom instanceof PlanarSurface)
        {
            PlanarSurface ps = (PlanarSurface)geom;

            // A free plane is snapped to the nearest axis, as in the PlanarSurface constructor.
            Pair<Integer, UnitDouble> plane = convert(ps.plane);
            d_plane = plane.v1;
            d_location = plane.v2;
            changedEvt();
        }
    }

    /**
     * a hash class for post-processing results
     */
    public static class PlanarSliceHash
    {
        /**
         * The key holds only axis, location and quantity, leaving out the flow-vector and
         * cell-centered flags that Slice.equals compares; the axis is boxed so hashCode and equals
         * can call methods on it.
         */
        private final Integer d_plane;
        private final UnitDouble d_loc;
        private final IQuantity d_measurement;

        public PlanarSliceHash(
            int plane,
            UnitDouble loc,
            IQuantity measurement)
        {
            d_plane = plane;
            d_loc = loc;
            d_measurement = measurement;
        }

        @Override
        public int hashCode()
        {
            // Adds the three field hashes; equals compares the same three fields, so equal keys
            // always hash alike.
            return d_plane.hashCode() + d_loc.hashCode() + d_measurement.hashCode();
        }

        @Override
        public boolean equals(Object obj)
        {
            if (!(obj instanceof PlanarSliceHash))
                return false;
            PlanarSliceHash hash2 = (PlanarSliceHash)obj;

            return
                hash2.d_plane.equals(d_plane) &&
                hash2.d_loc.equals(d_loc) &&
                hash2.d_measurement.equals(d_measurement);
        }
    }

    @Override
    public String toString()
    {
        String name = "";
        // Produces text of the form axis label, " = ", formatted location, ": ", quantity
        // description, with a localized axis label; an unknown axis leaves the label empty.
        switch (getPlane())
        {
            case X:
                name = Intl.intl("X");
                break;
            case Y:
                name = Intl.intl("Y");
                break;
            case Z:
                name = Intl.intl("Z");
                break;
        }
        name += " = " + Global.format(getLocation());

        name += ": " +
                getQuantity().getDescription();
        return name;
    }
}
