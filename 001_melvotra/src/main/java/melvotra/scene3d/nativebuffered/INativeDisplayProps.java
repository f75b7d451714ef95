package melvotra.scene3d.nativebuffered;

import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IMaterial;

/**
 * Display props that also give the native material of a material.
 */
public interface INativeDisplayProps
    extends IDisplayProps
{
    /**
     * Both errors are redeclared from IDisplayProps unchanged; implementers give them as before.
     */
    @Override
    double getFaceError();

    @Override
    double getCurveError();

    /**
     * The native peer of the material, or null when it has none.
     */
    NativeMaterial getNativeMat( IMaterial mat );
}
