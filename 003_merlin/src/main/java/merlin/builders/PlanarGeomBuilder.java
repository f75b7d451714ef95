/*
 * Base for interactive tools that collect a 2D shape on a horizontal working plane. The shape is
 * lifted to 3D at the plane's height and handed to a pluggable IGeomBuilder that edits the model.
 * Subclasses supply getShape, reset and isReadyToBegin, and addGeom turns the current shape into
 * geometry and runs the strategy as a UI operation. The z height is held by the shared
 * WorkingPlane rather than by this object, and its changes are re-announced to this builder's
 * listeners as Z_LOC.
 */
package merlin.builders;

import java.awt.Component;
import java.awt.Shape;
import java.awt.geom.Area;
import java.util.Observable;
import java.util.Observer;

import javax.vecmath.Matrix4d;

import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import org.jscience.physics.units.SI;

import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.ShapeGeom;
import melvotra.units.UnitDouble;
import melvotra.util.IPropertySet;

public abstract class PlanarGeomBuilder extends MerlinProps implements Observer, IPropertySet
{
    public final static Object NAME_CHANGED = "PlanarGeomBuilder.NAME_CHANGED"; //$NON-NLS-1$

    public final static Object NAV_GEOM_TYPE = "PlanarGeomBuilder.NAV_GEOM_TYPE"; //$NON-NLS-1$

    public final static Object COMPLETED = "PlanarGeomBuilder.COMPLETED"; //$NON-NLS-1$

    public final static Object CANCELLED = "PlanarGeomBuilder.CANCELLED"; //$NON-NLS-1$

    /**
     * The z location of the working plane in model coordinates.
     */
    final public static Prop<UnitDouble> Z_LOC = new Prop<>("PlanarGeomBuilder.Z_LOC", //$NON-NLS-1$
            new UnitDouble(0, SI.METER));

    /**
     * Strategy that addGeom calls with the finished geometry; OccSourceBuilder and RoomGeomBuilder
     * implement it.
     */
    public static interface IGeomBuilder
    {
        /**
         * @param geom  input shape. never null
         */
        public void build(MerlinData md, PlanarGeomBuilder builder, IGeom geom);
    };

    private final MerlinData d_data;
    private final WorkingPlane d_workingPlane;
    private final IGeomBuilder d_builder;

    public PlanarGeomBuilder(MerlinData data, WorkingPlane workingPlane, IGeomBuilder builder)
    {
        d_data = data;

        d_builder = builder;

        d_workingPlane = workingPlane;
        // Registering here lets z changes made through the working plane, by this builder or any
        // other builder sharing the plane, reach update.
        d_workingPlane.addWeakObserver(this);
    }

    @Override
    public void update(Observable o, Object arg)
    {
        /* Notify listeners that the z location may have changed.
         */
        firePropChanged(Z_LOC);
    }

    protected MerlinData getModel()
    {
        return d_data;
    }

    public void setZLoc(UnitDouble zLoc)
    {
        /* this is definitely model z location.
         */
        d_workingPlane.setZLoc(zLoc);
    }

    public UnitDouble getZLoc()
    {
        /* this is definitely model z location.
         */
        return d_workingPlane.getZLoc();
    }

    abstract protected void reset();

    public abstract Shape getShape();

    public abstract boolean isReadyToBegin();

    /**
     * reset runs before CANCELLED is fired, so listeners reacting to the cancel see a builder that
     * is already cleared.
     */
    public void cancel()
    {
        pause();
        reset();
        firePropChanged(CANCELLED);
        resume();
    }

    protected void addGeom(Component c)
    {
        final Shape shape = getShape();

        // The horizontal plane at the working height, converted to Geometry.LENGTH_UNIT; lw and wl
        // map between its local 2D frame and model coordinates.
        final Plane3d plane = new Plane3d(0, 0, 1, -getZLoc().getValue(Geometry.LENGTH_UNIT));
        final Matrix4d lw = Util.getLocalToWorldXform(plane);
        final Matrix4d wl = Util.getWorldToLocalXform(plane);

        Area area = new Area(shape);

        final IGeom geom;
        // A shape that encloses no area, such as an open polyline or a rectangle of zero width,
        // becomes a curve instead of a face.
        if (!area.isEmpty()) {
            geom = new ShapeGeom.AreaFace(area, lw, wl, false);
        }
        else {
            geom = new ShapeGeom.ShapeCurve(shape, lw, wl);
        }

        AMerlinOp modOp = new AMerlinOp()
        {
            @Override
            public void run(MerlinApp app, MerlinData md)
            {
                // geom was computed before the operation was created, so the strategy gets the
                // shape as it was when addGeom ran, even if the builder is reset afterwards.
                d_builder.build(md, PlanarGeomBuilder.this, geom);
            }
        };

        UIHook.run(c, "PlanarGeomBuilder.addGeom", modOp, 6); //$NON-NLS-1$
    }
}
