/*
 * Keeps a Java copy of a scene's state and forwards every change to its native peer through exec.
 * Displayable membership is held in an insertion-ordered set for getObjects; renderables are only
 * forwarded and are not tracked. Draw options, the transform and the cull hulls are stored, and
 * the whole hull list is resent after each change. Each mutator updates the Java state first and
 * then issues the matching native method.
 */
package melvotra.scene3d.nativebuffered;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Matrix4d;

import melvotra.geometry.ConvexHull;
import melvotra.geometry.Plane3d;
import melvotra.io.nativexfer.Native;

/**
 * A scene of display objects, renderables and mirrored scene objects, drawn with its own options
 * and an optional transform. The Java side keeps the membership (for bounds and lookups); the
 * native side draws.
 */
public class ModelScene
    extends Scene
{
    private enum Methods {
        addObjects,
        removeObjects,
        removeAllObjects,
        addRenderableObjects,
        removeRenderableObjects,
        setDrawProps,
        setTransform,
        forceImmediate,
        setCullBoxes
    }

    /**
     * The LinkedHashSet drops duplicates and keeps the order in which objects were first added,
     * and getObjects returns that order.
     */
    private final Set<IDisplayable> d_objects = new LinkedHashSet<>();
    private SceneRenderOptions d_drawProps;
    private Matrix4d d_transform = null;
    private final List<ConvexHull> d_cullBoxes = new ArrayList<>();

    public ModelScene() {
        // Every scene gets an options object from the start, so getDrawProps has a value before
        // any caller sets one.
        setDrawProps( new SceneRenderOptions() );
    }

    @Override
    public Class<?> resolveNativeClass() {
        return ModelScene.class;
    }

    private void exec( Methods method, Object... args ) {
        Native.manager.execMethod( ModelScene.class, this, method, args );
    }

    public void addObjects( IDisplayable... objs ) {
        addObjects( Arrays.asList( objs ) );
    }

    public void addObjects( Collection<? extends IDisplayable> objs ) {
        d_objects.addAll( objs );
        // The count is sent ahead of the collection and is taken from the argument, not from the
        // set: adding [a, a] sends 2 although d_objects grows by only one.
        exec( Methods.addObjects, objs.size(), objs );
    }

    public void removeObjects( IDisplayable... objs ) {
        removeObjects( Arrays.asList( objs ) );
    }

    public void removeObjects( Collection<? extends IDisplayable> objs ) {
        d_objects.removeAll( objs );
        exec( Methods.removeObjects, objs.size(), objs );
    }

    public void addSceneObjects( ISceneObject... objs ) {
        // Scene objects go into the same displayable set, since an ISceneObject is an IDisplayable
        // through Object3D.
        addObjects( objs );
    }

    public void removeSceneObjects( ISceneObject... objs ) {
        removeObjects( objs );
    }

    public void removeAllObjects() {
        d_objects.clear();
        exec( Methods.removeAllObjects );
    }

    public List<IDisplayable> getObjects() {
        return new ArrayList<>( d_objects );
    }

    public void addRenderableObjects( IRenderable... objs ) {
        addRenderableObjects( Arrays.asList( objs ) );
    }

    public void addRenderableObjects( Collection<? extends IRenderable> objs ) {
        // Renderables are not kept on the Java side, so getObjects does not list them.
        exec( Methods.addRenderableObjects, objs.size(), objs );
    }

    public void removeRenderableObjects( IRenderable... objs ) {
        removeRenderableObjects( Arrays.asList( objs ) );
    }

    public void removeRenderableObjects( Collection<? extends IRenderable> objs ) {
        exec( Methods.removeRenderableObjects, objs.size(), objs );
    }

    public SceneRenderOptions getDrawProps() {
        return d_drawProps;
    }

    public void setDrawProps( SceneRenderOptions props ) {
        d_drawProps = props;
        exec( Methods.setDrawProps, props );
    }

    /**
     * Transform applied to every object of the scene; null for none.
     */
    public void setTransform( Matrix4d xform ) {
        // The matrix is copied on the way in, and getTransform copies it on the way out, so later
        // edits by a caller do not change the stored transform.
        d_transform = xform == null ? null : new Matrix4d( xform );
        // The argument list has the same shape either way; the boolean tells the native side
        // whether the matrix applies.
        exec( Methods.setTransform, xform != null, xform == null ? new Matrix4d() : xform );
    }

    public Matrix4d getTransform() {
        return d_transform == null ? null : new Matrix4d( d_transform );
    }

    /**
     * Leaves out of the drawing what lies outside the hull (several hulls cut in turn).
     */
    public void addCullBox( ConvexHull hull ) {
        // The same hull may be added twice, and removeCullBox then drops only the first equal
        // entry.
        d_cullBoxes.add( hull );
        sendCullBoxes();
    }

    public void removeCullBox( ConvexHull hull ) {
        d_cullBoxes.remove( hull );
        sendCullBoxes();
    }

    public void removeAllCullBoxes() {
        d_cullBoxes.clear();
        sendCullBoxes();
    }

    /**
     * The hulls: their count, then per hull its plane count and planes (x, y, z, w each).
     */
    private void sendCullBoxes() {
        // Flattens everything into one argument list: the hull count, then for each hull its plane
        // count and a packed array. For example, one hull of 6 planes sends 1, 6 and a 24-element
        // array.
        List<Object> args = new ArrayList<>();
        args.add( d_cullBoxes.size() );
        for( ConvexHull hull : d_cullBoxes ) {
            Plane3d[] planes = hull.getPlanes();
            // Plane i fills slots 4i to 4i+3, so plane 2 goes to slots 8, 9, 10 and 11.
            double[] coords = new double[4*planes.length];
            for( int i = 0; i < planes.length; i++ ) {
                coords[4*i] = planes[i].x;
                coords[4*i + 1] = planes[i].y;
                coords[4*i + 2] = planes[i].z;
                coords[4*i + 3] = planes[i].w;
            }
            args.add( planes.length );
            args.add( coords );
        }
        // The list is sent even when it is empty, and then it holds only the count 0.
        exec( Methods.setCullBoxes, args.toArray() );
    }

    /**
     * Adds the bounds of the scene's objects.
     */
    public void getBounds( BoundsCalculator bc ) {
        // Passes the scene itself, and BoundsCalculator decides how its bounds are found.
        bc.add( this );
    }

    /**
     * Draws without vertex buffers.
     */
    public void forceImmediate( boolean immediate ) {
        exec( Methods.forceImmediate, immediate );
    }
}
