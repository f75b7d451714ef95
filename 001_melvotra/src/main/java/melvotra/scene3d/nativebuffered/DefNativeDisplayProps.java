package melvotra.scene3d.nativebuffered;

import java.util.IdentityHashMap;
import java.util.Map;

import melvotra.scene3d.geom.IMaterial;

/**
 * Display props keeping one native material per registered material.
 */
public class DefNativeDisplayProps
    implements INativeDisplayProps
{
    /**
     * Keyed by identity: two equal but distinct materials get separate native materials.
     */
    private final Map<IMaterial, NativeMaterial> d_mats = new IdentityHashMap<>();
    private double d_faceError = 0.1;
    private double d_curveError = 0.01;

    public DefNativeDisplayProps() {}

    @Override
    public double getFaceError() {
        return d_faceError;
    }

    /** How far the faces drawn may stray from curved surfaces. */
    public void setFaceError( double error ) {
        d_faceError = error;
    }

    @Override
    public double getCurveError() {
        return d_curveError;
    }

    /** How far the lines drawn may stray from curves. */
    public void setCurveError( double error ) {
        d_curveError = error;
    }

    /**
     * The native material of mat; one is made when mat has none yet.
     */
    @Override
    public NativeMaterial getNativeMat( IMaterial mat ) {
        // A null material maps to null and adds no entry.
        if( mat == null )
            return null;
        return d_mats.computeIfAbsent( mat, NativeMaterial::new );
    }

    public void registerMat( IMaterial mat ) {
        getNativeMat( mat );
    }

    public void removeMat( IMaterial mat ) {
        // Only the mapping is dropped; a later getNativeMat makes a new native material.
        d_mats.remove( mat );
    }

    /**
     * Sends the changed attributes of the material to its native peer.
     */
    public void updateMat( IMaterial mat ) {
        NativeMaterial nm = d_mats.get( mat );
        // A material not yet known is registered instead, which builds its native material from
        // scratch.
        if( nm != null )
            nm.update();
        else
            registerMat( mat );
    }
}
