package melvotra.scene3d.nativebuffered;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import melvotra.util.IPropertySet;

/**
 * Options a scene is drawn with. The keys are sent to the native side, so they must not change.
 */
public interface ISceneRenderOptions
    extends IPropertySet
{
    /**
     * The ordinal is sent to the native side.
     */
    enum LightModel {
        /**
         * Only the ordinal is sent, so new models go at the end and existing ones keep their
         * places.
         */
        DISABLED,
        INFINITE_CAMERA,
        LOCAL_CAMERA
    }

    /**
     * Each prop has its own key. A new prop needs an unused key and an entry in ALL_PROPS.
     */
    Prop<Boolean> DEPTHTEST_ENABLED = new Prop<>( 0x5e1001, true );
    Prop<LightModel> LIGHTMODEL = new Prop<>( 0x5e1002, LightModel.LOCAL_CAMERA );
    /** factor, units */
    Prop<float[]> SOLID_POLYGON_OFFSET = new Prop<>( 0x5e1003, new float[] { 1f, 1f } );
    /** factor, units */
    Prop<float[]> OUTLINE_POLYGON_OFFSET = new Prop<>( 0x5e1004, new float[] { 0f, 0f } );
    Prop<Boolean> DRAW_OUTLINES = new Prop<>( 0x5e1005, true );
    Prop<Boolean> DRAW_TEXTURES = new Prop<>( 0x5e1006, true );
    Prop<Boolean> DRAW_MATERIALS = new Prop<>( 0x5e1007, true );
    Prop<Boolean> DRAW_WIREFRAME = new Prop<>( 0x5e1008, false );
    Prop<Boolean> DRAW_SELECTED_FACES_OUTLINE = new Prop<>( 0x5e1009, true );
    Prop<Boolean> AUTO_CLIP = new Prop<>( 0x5e100a, true );

    /**
     * Unmodifiable. A prop declared above but left out here is missing wherever ALL_PROPS is
     * walked.
     */
    List<Prop<?>> ALL_PROPS = Collections.unmodifiableList( Arrays.asList(
        DEPTHTEST_ENABLED, LIGHTMODEL, SOLID_POLYGON_OFFSET, OUTLINE_POLYGON_OFFSET,
        DRAW_OUTLINES, DRAW_TEXTURES, DRAW_MATERIALS, DRAW_WIREFRAME,
        DRAW_SELECTED_FACES_OUTLINE, AUTO_CLIP ) );
}
