package eltabex.mv.gui;

import javax.vecmath.Point3d;

import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;
import melvotra.gui.ValueEditor;
import melvotra.units.UnitDouble;

/**
 * Sets up the typed-value editor of the model view's tools in the model's
 * length unit: the library's {@link melvotra.scene3d.gui.ValueEditorUtil} with
 * the LOCATION and OFFSET value types labelled by the tool.
 */
public class ValueEditorUtil extends melvotra.scene3d.gui.ValueEditorUtil {

    /** Adds the given value types ("LOCATION", "OFFSET") with their default labels. */
    public static void configure(ValueEditor editor, String... valueKeys) {
        // Every method here uses UnitSystem.getSource(0), so all value fields share one unit
        // source.
        for (String key : valueKeys)
            configure(editor, UnitSystem.getSource(0), key);
    }

    /** Adds the LOCATION value type: one point, labelled by the description. */
    public static void configureLocation(ValueEditor editor, String desc) {
        configure(editor, UnitSystem.getSource(0), "LOCATION", desc);
    }

    /**
     * Adds the OFFSET value type with its three choices: a distance along the
     * cursor's direction, an offset from the last point, and an absolute point;
     * a null description leaves that choice out.
     */
    public static void configureOffset(ValueEditor editor, String distDesc, String relDesc, String absDesc) {
        // A null description drops that choice; the duct tool passes null to leave out the
        // distance.
        configure(editor, UnitSystem.getSource(0), "OFFSET", distDesc, relDesc, absDesc);
    }

    /** Shows the point in the LOCATION field without switching choices. */
    public static void setLocation(ValueEditor editor, Point3d p) {
        // The point's coordinates are read as Geometry.LU lengths, so it must be in that unit.
        editor.setValue(new UnitDouble[] { new UnitDouble(p.x, Geometry.LU), new UnitDouble(p.y, Geometry.LU),
            new UnitDouble(p.z, Geometry.LU) }, 0, false);
    }
}
