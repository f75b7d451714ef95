package melvotra.geometry.objs;

/**
 * Where a point lies relative to a face.
 */
public enum PointClassify
{
    INSIDE,
    ON_BOUNDARY,
    OUTSIDE
}
