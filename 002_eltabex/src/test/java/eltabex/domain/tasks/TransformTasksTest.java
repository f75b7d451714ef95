/*
 * Runs RotateTask and ScaleTask directly, outside their dialogs, on objects of a fresh PyroMod and
 * checks where the objects end up. boxAt builds and registers a small box, and assertCentre
 * compares its bounds centre. A flow measurer's plane value and flow direction are checked after
 * scaling.
 */
package eltabex.domain.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.devices.measurers.FlowMeasurer;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.quantity.Quantity;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;

/** Model > Rotate and Scale (the tasks their dialogs run): objects turn and grow about the base point. */
class TransformTasksTest {

    /**
     * Adds a 0.2 m box to the model's obstructions; its footprint is centred on (x, y) and it
     * spans z from 0 to 0.2, so its centre lies at z 0.1.
     */
    private static Obstruction boxAt(PyroMod mod, double x, double y) {
        Obstruction box = new Obstruction("Box", GeomNodeUtil.newNode(new AABoxGeom(new Point3d(x - 0.1, y - 0.1, 0),
                new Point3d(x + 0.1, y + 0.1, 0.2))), new Surface[] { mod.getDefaultSurface() });
        mod.getObstructions().add(box);
        return box;
    }

    /**
     * Compares each coordinate of the bounds centre within 1e-9 and gives the actual centre as the
     * failure message.
     */
    private static void assertCentre(Point3d expected, Obstruction box) {
        Point3d centre = box.getBounds().getCenter();
        assertTrue(centre.epsilonEquals(expected, 1e-9), centre.toString());
    }

    @Test
    void rotationTurnsAboutTheBasePoint() {
        PyroMod mod = new PyroMod(true);
        Obstruction box = boxAt(mod, 2, 0);
        // The box centre (2, 0) lies 1 m along x from the base point (1, 0, 0). A 90 degree turn
        // about +z carries that offset onto y, giving (1, 1). The z of 0.1 lies along the axis and
        // stays.
        new RotateTask(mod, List.of(box), 0, new UnitPoint3D(1, 0, 0, SI.METER), new Vector3d(0, 0, 1),
                new UnitDouble(90, NonSI.DEGREE_ANGLE)).run();
        assertCentre(new Point3d(1, 1, 0.1), box);
    }

    @Test
    void scalingGrowsAwayFromTheBasePoint() {
        PyroMod mod = new PyroMod(true);
        Obstruction box = boxAt(mod, 6, 5);
        // Offsets from the base (5, 5, 0) are multiplied axis by axis: x gives (6 − 5) × 2 + 5 =
        // 7, y stays 5, and z gives 0.1 × 1 = 0.1.
        new ScaleTask(mod, List.of(box), 0, new UnitPoint3D(5, 5, 0, SI.METER), new Vector3d(2, 2, 1)).run();
        assertCentre(new Point3d(7, 5, 0.1), box);
    }

    @Test
    void scalingKeepsAFlowMeasurersNegativeDirection() {
        PyroMod mod = new PyroMod(true);
        // A rectangle in an X plane at 6, with the negative flow direction.
        FlowMeasurer flow = new FlowMeasurer("Flow", Quantity.VOLUME_FLOW.create(),
                new AARectangle(AARectangle.X, 6, 0, 0, 1, 1, false), FlowMeasurer.FLOWDIR_NEG);
        mod.getDevices().add(flow);
        new ScaleTask(mod, List.of(flow), 0, new UnitPoint3D(5, 5, 0, SI.METER), new Vector3d(2, 2, 1)).run();
        // The plane value moves as a point would: (6 − 5) × 2 + 5 = 7. The next line asserts that
        // the direction constant is unchanged.
        assertEquals(7, flow.getRect().d_planeVal, 1e-9);
        assertEquals(FlowMeasurer.FLOWDIR_NEG, flow.getFlowDir());
    }
}
