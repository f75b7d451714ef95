package eltabex.mv.displays;

import java.util.Collection;

import melvotra.geometry.AABox;
import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.scene3d.picking.IPickable;

/**
 * The display of one model object in the model view: it hands the renderable
 * objects for each render target to the scenes, and follows the object's
 * visibility, selection and changes. It picks for the object.
 */
public interface IPyroDisplay extends IPickable {

    /** Adds the objects to draw into the given target's scene. */
    void getDisplayObjs(RenderTarget target, Collection<? super IDisplayable> displays);

    /**
     * Shows or hides the object's drawn parts.
     */
    void setVisible(boolean vis);

    /**
     * Marks the object's drawn parts selected or not.
     */
    void setSelected(boolean selected);

    /** Rebuilds the display from the object. */
    void update();

    /** @return the world bounds of what is drawn (kept in the manager's search tree) */
    AABox getBounds();
}
