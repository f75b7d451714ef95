package eltabex.mv.displays;

import java.awt.Color;

import javax.vecmath.Point3d;

import eltabex.EltaBexColors;
import eltabex.PyroMod;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;
import eltabex.mv.ModelView;
import melvotra.geometry.AABox;
import melvotra.scene3d.nativebuffered.ModelScene;

/**
 * Shows the names of model objects (devices, HVAC nodes and ducts) at the
 * centre of their drawn geometry. Labels are hidden through the display
 * filter's {@link Filter} type.
 */
public class LabelMgr extends APyroDisplayMgr<IPyroGeomSrc, NameDisplay> {

    /** The type the display filter hides to hide all labels. */
    public static final class Filter {
        private Filter() { }
    }

    /** the managers whose displays give the labels' places */
    private final GeomDisplayMgr[] d_geomMgrs;

    public LabelMgr(PyroMod mod, ModelView mv, ModelScene scene, DisplayFilter dispFilter,
            ObjFilter<IPyroGeomSrc> filter, GeomDisplayMgr... geomMgrs) {
        super(mod, mv, newSceneMap(scene), dispFilter, filter);
        d_geomMgrs = geomMgrs;
    }

    @Override
    protected java.util.Collection<? extends Class<?>> getFilterTypes() {
        // Filter.class is the only key this manager follows; hiding it hides every label.
        return java.util.Arrays.asList(Filter.class);
    }

    @Override
    protected void filterChanged(DisplayFilter filter, Class type) {
        // Hiding or showing labels changes every label's visibility at once, so all displays are
        // updated.
        updateAll();
    }

    @Override
    protected NameDisplay createDisplay(IPyroGeomSrc obj, boolean visible, boolean selected) {
        NameDisplay disp = new NameDisplay((INamed) obj);
        // An object with no geometry display in any manager keeps the label's default location.
        place(obj, disp);
        disp.setVisible(visible);
        disp.setSelected(selected);
        return disp;
    }

    @Override
    protected void updateDisplay(IPyroGeomSrc obj, NameDisplay disp) {
        super.updateDisplay(obj, disp);
        // The geometry may have moved, so the label is placed again after the base update.
        place(obj, disp);
    }

    /** Puts the label at the centre of the object's drawn bounds. */
    private void place(IPyroGeomSrc obj, NameDisplay disp) {
        for (GeomDisplayMgr mgr : d_geomMgrs) {
            // The first manager that manages the object and has a display for it gives the place;
            // later managers are not asked.
            IPyroDisplay geomDisp = mgr.isManagerOf(obj) ? mgr.getDisplay(obj) : null;
            if (geomDisp == null)
                continue;
            AABox b = geomDisp.getBounds();
            // Centre of the box on each axis, e.g. X from 2 to 6 gives 4.
            disp.setLocation(new Point3d((b.getMinX() + b.getMaxX()) / 2, (b.getMinY() + b.getMaxY()) / 2,
                    (b.getMinZ() + b.getMaxZ()) / 2), null);
            return;
        }
    }

    @Override
    protected boolean isVisible(IPyroGeomSrc obj) {
        // All four must hold; hiding the Filter type hides the label whatever the object.
        return obj.isEnabled() && obj.isVisible() && !isFiltered(obj) && !getFilter().isFilteringAllOf(Filter.class);
    }

    @Override
    public void addAll() {
        // Only obstructions and devices that pass the object filter get labels.
        addDisplays(getMediator().getObstructions().flatten(IPyroGeomSrc.class, getObjFilter().toTypedPredicate()));
        addDisplays(getMediator().getDevices().flatten(IPyroGeomSrc.class, getObjFilter().toTypedPredicate()));
    }

    /** Sets the label colour from the colour scheme. */
    public void updateColors(EltaBexColors colors) {
        Color c = colors.getColor(EltaBexColors.AXIS_TEXT_COLOR);
        for (java.util.Map.Entry<IPyroGeomSrc, NameDisplay> e : getDisplayMap().entrySet())
            if (!isSelected(e.getKey()))
                e.getValue().setColor(c);
        repaint();
    }
}
