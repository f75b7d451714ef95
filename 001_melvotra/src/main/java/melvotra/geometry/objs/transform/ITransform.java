package melvotra.geometry.objs.transform;

import java.awt.geom.NoninvertibleTransformException;
import java.io.Serializable;

import javax.vecmath.Matrix4d;

/**
 * An immutable 3D transform. a.concatenate(b) is the transform applying b first, then a (the
 * matrix product a b).
 */
public interface ITransform extends Serializable
{
    /**
     * @param inverse if true, the matrix of the inverse transform
     * @return a new matrix
     */
    Matrix4d toMatrix(boolean inverse);

    /**
     * This is true only when applying the transform changes nothing. concatenate and optimize drop
     * such transforms.
     */
    boolean isIdentity();

    ITransform invert() throws NoninvertibleTransformException;

    /**
     * The result applies other first, then this.
     */
    default ITransform concatenate(ITransform other)
    {
        return TransformUtil.concatenate(this, other);
    }

    /**
     * @return an equal transform in a simpler form where one exists
     */
    default ITransform optimize()
    {
        return this;
    }

    /**
     * Each call builds a new TransformInfo and works out the matrix again.
     */
    default TransformInfo getInfo()
    {
        return new TransformInfo(this);
    }
}
