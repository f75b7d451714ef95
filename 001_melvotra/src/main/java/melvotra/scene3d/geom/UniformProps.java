/*
 * Serves one shared IPrimProps for every index: get ignores the index, getUniformCount reports the
 * whole requested span as one uniform run, and subset returns this same object.
 */
package melvotra.scene3d.geom;

import java.io.Serializable;

/**
 * The same props for every primitive.
 */
public class UniformProps
    implements IPropsSrc, Serializable
{
    private static final long serialVersionUID = 7712983526051322770L;

    private final IPrimProps d_props;

    public UniformProps( IPrimProps props ) {
        d_props = props;
    }

    @Override
    public IPrimProps get( int i ) {
        return d_props;
    }

    @Override
    public int getUniformCount( int start, int max ) {
        // Every primitive shares the same props, so the full max counts as uniform.
        return max;
    }

    @Override
    public IPropsSrc subset( int begin, int length ) {
        return this;
    }
}
