/*
 * Keeps rendering options on the native side and mirrors changes to Java observers. Every get,
 * set, remove and isDefined call sends the property's integer key through Native.manager to the
 * native method named by a Methods constant; set and remove then notify observers with the changed
 * property. How a value is decoded is chosen from the property's default value, with array
 * defaults fixing how many elements are read. The typed accessors at the bottom only wrap get and
 * set with fixed property constants.
 */
package melvotra.scene3d.nativebuffered;

import java.lang.reflect.Array;
import java.util.Observable;
import java.util.Observer;

import melvotra.io.nativexfer.ABufferedNativeStream;
import melvotra.io.nativexfer.ANativeObject;
import melvotra.io.nativexfer.Native;
import melvotra.io.nativexfer.NativeManager;
import melvotra.util.IPropertySet;

public final class SceneRenderOptions extends ANativeObject implements ISceneRenderOptions {

    /**
     * Method selectors passed to Native.manager; each accessor below picks exactly one of these
     * four.
     */
    private enum Methods { setProp, getProp, removeProp, isDefined }

    /**
     * Observable.setChanged is protected, and this class already extends ANativeObject, so a
     * public override on a held helper lets markDirty raise the changed flag.
     */
    private static class ObservableHelper extends Observable {
        @Override
        public void setChanged() {
            super.setChanged();
        }
    }

    private ObservableHelper d_observableHelper=new ObservableHelper();

    public SceneRenderOptions() {}

    protected SceneRenderOptions(Integer key, long cptr) { super(key,cptr); }

    @Override
    public Class resolveNativeClass() { return SceneRenderOptions.class; }

    public void addObserver(Observer observer) {
        d_observableHelper.addObserver(observer);
    }
    public void deleteObserver(Observer observer) {
        d_observableHelper.deleteObserver(observer);
    }
    public void deleteObservers() {
        d_observableHelper.deleteObservers();
    }

    @Override
    public SceneRenderOptions clone() {
        // The copy gets its own helper so that observers registered on this instance are not
        // reached through the copy.
        SceneRenderOptions props=(SceneRenderOptions) super.clone();
        // need to reinitialize some values
        props.d_observableHelper=new ObservableHelper();

        // Every property in ALL_PROPS is read from this instance and written into the copy through
        // set, which also notifies the copy's new, still empty helper.
        for( IPropertySet.Prop prop : ALL_PROPS ) {
            props.set(prop,get(prop));
        }
        return props;
    }

    /**
     * setChanged must come first, because Observable.notifyObservers does nothing unless the
     * changed flag is set, and it clears the flag afterwards.
     */
    protected void markDirty(IPropertySet.Prop<?> prop) {
        d_observableHelper.setChanged();
        d_observableHelper.notifyObservers(prop);
    }


    static {

        // A LightModel travels as its ordinal and is read back by indexing values(), so reordering
        // the enum changes the meaning of stored values; an out-of-range int throws
        // ArrayIndexOutOfBoundsException.
        NativeManager.registerWriter(LightModel.class, (out,lm) -> out.writeInt(lm.ordinal()) );
        NativeManager.registerReader(LightModel.class, (in) -> LightModel.values()[in.readInt()] );
    }

    /**
     * The cast throws ClassCastException for a property whose key is not an Integer.
     */
    private static Integer key(IPropertySet.Prop<?> prop) {
        return (Integer) prop.key;
    }

    @Override
    public <T> T get(IPropertySet.Prop<T> prop) {

        // The default value's class decides the decoding; for arrays, the default's length sets
        // how many elements are read, so a float[2] default reads back two floats.
        if( prop.defVal.getClass().isArray() ) {
            int len = Array.getLength(prop.defVal);
            return Native.manager.exec(SceneRenderOptions.class, this, Methods.getProp,
                    m -> m.readArray(prop.defVal.getClass(), len),
                    key(prop) );
        }
        // Scalars are decoded as the default value's class and cast unchecked to T.
        return (T) Native.manager.execGet(SceneRenderOptions.class, this, Methods.getProp,
                prop.defVal.getClass(),
                key(prop) );
    }

    @Override
    public <T> void set(IPropertySet.Prop<T> prop, T val) {
        // The assert runs only with assertions enabled; otherwise a null value reaches the native
        // call.
        assert(val != null);
        Native.manager.execMethod(SceneRenderOptions.class, this, Methods.setProp, key(prop), val);
        // Observers are notified after the native write, so a callback that calls get sees the new
        // value.
        markDirty(prop);
    }

    @Override
    public <T> void remove(IPropertySet.Prop<T> prop) {
        Native.manager.execMethod(SceneRenderOptions.class, this, Methods.removeProp, key(prop));
        // Observers are notified even if the property was not defined beforehand.
        markDirty(prop);
    }

    @Override
    public <T> boolean isDefined(IPropertySet.Prop<T> prop) {
        return  (boolean) Native.manager.exec(SceneRenderOptions.class, this, Methods.isDefined, ABufferedNativeStream::readBoolean, key(prop) );
    }


    /**
     * Merges every property in ALL_PROPS from src through the two-argument merge.
     */
    public void merge(SceneRenderOptions src) {
        merge(src, ALL_PROPS.stream());
    }

    public void setDepthTestEnabled(boolean enabled) {
        set(DEPTHTEST_ENABLED, enabled);
    }

    public boolean isDepthTestEnabled() {
        return get(DEPTHTEST_ENABLED);
    }

    /**
     * The offset is stored as a two-element array in the order factor, units, and getPolygonOffset
     * returns it in the same order.
     */
    public void setPolygonOffset(float factor, float units) {
        set(SOLID_POLYGON_OFFSET, new float[] {factor, units});
    }

    public float[] getPolygonOffset() {
        return get(SOLID_POLYGON_OFFSET);
    }

    public LightModel getLightModel() {
        return get(LIGHTMODEL);
    }

    public void setLightModel(LightModel lm) {
        set(LIGHTMODEL,lm);
    }

    public void setDrawOutlines(boolean drawOutlines) {
        set(DRAW_OUTLINES, drawOutlines);
    }

    public boolean drawOutlines() {
        return get(DRAW_OUTLINES);
    }

    public void setShowTextures(boolean drawTextures) {
        set(DRAW_TEXTURES, drawTextures);
    }

    public boolean showTextures() {
        return get(DRAW_TEXTURES);
    }

    public void setShowMaterials(boolean drawMaterials) {
        set(DRAW_MATERIALS, drawMaterials);
    }

    public boolean showMaterials() {
        return get(DRAW_MATERIALS);
    }

    public void setDrawWireframe(boolean drawWireframe) {
        set(DRAW_WIREFRAME, drawWireframe);
    }

    public boolean drawWireframe() {
        return get(DRAW_WIREFRAME);
    }

    public boolean drawSelectedFaceOutlines() {
        return get(DRAW_SELECTED_FACES_OUTLINE);
    }

    public void setDrawSelectedFaceOutlines(boolean enabled) {
        set(DRAW_SELECTED_FACES_OUTLINE,enabled);
    }

    public boolean getAutoClip() {
        return get(AUTO_CLIP);
    }
    public void setAutoClip( boolean autoClip ) {
        set(AUTO_CLIP,autoClip);
    }




}
