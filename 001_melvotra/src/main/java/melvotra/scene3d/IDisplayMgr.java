package melvotra.scene3d;

import java.util.Collection;

import javax.vecmath.Matrix4d;

/**
 * Keeps the displays of model objects of one kind in the scenes of a view.
 */
public interface IDisplayMgr<T>
{
    /** Makes displays for the objects and shows them. */
    void addDisplays( Collection<? extends T> objs );

    /** Rebuilds the displays of the objects after they changed. */
    void updateDisplays( Collection<? extends T> objs );

    /** Drops the displays of the objects. */
    void removeDisplays( Collection<? extends T> objs );

    /** Drops every display. */
    void removeAll();

    /** Shows the displays of the objects again. */
    void addToScene( Collection<? extends T> objs );

    /** Hides the displays of the objects, keeping them. */
    void removeFromScene( Collection<? extends T> objs );

    /** A transform applied to every display; null for none. */
    void setTransform( Matrix4d xform );
}
