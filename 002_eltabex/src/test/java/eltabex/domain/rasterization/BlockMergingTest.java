package eltabex.domain.rasterization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.tasks.RasterizeTask;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.units.UnitPoint3D;

/**
 * Convert to Blocks of objects of identical properties: merged (overlaps written once), names
 * ignored only when asked.
 */
class BlockMergingTest {

    /**
     * The volume of all the blocks after converting two overlapping boxes of one surface (each 1.2
     * m³, overlapping by 0.24 m³) together, named as given.
     */
    private static double convert(String nameB, boolean merge, boolean ignoreNames) {
        PyroMod mod = new PyroMod(true);
        mod.getGridManager().add(new Grid("MESH", new UnitPoint3D(-2, -2, 0, SI.METER), new UnitPoint3D(2, 2, 2, SI.METER), 20, 20, 10));
        Surface[] surf = { new Surface("WALL") };
        Obstruction a = new Obstruction("A", GeomNodeUtil.newNode(new AABoxGeom(new Point3d(-1, -1, 0), new Point3d(0.2, 0, 1))), surf);
        Obstruction b = new Obstruction(nameB, GeomNodeUtil.newNode(new AABoxGeom(new Point3d(-0.2, -0.6, 0), new Point3d(1, 0.4, 1))), surf);
        mod.getObstructions().add(a);
        mod.getObstructions().add(b);
        new RasterizeTask(mod, List.<FDSObject>of(a, b), new RasterizationOptions(false, true, merge, false, ignoreNames, false, false, true)).run();
        double volume = 0;
        for (Obstruction block : mod.getObstructions().flatten(Obstruction.class)) {
            AABox box = block.getBounds();
            volume += box.getWidth() * box.getDepth() * box.getHeight();
        }
        return volume;
    }

    @Test
    void identicalObjectsShareTheirBlocksWhenMerged() {
        assertEquals(2.16, convert("A", true, false), 1e-9);
        assertEquals(2.4, convert("A", false, false), 1e-9);
        assertEquals(2.4, convert("B", true, false), 1e-9);
        assertEquals(2.16, convert("B", true, true), 1e-9);
    }
}
