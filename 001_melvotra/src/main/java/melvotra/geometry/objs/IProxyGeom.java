package melvotra.geometry.objs;

/**
 * Geometry standing for other geometry.
 */
public interface IProxyGeom extends IGeom
{
    IGeom getBase();
}
