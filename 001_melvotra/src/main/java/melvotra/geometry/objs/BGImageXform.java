package melvotra.geometry.objs;

import java.awt.geom.NoninvertibleTransformException;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.MatrixXform;

/**
 * The placing of a background image in the model: the image's anchor point goes to the model's
 * anchor point, and when two image points a and b are given, the image is scaled so a to b is
 * distABModel long and turned so a to b lies at abAngle (radians from the model's x axis).
 * Missing values (null, NaN) leave that part out.
 */
public class BGImageXform implements ITransform
{
    static final long serialVersionUID = 1L;

    public final Point2d anchorImage;
    public final Point3d anchorModel;
    public final Point2d aImage;
    public final Point2d bImage;
    public final double distABModel;
    public final double abAngle;

    public BGImageXform(Point2d anchorImage, Point3d anchorModel, Point2d aImage, Point2d bImage,
            double distABModel, double abAngle)
    {
        this.anchorImage = anchorImage;
        this.anchorModel = anchorModel;
        this.aImage = aImage;
        this.bImage = bImage;
        this.distABModel = distABModel;
        this.abAngle = abAngle;
    }

    /** @return the transform from image to model coordinates */
    private Matrix4d imageToModel()
    {
        final Matrix4d m = new Matrix4d();
        m.setIdentity();
        double scale = 1;
        double angle = 0;
        if (aImage != null && bImage != null) {
            final double dx = bImage.x - aImage.x;
            final double dy = bImage.y - aImage.y;
            final double len = Math.sqrt(dx * dx + dy * dy);
            // When a and b coincide, the scale stays 1 and no division by zero happens.
            if (!Double.isNaN(distABModel) && len > 0) {
                scale = distABModel / len;
            }
            if (!Double.isNaN(abAngle)) {
                // This is the turn that takes the image direction from a to b onto abAngle. For
                // example, a to b along image x (atan2 = 0) with abAngle = pi/2 turns by pi/2.
                angle = abAngle - Math.atan2(dy, dx);
            }
        }
        final double c = Math.cos(angle) * scale;
        final double s = Math.sin(angle) * scale;
        // Rotation and uniform scale act in the xy plane only. z passes through unchanged.
        m.m00 = c;
        m.m01 = -s;
        m.m10 = s;
        m.m11 = c;
        final double ax = anchorImage == null ? 0 : anchorImage.x;
        final double ay = anchorImage == null ? 0 : anchorImage.y;
        final Point3d am = anchorModel == null ? new Point3d() : anchorModel;
        // The translation is chosen so that the rotated and scaled image anchor lands on
        // anchorModel: t = am - M * (ax, ay).
        m.setTranslation(new Vector3d(am.x - (c * ax - s * ay), am.y - (s * ax + c * ay), am.z));
        return m;
    }

    @Override
    public Matrix4d toMatrix(boolean inverse)
    {
        final Matrix4d m = imageToModel();
        if (inverse) {
            m.invert();
        }
        return m;
    }

    @Override
    public boolean isIdentity()
    {
        return toMatrix(false).equals(melvotra.geometry.GeomConstants.IDENTITY4d);
    }

    @Override
    public ITransform invert() throws NoninvertibleTransformException
    {
        return new MatrixXform(toMatrix(false)).invert();
    }
}
