/*
 * Edits the local transform of one or more geometry sources as a location, a rotation axis and
 * angle, and a per-axis scale. load(Collection) fetches the local transform through xformProp and
 * decomposes its matrix into these inputs. save(Collection) rebuilds a matrix from the inputs and
 * passes its TransformInfo back through the same property, whose setter applies it to each object.
 * validateData rejects a zero-length axis or a zero scale component before saving. Blank inputs
 * are allowed: any blank one makes save produce null, and a null info leaves the objects
 * untouched.
 */
package eltabex.gui.geom;

import static eltabex.Intl.intl;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collection;

import javax.swing.JOptionPane;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import eltabex.domain.IPyroGeomSrc;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.MatrixXform;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.gui.GridBagUtil;
import melvotra.gui.ValueField;
import melvotra.gui.ValueFields;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.PropertyUtil;
import melvotra.util.theUtil;

/**
 * Provides a GUI for the entire transform relative to an object's parent's
 * coordinate system. Since the local transform is converted to a
 * {@link javax.vecmath.Matrix4d}, this means the editor must decompose the
 * transformation into offset, scale, and rotation. This may not always be a
 * perfect decomposition, for example if scaling has been applied to a rotated
 * coordinate system, or if mirroring has been applied.
 */
public class TransformEditor extends guiPanel implements IGeomEditor<IGeom> {
    private static final long serialVersionUID = -218588775812816631L;

    private final Point3DPanel d_rotAxisPnl;
    private final ValueField<UnitDouble> d_rotAngleFld;
    private final Point3DPanel d_offsetPnl;
    private final Point3DPanel d_scalePnl;
    
    public TransformEditor() {
        super(new GridBagLayout());
        d_offsetPnl = new Point3DPanel(intl("Location")+":",true);
        d_rotAxisPnl = new Point3DPanel(intl("Rotation Axis")+":",true,28);
        final guiLabel angleLbl = new guiLabel(intl("Rotation Angle")+":");
        d_rotAngleFld = ValueFields.udFld(0.0,SI.RADIAN,UnitSystem.getSource(29));
        // Nullable so the angle can be left blank, which load does when there is no rotation or no
        // single transform.
        d_rotAngleFld.setNullAllowed(true);
        d_scalePnl = new Point3DPanel(intl("Scale")+":",true,28);
        int row = 0;
        d_offsetPnl.addToPanel(this,0,row);
        d_rotAxisPnl.addToPanel(this,0,++row);
        ++row;
        GridBagUtil.add(this,angleLbl,0,row,1,1,0,0,6,0,0,0,0,GridBagConstraints.WEST);
        GridBagUtil.add(this,d_rotAngleFld,2,row,1,1,0,0,6,0,0,0,0,GridBagConstraints.WEST);
        d_scalePnl.addToPanel(this,0,++row);
        GridBagUtil.addGlue(this);
    }
    
    /**
     * True when at least one object has a non-identity local transform; an empty collection yields
     * false.
     */
    public static boolean isNeeded(final Collection<? extends IPyroGeomSrc> objs) {
        return objs.stream().anyMatch(obj -> !obj.getGeom().getLocalTransform().isIdentity());
    }
    
    public String getGeomName() { return intl("Transformation"); }
    public guiPanel getPanel() { return this; }
    
    public boolean validateData(
        Collection<? extends IPyroGeomSrc> geoms,
        boolean showWarn,
        boolean allowModify
    ) {
        // A blank axis passes; only an entered axis with all three components exactly zero is
        // rejected, since it gives no direction to rotate about.
        UnitPoint3D axis = d_rotAxisPnl.save();
        if (axis != null && axis.x() == 0. && axis.y() == 0. && axis.z() == 0.) {
            if (showWarn)
                JOptionPane.showMessageDialog(
                    getParent(),
                    intl("The rotation axis must have non-zero length."),
                    intl("Invalid Rotation Axis"),
                    JOptionPane.ERROR_MESSAGE
                );
            return false;
        }
        
        // A blank scale passes; a single zero component is enough to reject it.
        UnitPoint3D scale = d_scalePnl.save();
        if (scale != null && (scale.x() == 0. || scale.y() == 0. || scale.z() == 0.)) {
            if (showWarn)
                JOptionPane.showMessageDialog(
                    getParent(),
                    intl("The scale must be non-zero in every dimension."),
                    intl("Invalid Scale"),
                    JOptionPane.ERROR_MESSAGE
                );
            return false;
        }
        
        return true;
    }
    
    private void load(ITransform transform) {
        if (transform == null) {
            d_rotAngleFld.setValue(null);
            d_rotAxisPnl.load(null);
            d_offsetPnl.load(null);
            d_scalePnl.load(null);
            return;
        }
        
        Matrix4d xform = transform.toMatrix(false);
        // Single-element arrays let the decompose callbacks below store their results, since
        // lambdas cannot assign local variables.
        final AxisAngle4d[] rotate = {null};
        final UnitPoint3D[] offset = {null};
        final UnitPoint3D[] scale = {null};
        // Splits the matrix, with tolerance 1e-09, into translation, rotation and scale through
        // callbacks. Translation is stored in Geometry.LU and scale as dimensionless; any part
        // that is not reported stays null and blanks its field.
        GeomUtil.decompose(
            xform,
            1e-09,
            t -> offset[0] = new UnitPoint3D(t,Geometry.LU),
            r -> rotate[0] = r,
            s -> scale[0] = new UnitPoint3D(s,Unit.ONE)
        );

        if (rotate[0] != null) {
            final AxisAngle4d aa = rotate[0];
            d_rotAngleFld.setValue(new UnitDouble(aa.angle,SI.RADIAN));
            Vector3d axis = new Vector3d(aa.x,aa.y,aa.z);
            // Normalized so the axis field always shows a unit vector; for example, a reported
            // axis (0,0,2) appears as (0,0,1).
            axis.normalize();
            d_rotAxisPnl.load(new UnitPoint3D(axis.x,axis.y,axis.z,Unit.ONE));
        }
        else {
            d_rotAngleFld.setValue(null);
            d_rotAxisPnl.load(null);
        }
        
        // An offset is expected from every decomposition; a null here would load a blank location.
        assert offset[0] != null;
        d_offsetPnl.load(offset[0]);
        d_scalePnl.load(scale[0]);
    }
    
    /**
     * Collapses three per-axis factors into one uniform factor, ignoring components that are
     * exactly zero. If the nonzero factors all match within 1e-05 by theUtil.eq, the first of them
     * is returned, otherwise NaN; all zero gives 0. Example: (2, 0, 2.000001) takes the s2 == 0
     * branch and returns 2, while (1, 2, 1) returns NaN.
     */
    private static double getScale(double s1, double s2, double s3) {
        if (s1 == 0.0 && s2 == 0.0 && s3 == 0.0)
            return 0.0;
        if (s1 == 0.0 && s2 == 0.0)
            return s3;
        if (s1 == 0.0 && s3 == 0.0)
            return s2;
        if (s2 == 0.0 && s3 == 0.0)
            return s1;
        if (s1 == 0.0)
            return theUtil.eq(s2, s3, 1e-05) ? s2 : Double.NaN;
        if (s2 == 0.0)
            return theUtil.eq(s1, s3, 1e-05) ? s1 : Double.NaN;
        if (s3 == 0.0)
            return theUtil.eq(s1, s2, 1e-05) ? s1 : Double.NaN;
        return theUtil.eq(s1, s2, 1e-05) && theUtil.eq(s1, s3, 1e-05) ? s1 : Double.NaN;
    }
    
    private ITransform save() {
        final UnitPoint3D axis = d_rotAxisPnl.save();
        final UnitDouble angle = d_rotAngleFld.getValue();
        final UnitPoint3D offset = d_offsetPnl.save();
        final UnitPoint3D scale = d_scalePnl.save();
        
        // Any blank input means no transform, and save(Collection) then leaves the objects
        // unchanged.
        if (axis == null || angle == null || offset == null || scale == null)
            return null;
        
        Matrix4d xform = new Matrix4d();
        xform.setIdentity();
        // setRotation fills the upper 3x3 block, so it has to come before the scaling below, which
        // it would otherwise overwrite.
        xform.setRotation(new AxisAngle4d(
            axis.x(),axis.y(),axis.z(),angle.getValue(SI.RADIAN)
        ));
        // Translation goes into the fourth column in Geometry.LU, the same unit that load uses.
        xform.m03 = offset.x(Geometry.LU);
        xform.m13 = offset.y(Geometry.LU);
        xform.m23 = offset.z(Geometry.LU);
        // Multiplying column j by scale component j gives R times diag(sx, sy, sz), so points are
        // scaled first, then rotated, then offset. Example: scale (2,1,1) with a 90-degree turn
        // about z changes column 0 from (0,1,0) to (0,2,0), so local (1,0,0) maps to (0,2,0) plus
        // the offset.
        xform.m00 *= scale.x();
        xform.m10 *= scale.x();
        xform.m20 *= scale.x();
        xform.m01 *= scale.y();
        xform.m11 *= scale.y();
        xform.m21 *= scale.y();
        xform.m02 *= scale.z();
        xform.m12 *= scale.z();
        xform.m22 *= scale.z();
                
        return new MatrixXform(xform).optimize();
    }
    
    /**
     * Binds the editor to each object's local transform for PropertyUtil. get returns the current
     * transform, and set applies the given info's xform to the object's geometry, doing nothing
     * for null.
     */
    private final PropertyUtil.IProp<IPyroGeomSrc,TransformInfo> xformProp =
        new PropertyUtil.AProp<IPyroGeomSrc,TransformInfo>(IPyroGeomSrc.class) {
            public Object get(IPyroGeomSrc obj) {
                return obj.getGeom().getLocalTransform();
            }
            public void set(IPyroGeomSrc obj, TransformInfo prop) {
                if (prop == null)
                    return;
                obj.setGeom(obj.getGeom().applyLocalTransform(prop.xform));
            }
        };

    public void load(Collection<? extends IPyroGeomSrc> geoms) {
        Object transform = PropertyUtil.getProperty(xformProp,geoms);
        // Any value that is not a transform, including null, blanks every field.
        if (!(transform instanceof ITransform))
            transform = null;
        load((ITransform)transform);
    }

    public void save(Collection<? extends IPyroGeomSrc> geoms) {
        ITransform xform = save();
        TransformInfo ti = xform != null ? xform.getInfo() : null;
        PropertyUtil.setProperty(xformProp,ti,geoms);
    }

    /**
     * A transform has no faces, so the face list is empty and no face order is given.
     */
    public int getNumFaces() { return 0; }

    public String[] getFaceNames() { return new String[0]; }
    public int[] getFaceOrder(IGeomNode geom) { return null; }

}
