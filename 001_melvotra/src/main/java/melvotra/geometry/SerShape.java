package melvotra.geometry;

import java.awt.Shape;
import java.io.Serializable;

/**
 * A serializable holder of a shape, stored as its path.
 */
public class SerShape implements Serializable
{
    static final long serialVersionUID = 1L;

    private final SerPathIterator d_path;

    public SerShape(Shape shape)
    {
        // A null transform keeps the shape's own coordinates; getShape returns a new path each
        // call, not the original shape class.
        d_path = new SerPathIterator(shape.getPathIterator(null));
    }

    public Shape getShape()
    {
        return d_path.toPath();
    }
}
