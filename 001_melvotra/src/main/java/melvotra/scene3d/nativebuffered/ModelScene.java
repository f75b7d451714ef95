package melvotra.scene3d.nativebuffered;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Matrix4d;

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
        forceImmediate
    }

    private final Set<IDisplayable> d_objects = new LinkedHashSet<>();
    private final Set<IRenderable> d_renderables = new LinkedHashSet<>();
    private SceneRenderOptions d_drawProps;
    private Matrix4d d_transform = null;

    public ModelScene() {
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
        d_renderables.addAll( objs );
        exec( Methods.addRenderableObjects, objs.size(), objs );
    }

    public void removeRenderableObjects( IRenderable... objs ) {
        removeRenderableObjects( Arrays.asList( objs ) );
    }

    public void removeRenderableObjects( Collection<? extends IRenderable> objs ) {
        d_renderables.removeAll( objs );
        exec( Methods.removeRenderableObjects, objs.size(), objs );
    }

    public List<IRenderable> getRenderableObjects() {
        return new ArrayList<>( d_renderables );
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
        d_transform = xform == null ? null : new Matrix4d( xform );
        exec( Methods.setTransform, xform != null, xform == null ? new Matrix4d() : xform );
    }

    public Matrix4d getTransform() {
        return d_transform == null ? null : new Matrix4d( d_transform );
    }

    /**
     * Draws without vertex buffers.
     */
    public void forceImmediate( boolean immediate ) {
        exec( Methods.forceImmediate, immediate );
    }
}
