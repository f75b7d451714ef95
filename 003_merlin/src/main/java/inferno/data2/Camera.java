/*
 * Describes a camera as an integer id plus a PropertySet of typed properties; every get, set,
 * remove and isDefined call is forwarded to that set. The static Prop constants name the
 * properties, each with a distinct integer from 0 to 13 and a value of its type: view type,
 * location, reference point, up vector, clipping range, zoom, field of view, and pan, tilt and
 * zoom limits. PTZSpec is an immutable range plus maximum speed, compared field by field.
 */
package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.Geometry;

import org.jscience.physics.units.NonSI;

import melvotra.geometry.GeomConstants;
import melvotra.units.UnitDouble;
import melvotra.util.IPropertySet;
import melvotra.util.PropertySet;
import melvotra.util.theUtil;

public class Camera implements Serializable, IPropertySet, IAnimSrc, IIdentifiable {

    static final long serialVersionUID = 1L;

    public static enum Type {
        ORTHO,
        PERSPECTIVE
    }

    public static final Prop<String> PROP_NAME = new Prop<>(0, "");
    public static final Prop<Type> PROP_TYPE = new Prop<>(1, Type.PERSPECTIVE);
    public static final Prop<Point3d> PROP_LOC = new Prop<>(2, new Point3d(0.0, 0.0, 1.0));
    public static final Prop<Point3d> PROP_REF = new Prop<>(3, new Point3d(0.0, 0.0, 0.0));
    public static final Prop<Vector3d> PROP_UP = new Prop<>(4, new Vector3d(0.0, 1.0, 0.0));
    /**
     * Two-element array: a near distance of 0.1 and an unbounded far distance.
     */
    public static final Prop<double[]> PROP_CLIP = new Prop<>(5, new double[]{0.1, Double.POSITIVE_INFINITY});
    public static final Prop<Double> PROP_ZOOM = new Prop<>(6, 1.0);
    public static final Prop<Point2d> PROP_ZOOM_LOC = new Prop<>(7, new Point2d(0.0, 0.0));
    /**
     * 65 degrees, converted into Geometry's angle unit.
     */
    public static final Prop<Double> PROP_FOV = new Prop<>(8, UnitDouble.convert(65.0, NonSI.DEGREE_ANGLE, Geometry.ANGLE_UNIT));

    public static final Prop<Boolean> PROP_SECURITY = new Prop<>(9, false);
    public static final Prop<PTZSpec> PROP_PAN_INFO = new Prop<>(10, new PTZSpec(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Math.PI/4));
    /**
     * Tilt spans -π/2 to 0 radians with a maximum speed of π/4.
     */
    public static final Prop<PTZSpec> PROP_TILT_INFO = new Prop<>(11, new PTZSpec(-Math.PI/2, 0.0, Math.PI/4));
    public static final Prop<PTZSpec> PROP_ZOOM_INFO = new Prop<>(12, new PTZSpec(1.0, Double.POSITIVE_INFINITY, 2.0));
    public static final Prop<Vector3d> PROP_PTZ_ORIENT = new Prop<>(13, GeomConstants.VEC3D_ZPOS);

    private final int d_id;
    private PropertySet d_props;

    public Camera(int id){
        d_id = id;
        d_props = new PropertySet();
    }

    @Override
    public int getId(){ return d_id; }

    @Override
    public <T> T get(Prop<T> prop){ return d_props.get(prop); }
    @Override
    public <T> void set(Prop<T> prop, T val){ d_props.set(prop, val); }
    @Override
    public <T> void remove(Prop<T> prop){ d_props.remove(prop); }
    @Override
    public <T> boolean isDefined(Prop<T> prop){ return d_props.isDefined(prop); }

    public static class PTZSpec implements Serializable{
        static final long serialVersionUID = 1L;

        public final double rangeMin, rangeMax, maxSpeed;
        public PTZSpec(double rangeMin, double rangeMax, double maxSpeed){
            this.rangeMin = rangeMin;
            this.rangeMax = rangeMax;
            this.maxSpeed = maxSpeed;
        }

        @Override
        public boolean equals(Object obj) {
            return obj == this || (obj instanceof PTZSpec &&
                    ((PTZSpec) obj).rangeMin == rangeMin &&
                    ((PTZSpec) obj).rangeMax == rangeMax &&
                    ((PTZSpec) obj).maxSpeed == maxSpeed);
        }

        @Override
        public int hashCode() {
            // Because + binds tighter than ^, the three field hashes are summed before being XORed
            // with the constant.
            return 0xFE2323A9 ^ theUtil.hashCode(rangeMin) + theUtil.hashCode(rangeMax) + theUtil.hashCode(maxSpeed);
        }
    }

}
