package eltabex.mv.displays;

import eltabex.PyroMod;
import eltabex.domain.Floor;
import eltabex.mv.ModelView;
import melvotra.scene3d.nativebuffered.ModelScene;

/**
 * Keeps one {@link FloorDisplay} per floor: the background image of the floor
 * being worked on is shown.
 */
public class FloorDisplayManager extends APyroDisplayMgr<Floor, FloorDisplay> {

    public FloorDisplayManager(PyroMod mod, ModelScene scene, ModelView mv, DisplayFilter dispFilter) {
        super(mod, mv, newSceneMap(scene), Floor.class, dispFilter);
    }

    @Override
    protected FloorDisplay createDisplay(Floor obj, boolean visible, boolean selected) {
        FloorDisplay disp = new FloorDisplay(obj);
        disp.setVisible(visible);
        disp.setSelected(selected);
        return disp;
    }

    /** A floor's image shows when the floor is the current one, or when no floor is current. */
    @Override
    protected boolean isVisible(Floor obj) {
        Floor current = getMV().getCurrentFloor();
        // A floor without background image is never visible; with no current floor, every floor
        // with an image shows.
        return obj.getBgImage() != null && (current == null || current == obj);
    }

    @Override
    public void addAll() {
        addDisplays(getMediator().getFloorManager().flatten());
    }
}
