package eltabex.gui.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Collections;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.junit.jupiter.api.Test;

import eltabex.EltaBex;
import eltabex.PyroMod;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.Grid;
import eltabex.io.fds.FDSRenderer;
import melvotra.units.UnitPoint3D;

/**
 * A pre-run check: for a parallel run the meshes are assigned to MPI processes
 * by the program, so a mesh whose custom parameters set MPI_PROCESS is flagged;
 * a single-process run has nothing to conflict with.
 */
class MPIProcessConflictValidationTest {

    private static Grid mesh(String name, double x0) {
        // This is a 1 m cube starting at x0, with 10 cells each way.
        return new Grid(name, new UnitPoint3D(new Point3d(x0, 0, 0), SI.METER),
                new UnitPoint3D(new Point3d(x0 + 1, 1, 1), SI.METER), 10, 10, 10);
    }

    @Test
    void meshesSettingTheirOwnProcessConflictOnlyInParallelRuns() throws Exception {
        // The install path is relative to the working directory.
        EltaBex app = new EltaBex("EltaBex", new File("../stubs/install/eltabex").getCanonicalPath(), null);
        PyroMod mod = new PyroMod();
        Grid own = mesh("MESH1", 0);
        // Only MESH1 sets MPI_PROCESS itself.
        own.setCustomFDSProps(CustomFDSProps.get(Collections.singletonMap("MPI_PROCESS", "0")));
        Grid plain = mesh("MESH2", 1);
        mod.getGridManager().add(own);
        mod.getGridManager().add(plain);

        // In a parallel run only the mesh setting its own process is returned. A single-process
        // run returns none.
        assertEquals(Collections.singletonList(own),
                new MPIProcessConflictValidation(app, mod, FDSRenderer.RENDER_ORIGIN.RUN_FDS_MPI).validateModel());
        assertTrue(new MPIProcessConflictValidation(app, mod, FDSRenderer.RENDER_ORIGIN.RUN_FDS).validateModel().isEmpty());
    }
}
