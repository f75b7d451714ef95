package melvotra.scene3d.nativebuffered;

import java.io.Serializable;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * An immutable snapshot of a camera: eye location, reference point, up vector, zoom (factor and
 * centre in normalized device coordinates), clip distances and the frustum of its kind.
 */
public class CameraRecord
    implements Serializable
{
    /**
     * A fixed serialVersionUID keeps stored records readable as long as the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 3148770263310829405L;

    /**
     * The frustum part of a record: OrthoCamera.FrustumRecord or PerspectiveCamera.FrustumRecord.
     */
    public interface IFrustumRecord
        extends Serializable
    {
    }

    /**
     * Camera.capture passes fresh copies, so a record shares no points or vectors with its camera.
     */
    public final Point3d loc;
    public final Point3d ref;
    public final Vector3d up;
    public final double zoom;
    public final Point2d zoomLoc;
    public final double near;
    public final double far;
    /**
     * Must come from the same camera kind, since applyFrustum of that kind reads it.
     */
    public final IFrustumRecord frustum;

    public CameraRecord( Point3d loc, Point3d ref, Vector3d up,
                         double zoom, Point2d zoomLoc,
                         double near, double far,
                         IFrustumRecord frustum ) {
        this.loc = loc;
        this.ref = ref;
        this.up = up;
        this.zoom = zoom;
        this.zoomLoc = zoomLoc;
        this.near = near;
        this.far = far;
        this.frustum = frustum;
    }
}
