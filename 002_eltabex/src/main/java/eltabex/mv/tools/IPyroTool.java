package eltabex.mv.tools;

import javax.vecmath.Point3d;

import eltabex.mv.tools.constraint.IConstraintGen;
import eltabex.mv.tools.popupmenu.IPopupMenuBuilder;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.PlanarConstraint;

/**
 * A tool of the EltaBex model view: it has drawing properties, a context menu
 * builder, a snap constraint generator and toggle listeners.
 */
public interface IPyroTool {

    /**
     * The view the tool draws in; its camera decides, for instance, which context menu builder
     * applies.
     */
    View getView();

    DrawProps getProps();

    /**
     * Listeners are told through toolToggled when the user toggles this tool's mode.
     */
    void addToggleListener(IToggleListener l);

    void removeToggleListener(IToggleListener l);

    IToggleListener[] getToggleListeners();

    void setMenuBuilder(IPopupMenuBuilder menuBuilder);

    IPopupMenuBuilder getMenuBuilder();

    /**
     * Asked each time the tool snaps.
     */
    void setConstraintGen(IConstraintGen cgen);

    IConstraintGen getConstraintGen();

    /** @return the constraint used when the generator gives none */
    ISnapConstraint getDefaultConstraint();

    /** @return the constraint to the tool's working plane, or null without one */
    PlanarConstraint getWorkingPlaneConstraint();

    /** @return the point that angle snapping turns about, or null for none */
    Point3d getAngledSnapBasis();

    /** Redraws the view the tool works in. */
    void repaintSurface();
}
