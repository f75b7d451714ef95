/*
 * Builds two overlapping boxes that share one surface array, converts them with RasterizeTask or
 * exports them to FDS and reads the file back, and sums the volumes of the resulting obstructions'
 * bounds. An overlap counted once gives 2.4 − 0.24 = 2.16 m³, and counted twice gives 2.4 m³, so
 * the total shows whether the blocks were merged. Merging is the third option and ignoring names
 * the fifth; the export takes its options from the model's rasterization properties.
 */
package eltabex.domain.rasterization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.tasks.RasterizeTask;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderer;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.units.UnitPoint3D;

/**
 * Convert to Blocks and FDS export of objects of identical properties: merged (overlaps written
 * once), names ignored only when asked.
 */
class BlockMergingTest {
    /**
     * The application is started once for the class, from an install path resolved against the
     * working directory.
     */
    @BeforeAll
    static void app() throws Exception {
        // the export reads the application's preferences
        new EltaBex("EltaBex", new File("../stubs/install/eltabex").getCanonicalPath(), null);
    }

    /** Two overlapping boxes of one surface (each 1.2 m³, overlapping by 0.24 m³), named as given. */
    private static PyroMod model(String nameB) {
        PyroMod mod = new PyroMod(true);
        mod.getGridManager().add(new Grid("MESH", new UnitPoint3D(-2, -2, 0, SI.METER), new UnitPoint3D(2, 2, 2, SI.METER), 20, 20, 10));
        // Both boxes take the same array, so their surfaces are identical and only their names can
        // keep them apart.
        Surface[] surf = { new Surface("WALL") };
        // A spans x −1..0.2 and y −1..0; B spans x −0.2..1 and y −0.6..0.4, both over z 0..1. The
        // overlap is 0.4 × 0.6 × 1 = 0.24 m³.
        Obstruction a = new Obstruction("A", GeomNodeUtil.newNode(new AABoxGeom(new Point3d(-1, -1, 0), new Point3d(0.2, 0, 1))), surf);
        Obstruction b = new Obstruction(nameB, GeomNodeUtil.newNode(new AABoxGeom(new Point3d(-0.2, -0.6, 0), new Point3d(1, 0.4, 1))), surf);
        mod.getObstructions().add(a);
        mod.getObstructions().add(b);
        return mod;
    }

    private static RasterizationOptions options(boolean merge, boolean ignoreNames) {
        // Only the merge flag and the name flag vary between calls; the other six options stay
        // fixed.
        return new RasterizationOptions(false, true, merge, false, ignoreNames, false, false, true);
    }

    private static double volume(PyroMod mod) {
        double volume = 0;
        for (Obstruction block : mod.getObstructions().flatten(Obstruction.class)) {
            AABox box = block.getBounds();
            // Bounding-box volumes are summed, so any overlap left between blocks is counted
            // twice; this is what separates the merged and unmerged totals.
            volume += box.getWidth() * box.getDepth() * box.getHeight();
        }
        return volume;
    }

    /** The volume of all the blocks after converting the two boxes together. */
    private static double convert(String nameB, boolean merge, boolean ignoreNames) {
        PyroMod mod = model(nameB);
        // Both boxes go to one task, so their blocks can be merged with each other.
        new RasterizeTask(mod, List.copyOf(mod.getObstructions().flatten(FDSObject.class)), options(merge, ignoreNames)).run();
        return volume(mod);
    }

    /** The volume of all the OBST records the FDS export of the two boxes writes. */
    private static double export(Path dir, boolean merge) throws Exception {
        PyroMod mod = model("A");
        mod.setRastProps(options(merge, false));
        // The file is named true.fds or false.fds, so the two exports in one test do not overwrite
        // each other.
        File file = dir.resolve(merge + ".fds").toFile();
        FDS.newRenderer(mod, new FDSRenderProps(), FDSRenderer.RENDER_ORIGIN.DEFAULT).renderFile(file);
        PyroMod read = new PyroMod(true);
        // The file's text is the failure message, and the volume is taken from the model read
        // back, not from the one exported.
        assertTrue(read.readFDS6File(file.getPath(), true), Files.readString(file.toPath()));
        return volume(read);
    }

    @Test
    void identicalObjectsShareTheirBlocksWhenMerged() {
        // Both named A and merged gives 2.16; without merging the overlap stays and gives 2.4;
        // different names block merging (2.4) unless names are ignored (2.16).
        assertEquals(2.16, convert("A", true, false), 1e-9);
        assertEquals(2.4, convert("A", false, false), 1e-9);
        assertEquals(2.4, convert("B", true, false), 1e-9);
        assertEquals(2.16, convert("B", true, true), 1e-9);
    }

    @Test
    void identicalObjectsAreExportedOnceWhenMerged(@TempDir Path dir) throws Exception {
        // The export must agree with the conversion: 2.16 when merged, 2.4 when not.
        assertEquals(2.16, export(dir, true), 1e-9);
        assertEquals(2.4, export(dir, false), 1e-9);
    }
}
