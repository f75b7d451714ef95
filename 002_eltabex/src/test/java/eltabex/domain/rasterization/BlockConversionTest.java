/*
 * Builds a model with one 20 by 20 by 10 mesh over −2..2, −2..2, 0..2 m and adds obstructions that
 * are not mesh-aligned boxes. It then inspects what the model's rasterizations return for them:
 * pairs of an axis-aligned box and the face properties of that box. The checks cover the surfaces
 * found at the top and bottom of a turned box, zero-height blocks from a sloped quad, and
 * RasterizeTask with two options switched off splitting a box into more obstructions, each one
 * cell wide.
 */
package eltabex.domain.rasterization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.tasks.RasterizeTask;
import eltabex.domain.tasks.RotateTask;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Quad;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.Pair;

/**
 * Convert to Blocks and the FDS export of objects that are not mesh-aligned boxes (both through
 * the model's rasterizations): the blocks' surfaces, thin geometry and the block size option.
 */
class BlockConversionTest {

    private static PyroMod model() {
        PyroMod mod = new PyroMod(true);
        // Cells are 4 m / 20 = 0.2 m in x and y and 2 m / 10 = 0.2 m in z; the 0.2 width checked
        // in the last test comes from this.
        mod.getGridManager().add(new Grid("MESH", new UnitPoint3D(-2, -2, 0, SI.METER), new UnitPoint3D(2, 2, 2, SI.METER), 20, 20, 10));
        return mod;
    }

    /** A box turned 30° about z, its top and bottom given their own surfaces. */
    private static Obstruction turnedBox(PyroMod mod, Surface bottom, Surface top) {
        Surface side = mod.getDefaultSurface();
        // The box spans z 0.2 to 1.8; of its six surfaces, index 4 is the bottom and index 5 the
        // top, matching the lookups below.
        Obstruction box = new Obstruction("Box", GeomNodeUtil.newNode(new AABoxGeom(new Point3d(-1, -1, 0.2), new Point3d(1, 1, 1.8))),
                new Surface[] { side, side, side, side, bottom, top });
        mod.getObstructions().add(box);
        // Turning about z by 30° leaves the box's z range at 0.2..1.8, so blocks at the top and
        // bottom keep those exact heights while the sides stop being mesh-aligned.
        new RotateTask(mod, List.of(box), 0, new UnitPoint3D(0, 0, 0, SI.METER), new Vector3d(0, 0, 1), new UnitDouble(30, NonSI.DEGREE_ANGLE)).run();
        return box;
    }

    @Test
    void eachSideOfABlockTakesTheSurfaceOfTheFaceNearestIt() {
        PyroMod mod = model();
        Surface bottom = new Surface("BOTTOM"), top = new Surface("TOP");
        Obstruction box = turnedBox(mod, bottom, top);
        boolean topSeen = false;
        // Each geometry is cast to AABoxGeom, so the rasterization is expected to give only
        // axis-aligned boxes.
        for (Pair<IGeom, FaceProps[]> block : mod.getRasterizations().rasterize(box).geoms) {
            double zmax = ((AABoxGeom) block.v1).getBox().getMaxZ();
            if (Math.abs(zmax - 1.8) < 1e-9) {
                // An array of length 1 holds one surface for every side; otherwise index 5 is the
                // block's +z face, which must take the box's top surface.
                assertSame(top, block.v2[block.v2.length == 1 ? 0 : 5].surface);
                topSeen = true;
            }
            if (Math.abs(((AABoxGeom) block.v1).getBox().getMinZ() - 0.2) < 1e-9)
                assertSame(bottom, block.v2[block.v2.length == 1 ? 0 : 4].surface);
        }
        // Without this check the loop could pass with no block reaching z = 1.8.
        assertTrue(topSeen);
    }

    @Test
    void aThinSlopedSheetBecomesThinPlates() {
        PyroMod mod = model();
        // The quad rises from z 0.5 at y = −1 to z 1.5 at y = 1, so it crosses cells on a slope
        // and matches no mesh plane.
        Obstruction sheet = new Obstruction("Sheet", GeomNodeUtil.newNode(new Quad(new Point3d(-1, -1, 0.5), new Point3d(1, -1, 0.5),
                new Point3d(1, 1, 1.5), new Point3d(-1, 1, 1.5))), new Surface[] { mod.getDefaultSurface() });
        mod.getObstructions().add(sheet);
        Pair<IGeom, FaceProps[]>[] blocks = mod.getRasterizations().rasterize(sheet).geoms;
        // A non-empty result keeps the loop below from passing vacuously.
        assertFalse(blocks.length == 0);
        // Every block must have zero height, that is, be a thin plate.
        for (Pair<IGeom, FaceProps[]> block : blocks)
            assertEquals(0, ((AABoxGeom) block.v1).getBox().getHeight(), 1e-12);
    }

    @Test
    void convertToBlocksWithoutLargeBlocksGivesOneBlockACell() {
        PyroMod mod = model();
        Obstruction box = turnedBox(mod, mod.getDefaultSurface(), mod.getDefaultSurface());
        // blocks made earlier (an FDS export) under the model's options
        int large = mod.getRasterizations().rasterize(box).geoms.length;
        RasterizationOptions o = mod.getRastOptions();
        // Only the second and seventh arguments differ from the model's own options, and both are
        // set to false.
        new RasterizeTask(mod, List.of(box), new RasterizationOptions(o.immersedBoundary, false, o.mergeIdentical,
                o.separateDisconnected, o.ignoreMergeNames, o.forceThicken, false, o.rasterizeAligned)).run();
        // The snapshot is taken after the task has run; every remaining obstruction must be one
        // 0.2 m cell wide, so the turned box itself is expected to have been replaced.
        List<Obstruction> blocks = List.copyOf(mod.getObstructions().flatten(Obstruction.class));
        // The task must make more blocks than the earlier rasterization under the model's options
        // did.
        assertTrue(blocks.size() > large);
        for (Obstruction block : blocks)
            assertEquals(0.2, block.getBounds().getWidth(), 1e-9);
    }
}
