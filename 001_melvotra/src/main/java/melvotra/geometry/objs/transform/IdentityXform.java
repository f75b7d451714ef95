/*
 * The single transform that leaves points unchanged: its matrix is the identity, it is its own
 * inverse, and concatenating with it returns the other transform.
 */
package melvotra.geometry.objs.transform;

import javax.vecmath.Matrix4d;

/**
 * The transform that changes nothing.
 */
public final class IdentityXform implements ITransform
{
    static final long serialVersionUID = 1L;

    static final IdentityXform INSTANCE = new IdentityXform();

    private IdentityXform() {}

    @Override
    public Matrix4d toMatrix(boolean inverse)
    {
        final Matrix4d m = new Matrix4d();
        m.setIdentity();
        return m;
    }

    @Override
    public boolean isIdentity()
    {
        return true;
    }

    @Override
    public ITransform invert()
    {
        return this;
    }

    @Override
    public ITransform concatenate(ITransform other)
    {
        return other;
    }

    /**
     * Deserialization hands back the shared INSTANCE, so only one identity object exists after
     * loading.
     */
    private Object readResolve()
    {
        return INSTANCE;
    }
}
