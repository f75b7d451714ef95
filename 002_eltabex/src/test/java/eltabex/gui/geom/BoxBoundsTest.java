package eltabex.gui.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import eltabex.PyroMod;
import eltabex.domain.GeomUtil;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Obstruction;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.units.UnitDouble;

/**
 * Boxes keep the corners they are given: the new model's outer zone (an empty box) has no
 * bounds, and a box edited one value at a time keeps each value.
 */
class BoxBoundsTest {

    @Test
    void newModelHasNoGeometryBounds() {
        // Stderr is captured only around building the model and its first geometry update, and
        // restored in finally so a failing step cannot leave later tests writing into this buffer.
        PrintStream err = System.err;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setErr(new PrintStream(seen, true));
        PyroMod mod;
        try {
            mod = new PyroMod();
            mod.getGeomLocator().updateDirty();
        } finally {
            System.setErr(err);
        }
        // The captured text is also the failure message, so a failing run shows what was printed.
        assertFalse(seen.toString().contains("can't fit into float"), seen.toString());
        // so the first mesh of Edit Meshes > New... takes its default extent
        assertFalse(GeomUtil.getBounds(mod.getAllGeom()).isValid());
    }

    @Test
    void typedMinXIsKept() {
        PyroMod mod = new PyroMod();
        Obstruction obst = new Obstruction("Obstruction", GeomNodeUtil.newNode(
                new AABoxGeom(new Point3d(0, 0, 0), new Point3d(1, 1, 1), 0)), new Surface[] {mod.getDefaultSurface()});
        AABoxGeomEditor ed = new AABoxGeomEditor(false, true);
        ed.load(List.of(obst));
        // Min x goes to 2 while max x is still 1, so for a moment min is above max; the box must
        // still end with 2 and 3 rather than swapping or clamping them.
        ed.getMinFields()[0].setValue(new UnitDouble(2, SI.METER));
        ed.getMaxFields()[0].setValue(new UnitDouble(3, SI.METER));
        ed.save(List.of(obst));
        // The edited value is read back from the flattened node's local box, not from the editor
        // fields.
        AABoxGeom box = (AABoxGeom) obst.getGeom().flatten().getLocalGeom();
        assertEquals(2, box.min.x, 1e-12);
        assertEquals(3, box.max.x, 1e-12);
    }
}
