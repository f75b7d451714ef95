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
    private final Map<IMaterial, NativeMaterial> d_mats = new IdentityHashMap<>();

    public DefNativeDisplayProps() {}

    @Override
    public double getFaceError() {
        return 0.1;
    }

    @Override
    public double getCurveError() {
        return 0.01;
    }

    /**
     * The native material of mat; one is made when mat has none yet.
     */
    @Override
    public NativeMaterial getNativeMat( IMaterial mat ) {
        if( mat == null )
            return null;
        return d_mats.computeIfAbsent( mat, NativeMaterial::new );
    }

    public void registerMat( IMaterial mat ) {
        getNativeMat( mat );
    }

    public void removeMat( IMaterial mat ) {
        d_mats.remove( mat );
    }

    /**
     * Sends the changed attributes of the material to its native peer.
     */
    public void updateMat( IMaterial mat ) {
        NativeMaterial nm = d_mats.get( mat );
        if( nm != null )
            nm.update();
        else
            registerMat( mat );
    }
}
